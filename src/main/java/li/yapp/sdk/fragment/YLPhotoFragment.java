/*
 * A photo list screen that loads a feed from tabbarLink._href as YLPhotoJSON and shows each entry
 * as an image with a title. onCreateView creates the ListView and the adapter, and these fields
 * are later used by the click listener and by the request callback, so the view must exist before
 * a response arrives. reloadData runs on every resume. A feed with exactly one entry redirects
 * straight to that entry. Any other feed fills the list. Tapping a row redirects with the tapped
 * entry plus the whole list serialized to JSON.
 */
package li.yapp.sdk.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.request.RequestOptions;

import java.util.List;

import li.yapp.sdk.R;
import li.yapp.sdk.adapter.YLGsonFeedAdapter;
import li.yapp.sdk.model.YLRedirectConfig;
import li.yapp.sdk.model.gson.fragmented.YLPhotoJSON;
import li.yapp.sdk.module.GlideApp;
import li.yapp.sdk.rx.request.RequestObservable;
import li.yapp.sdk.util.YLGsonUtil;
import li.yapp.sdk.view.YLCustomView;

public class YLPhotoFragment extends YLBaseFragment {

    private ListView listView;
    /**
     * Shared by the click listener and the response callback; it is created in onCreateView, so
     * both rely on the view having been built.
     */
    private MyAdapter adapter;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_photo, container, false);
        YLCustomView.customFragmentView(this, view);

        adapter = new MyAdapter(getActivity());
        listView = (ListView) view.findViewById(R.id.list);

        listView.setAdapter(adapter);
        listView.setDividerHeight(0);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem returns Object, so the cast relies on the adapter holding only
                // YLPhotoJSON.Entry items.
                YLPhotoJSON.Entry entry = (YLPhotoJSON.Entry) adapter.getItem(position);
                List<YLPhotoJSON.Entry> list = adapter.getListItems();
                // The complete current list goes along under the key "list_items", not just the
                // tapped entry.
                YLRedirectConfig.from(YLPhotoFragment.this)
                        .entry(entry)
                        .putBundle("list_items",
                                YLGsonUtil.gson().toJson(list))
                        .redirect();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume refreshes the list each time the fragment returns to the
        // foreground.
        reloadData();
    }

    @Override
    public void reloadData() {
        RequestObservable<YLPhotoJSON> photoRequest =
                new RequestObservable<>(
                        tabbarLink._href,
                        YLPhotoJSON.class,
                        json -> {
                            // Only a feed of exactly one entry skips the list; a feed with zero
                            // entries takes the else branch and leaves an empty list.
                            if (json.feed.entry.size() == 1) {
                                hideProgressDialog();
                                YLPhotoJSON.Entry entry = json.feed.entry.get(0);
                                YLRedirectConfig.from(YLPhotoFragment.this)
                                        .entry(entry)
                                        .skipBackstack()
                                        .build()
                                        .redirect();
                            } else {
                                adapter.setListItems(json.feed.entry);
                                adapter.notifyDataSetChanged();
                            }
                        },
                        throwable -> {
                            // On failure the adapter is left untouched, so rows from an earlier
                            // load stay visible under the toast.
                            throwable.printStackTrace();
                            Toast.makeText(getActivity(),R.string.no_data_found,Toast.LENGTH_LONG).show();
                        }
                );
        setRequestObservable(photoRequest);
    }

    private class MyAdapter extends YLGsonFeedAdapter<YLPhotoJSON.Entry> {

        public MyAdapter(Activity activity) {
            super(activity);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new cell is inflated only when no recycled view is offered.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.cell_photo_list, parent, false);
            }

            ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
            TextView text = (TextView) convertView.findViewById(R.id.text);

            YLPhotoJSON.Entry item = (YLPhotoJSON.Entry) getItem(position);
            // fitCenter scales the whole image to fit inside the icon view without cropping.
            RequestOptions options = new RequestOptions().fitCenter();

            GlideApp.with((Activity) activity).load(item.content._src).apply(options).into(icon);

            text.setText(item.title);

            // Styling runs on every call, for both freshly inflated and recycled cells.
            YLCustomView.customListViewCell(activity, convertView);
            YLCustomView.customListViewCellText(activity, text);

            return convertView;
        }

    }

}
