/*
 * Shows the decoded home entries as a vertical ListView whose newly created rows fade in one after
 * another, and opens an entry when it is tapped. Dependencies are injected in onCreate, before
 * onCreateView builds the list, because the click handler needs requestCacheObservable. A tapped
 * entry's first link picks the route. A URL whose host differs from the API endpoint's host goes
 * out through an ACTION_VIEW intent, and anything else, same host or no host, goes to
 * YLRedirectConfig to be handled inside the app.
 */
package li.yapp.sdk.fragment.home;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import li.yapp.sdk.R;
import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.model.YLRedirectConfig;
import li.yapp.sdk.model.gson.YLLink;
import li.yapp.sdk.model.gson.fragmented.YLHomeJSON;
import li.yapp.sdk.module.GlideApp;
import li.yapp.sdk.rx.request.RequestCacheObservable;
import li.yapp.sdk.util.YLAPIUtil;
import li.yapp.sdk.util.YLGsonUtil;
import li.yapp.sdk.view.YLCustomView;

import okhttp3.OkHttpClient;

/**
 * The home feed ("fade", and the default layout) as a vertical list of the entries' images, each
 * row fading in after the one above. A tap opens the entry.
 */
public class YLHomeVerticalFragment extends Fragment {
    @Inject OkHttpClient client;
    @Inject RequestCacheObservable requestCacheObservable;

    private List<YLHomeJSON.Entry> entries = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((YLApplication) getActivity().getApplication()).getApplicationComponent().inject(this);
        ((YLApplication) getActivity().getApplication()).getApplicationComponent().inject(requestCacheObservable);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null && args.containsKey("feed")) {
            entries = YLGsonUtil.gson().fromJson(args.getString("feed"), YLHomeJSON.Feed.class).entry;
        }
        // The layout must contain home_list; YLCustomView adjusts the view before the list is
        // wired up.
        View view = inflater.inflate(R.layout.fragment_home_horizontal, container, false);
        YLCustomView.customFragmentView(this, view);

        ListView listView = view.findViewById(R.id.home_list);
        listView.setAdapter(new FadeInAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                YLHomeJSON.Entry entry = entries.get(position);
                FragmentActivity activity = getActivity();
                // Taps are ignored when the fragment is detached, or when the entry has no link or
                // an empty first href.
                if (activity == null || entry.link.isEmpty() || entry.link.get(0)._href.isEmpty()) {
                    return;
                }
                YLLink link = entry.link.get(0);
                Uri uri = Uri.parse(link._href);
                // A link with no host, such as a relative path, counts as in-app, as does the
                // endpoint's own host; only a different host leaves the app.
                if (uri.getHost() != null && !uri.getHost().equals(YLAPIUtil.endpoint(activity).getHost())) {
                    startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW, uri));
                } else {
                    YLRedirectConfig.from(activity, requestCacheObservable).entry(entry).redirect();
                }
            }
        });
        return view;
    }

    private class FadeInAdapter extends ArrayAdapter<YLHomeJSON.Entry> {
        FadeInAdapter() {
            // Built after entries is decoded, so it wraps that list, the same one the click
            // handler indexes by position; reassigning entries later would not reach the adapter.
            super(getActivity(), 0, entries);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Only freshly inflated rows animate; recycled rows appear at once, so scrolling back
            // does not replay the fade.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.cell_home_list, parent, false);
                AlphaAnimation fade = new AlphaAnimation(0f, 1f);
                fade.setDuration(500);
                // The delay grows 300 ms per row and stops growing at row 8: row 2 starts at 600
                // ms, rows 8 and beyond at 2400 ms, and each fade lasts 500 ms.
                fade.setStartOffset(Math.min(position, 8) * 300);
                view.startAnimation(fade);
            }
            YLHomeJSON.Entry entry = getItem(position);
            ImageView imageView = view.findViewById(R.id.image_view);
            // Here _src must be non-null; an empty one clears the row's image so that a recycled
            // row does not keep an earlier picture.
            if (!entry.content._src.isEmpty()) {
                GlideApp.with(getActivity())
                        .load(entry.content._src)
                        .apply(new RequestOptions().fitCenter())
                        .into(imageView);
            } else {
                GlideApp.with(getActivity()).clear(imageView);
                imageView.setImageDrawable(null);
            }
            return view;
        }
    }
}
