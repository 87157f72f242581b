/*
 * Loads a photo feed from the tab link's URL and shows it as rows of three images. Each resume
 * calls reloadData. The response sets gridMode from a "style" category and fills the adapter,
 * whose getView maps row and column to a flat item index. Tapping a photo redirects with the whole
 * serialized list and that index.
 */
package li.yapp.sdk.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import io.reactivex.functions.Consumer;

import li.yapp.sdk.R;
import li.yapp.sdk.adapter.YLGsonFeedAdapter;
import li.yapp.sdk.model.YLRedirectConfig;
import li.yapp.sdk.model.gson.YLCategory;
import li.yapp.sdk.model.gson.fragmented.YLPhotoDetailJSON;
import li.yapp.sdk.rx.request.RequestObservable;
import li.yapp.sdk.support.YLGlideSupport;
import li.yapp.sdk.util.YLGsonUtil;
import li.yapp.sdk.view.YLCustomView;

public class YLPhotoDetailFragment extends YLBaseFragment {

    /**
     * Passed to fitCenter for every image; only the response writes it, and it stays false until a
     * style category is seen.
     */
    boolean gridMode;

    private ListView listView;
    private MyAdapter adapter;

    public YLPhotoDetailFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_photo, container, false);

        YLCustomView.customFragmentView(this, view);

        adapter = new MyAdapter(this);

        listView = (ListView) view.findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setDividerHeight(0);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume sends a new request, not just the first.
        reloadData();
    }

    @Override
    public void reloadData() {
        /**
         * get feed url
         */
        setRequestObservable(new RequestObservable<>(tabbarLink._href, YLPhotoDetailJSON.class,
                new Consumer<YLPhotoDetailJSON>() {
                    @Override
                    public void accept(YLPhotoDetailJSON data) throws Exception {
                        for(YLCategory category : data.feed.category){
                            // The last segment of the category scheme names it, and only "style"
                            // is read.
                            String[] schemes = category._scheme.split("\\/");
                            if (schemes[schemes.length-1].equals("style")) {
                                int style = Integer.parseInt(category._term);
                                // Each style category resets the mode to true, and bit 0 of its
                                // term turns it off, e.g. term "2" gives true and "3" gives false;
                                // a later style category overwrites an earlier one.
                                gridMode = true;    //initial value
                                if((style & 0x01) > 0) {
                                    gridMode = false;
                                }
                            }
                        }
                        // The adapter's list is replaced with the feed entries before the redraw.
                        adapter.setListItems(data.feed.entry);
                        adapter.notifyDataSetChanged();
                    }
                }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                throwable.printStackTrace();
                Toast.makeText(getActivity(), R.string.no_data_found, Toast.LENGTH_LONG).show();
            }
        }));
    }

    private class MyAdapter extends YLGsonFeedAdapter<YLPhotoDetailJSON.Entry> {

        YLBaseFragment fragment;

        public MyAdapter(YLBaseFragment fragment) {
            super(fragment.getActivity());
            this.fragment = fragment;
        }
        @Override
        public int getCount() {
            // Rows are the item count divided by three, rounded up, e.g. 7 items give 2 full rows
            // plus 1 partial, so 3 rows; 6 give 2, and 0 give 0.
            int count = listItems.size();
            if(count % 3 == 0){
                return count / 3;
            }else{
                return (int)(Math.floor(count/3) + 1);
            }
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            int padding = (int) YLPhotoDetailFragment.this.getActivity().getResources().getDimension(R.dimen.photo_collection_margin);
            ImageView[] imageViews = new ImageView[3];
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.cell_photo_collection, parent, false);

                // Padding is set only when the cell is inflated, and the bottom edge gets padding
                // only if that first use is the last row.
                convertView.setPadding(padding, padding, padding, (getCount() - 1 == position) ? padding : 0);   //bottom space
                imageViews[0] = (ImageView) convertView.findViewById(R.id.photo_0);
                imageViews[1] = (ImageView) convertView.findViewById(R.id.photo_1);
                imageViews[2] = (ImageView) convertView.findViewById(R.id.photo_2);
                // The collection styling is applied once per newly inflated cell.
                YLCustomView.customCollectionView(YLPhotoDetailFragment.this.getActivity(), imageViews);
            } else {
                imageViews[0] = (ImageView) convertView.findViewById(R.id.photo_0);
                imageViews[1] = (ImageView) convertView.findViewById(R.id.photo_1);
                imageViews[2] = (ImageView) convertView.findViewById(R.id.photo_2);
            }

            // Each slot is first emptied and hidden so a recycled cell shows no stale photo; slot
            // i of row r shows item r*3+i, e.g. row 2 covers items 6, 7 and 8.
            for (int i = 0; i < 3; i++) {
                ImageView imageView = imageViews[i];
                imageView.setImageDrawable(null);
                imageView.setVisibility(View.INVISIBLE);
                final YLPhotoDetailJSON.Entry entry = (YLPhotoDetailJSON.Entry)getItem(position * 3 + i);
                if(entry != null) {
                    imageView.setVisibility(View.VISIBLE);
                    YLGlideSupport.with(activity)
                            .fitCenter(imageView, entry.content._src, entry.getContentImageSize(activity), gridMode);
                    // Copies the loop index into a final local so the click listener can use it.
                    final int column = i;
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Passes the full item list as JSON together with the flat index, e.g.
                            // row 2 column 1 sends "7", so the destination knows every photo and
                            // which one was tapped.
                            YLRedirectConfig.from(fragment)
                                    .entry(entry)
                                    .putBundle("list_items", YLGsonUtil.gson().toJson(listItems))
                                    .putBundle("index", Integer.toString(position * 3 + column))
                                    .redirect();
                        }
                    });
                }
            }

            return convertView;
        }
    }
}
