/*
 * Lists products from the feed at tabbarLink, with a two-button tab bar at the top of the list
 * choosing between a grid of three images per row (tab 0) and a list row per product with icon and
 * title (tab 1). selectTab updates the buttons, switches the adapter's mode and reattaches the
 * adapter so rows are rebuilt. reloadData fills the adapter, then reads a "style" category whose
 * bit flags choose the tab and whether grid thumbnails are cropped square. In either mode, tapping
 * a product redirects to that entry and passes the whole list as JSON under "list_items".
 */
package li.yapp.sdk.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.request.RequestOptions;

import io.reactivex.functions.Consumer;

import java.util.List;

import jp.wasabeef.glide.transformations.CropSquareTransformation;

import li.yapp.sdk.R;
import li.yapp.sdk.adapter.YLGsonFeedAdapter;
import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.model.YLRedirectConfig;
import li.yapp.sdk.model.gson.YLCategory;
import li.yapp.sdk.model.gson.fragmented.YLProductJSON;
import li.yapp.sdk.module.GlideApp;
import li.yapp.sdk.rx.request.RequestObservable;
import li.yapp.sdk.support.YLGlideSupport;
import li.yapp.sdk.util.YLGsonUtil;
import li.yapp.sdk.view.YLCustomView;

public class YLProductFragment extends YLBaseFragment {
    protected ListView listView;
    protected MyAdapter adapter;
    LinearLayout tabBar;
    String [] tabTitles;
    /**
     * Padding in pixels around grid rows, read from a dimension resource.
     */
    int photoMargin;
    /**
     * Stays false until a style category without bit 1 arrives; the grid then crops thumbnails
     * square.
     */
    boolean squareThumbnails;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_product, container, false);

        YLCustomView.customFragmentView(this, view);

        photoMargin = (int) getActivity().getResources().getDimension(R.dimen.photo_collection_margin);

        adapter = new MyAdapter(this);

        listView = (ListView) view.findViewById(R.id.list);
        listView.setDividerHeight(0);

        // Inflated with the list as parent for layout params but not attached; it becomes a header
        // view below, so it scrolls with the rows.
        tabBar = (LinearLayout)inflater.inflate(R.layout.content_tab_bar, listView, false);

        tabTitles = new String[2];
        tabTitles[0] = getString(R.string.product_tab_0);
        tabTitles[1] = getString(R.string.product_tab_1);

        int tabCount = tabTitles.length;
        int displayWidth = YLApplication.getDisplayWidth(getActivity());
        // Each tab gets an equal share of the display width, rounded down: 1080 / 2 = 540.
        int width = (int)Math.floor((double)displayWidth / (double)(tabCount));
        for(int i=0; i<tabCount; i++){
            LinearLayout linearLayout = (LinearLayout)LayoutInflater.from(getActivity()).inflate(R.layout.content_tab_indicator, null);
            linearLayout.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT));
            tabBar.addView(linearLayout);

            Button button = (Button)linearLayout.findViewById(R.id.content_tab_button);
            Boolean isLastCell = (tabCount - 1 == i) ? true : false;
            YLCustomView.customContentTab(getActivity(), button, width, isLastCell);

            // The tag stores the tab index as a string; the click handler parses it back to choose
            // the tab.
            button.setTag(String.format("%d", i));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String tabTag = (String)((Button)view).getTag();
                    int tabIndex = Integer.parseInt(tabTag);
                    selectTab(tabIndex);
                }
            });
            button.setText(tabTitles[i]);
        }

        // The header takes list position 0, so data rows start at position 1; setSelection(1)
        // scrolls the tabs just out of view until the user scrolls up.
        listView.addHeaderView(tabBar);
        listView.setDividerHeight(0);
        listView.setAdapter(adapter);
        listView.setSelection(1);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int headerViewsCount = listView.getHeaderViewsCount();
                // Removes the header offset: position 3 with one header is entry 2.
                int targetIndex = position - headerViewsCount;
                // Grid rows hold three entries; taps on their images are handled per image.
                if (adapter.selectedTab == 0) {
                    return;
                }
                // In list mode, one row is one entry, so the row index is the entry index.
                YLProductJSON.Entry entry = adapter.getItem(targetIndex);

                List<YLProductJSON.Entry> listItems = adapter.getListItems();
                YLRedirectConfig.from(YLProductFragment.this)
                        .entry(entry)
                        .putBundle("list_items", YLGsonUtil.gson().toJson(listItems))
                        .redirect();
            }
        });

        // Grid mode is the default until the feed's style flags say otherwise.
        selectTab(0);

        return view;
    }

    /**
     * Only the button at index is marked selected.
     */
    private void selectTab(int index) {
        for (int i = 0; i < tabBar.getChildCount(); i++) {
            LinearLayout linearLayout = (LinearLayout)tabBar.getChildAt(i);
            Button button = (Button)linearLayout.findViewById(R.id.content_tab_button);
            button.setSelected(i == index);
        }

        adapter.setSelectedTabIndex(index);
        // Setting the adapter again makes the list drop views recycled from the other mode, since
        // getView reuses convertView after checking only for null.
        listView.setAdapter(adapter);
        listView.setSelection(1);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        reloadData();
    }

    @Override
    public void reloadData() {
        setRequestObservable(new RequestObservable(tabbarLink._href,
                YLProductJSON.class, new Consumer<YLProductJSON>() {
                    @Override
                    public void accept(final YLProductJSON json) {
                        adapter.setListItems(json.feed.entry);
                        adapter.notifyDataSetChanged();

                        List<YLCategory> categories = json.feed.category;
                        for(YLCategory category : categories) {
                            // The category type is the last segment of its scheme path, so a
                            // scheme ending in "/style" gives "style".
                            String[] temp = category._scheme.split("\\/");

                            String categoryType = temp[temp.length-1];
                            if(categoryType.equals("style")){
                                // The term is a bitmask: bit 0 (value 1) picks the list tab, and
                                // bit 1 (value 2) turns off square cropping. Term 3 gives the list
                                // with uncropped images; term 0 gives the grid with square images.
                                int flag = Integer.parseInt(category._term);
                                int i0 = (flag & (int)Math.pow(2, 0));
                                if(i0 > 0) {
                                    selectTab(1);
                                }else {
                                    selectTab(0);
                                }

                                int i1 = (flag & (int)Math.pow(2, 1));
                                squareThumbnails = true;
                                if(i1 > 0) {
                                    squareThumbnails = false;
                                }

                                // Only the first style category is applied; with none, the current
                                // tab and crop setting stay as they are.
                                break;
                            }
                        }

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                        Toast.makeText(getActivity(), R.string.no_data_found, Toast.LENGTH_LONG).show();
                    }
                }));
    }

    /**
     * One adapter serves both tabs; selectedTab decides both the count and the row layout.
     */
    public class MyAdapter extends YLGsonFeedAdapter<YLProductJSON.Entry> {
        public MyAdapter(YLBaseFragment fragment) {
            super(fragment.getActivity());
            this.fragment = fragment;
        }

        public void setSelectedTabIndex(int tabIndex) {
            selectedTab = tabIndex;
        }

        private int selectedTab;
        private YLBaseFragment fragment;

        @Override
        public int getCount() {
            int count = listItems.size();

            switch (selectedTab) {
                case 0:
                case 1:
                    // The grid reports rows of three, the list one row per entry, and any other
                    // index falls back to the entry count.
                    return (selectedTab == 0) ? getRowCount() : count;
                default:
                    break;
            }
            return count;
        }

        /**
         * Ceiling of entries / 3: 7 entries give 2 + 1 = 3 rows, 6 give 2, and 0 give 0.
         */
        private int getRowCount() {
            int count = listItems.size();
            if (count % 3 == 0) {
                return count / 3;
            } else {
                return (int)(Math.floor((double)count / 3) + 1);
            }
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FragmentActivity activity = YLProductFragment.this.getActivity();

            switch (selectedTab) {
                case 0: {
                    ImageView [] imageViews = new ImageView[3];

                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.cell_photo_collection, parent, false);
                        imageViews[0] = (ImageView) convertView.findViewById(R.id.photo_0);
                        imageViews[1] = (ImageView) convertView.findViewById(R.id.photo_1);
                        imageViews[2] = (ImageView) convertView.findViewById(R.id.photo_2);
                        YLCustomView.customCollectionView(activity, imageViews);
                    } else {
                        imageViews[0] = (ImageView) convertView.findViewById(R.id.photo_0);
                        imageViews[1] = (ImageView) convertView.findViewById(R.id.photo_1);
                        imageViews[2] = (ImageView) convertView.findViewById(R.id.photo_2);
                    }
                    // Every row is padded on top, and only the last row also on the bottom, so the
                    // gap between rows is one margin, not two.
                    convertView.setPadding(photoMargin, photoMargin, photoMargin, (getRowCount() - 1 == position) ? photoMargin : 0);

                    for (int i = 0; i < 3; i++) {
                        ImageView imageView = imageViews[i];

                        // Cleared and hidden first, so a recycled row shows no stale image in a
                        // slot that has no entry.
                        imageView.setImageDrawable(null);
                        imageView.setVisibility(View.INVISIBLE);

                        // Slot i of a row holds entry row * 3 + i: row 2, slot 1 is entry 7. A
                        // slot whose getItem returns null stays hidden.
                        final YLProductJSON.Entry entry = getItem(position * 3 + i);
                        if (entry != null) {
                            imageView.setVisibility(View.VISIBLE);
                            RequestOptions options = YLGlideSupport.getOptions(activity, entry.content._src);
                            if (squareThumbnails) {
                                options = options.transform(new CropSquareTransformation());
                            }
                            GlideApp.with((Activity) activity).load(entry.content._src).apply(options).into(imageView);
                            // Grid taps are handled per image here, since one row spans three
                            // entries; this is why onItemClick returns early for tab 0.
                            imageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    YLRedirectConfig.from(fragment)
                                            .entry(entry)
                                            .putBundle("list_items", YLGsonUtil.gson().toJson(listItems))
                                            .redirect();
                                }
                            });
                        }
                    }
                    break;
                }
                case 1: {
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.cell_product_list, parent, false);
                    }

                    ImageView imageView = (ImageView)convertView.findViewById(R.id.icon);
                    TextView textView = (TextView)convertView.findViewById(R.id.text);

                    // List mode maps one row to one entry, with the image scaled to fit and the
                    // title beside it.
                    final YLProductJSON.Entry item = getItem(position);
                    GlideApp.with((Activity) activity).load(item.content._src).apply(new RequestOptions().fitCenter()).into(imageView);
                    textView.setText(item.title);

                    YLCustomView.customListViewCell(activity, convertView);
                    YLCustomView.customListViewCellText(activity, textView);
                    break;
                }
            }
            return convertView;
        }
    }
}
