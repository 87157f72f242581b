/*
 * Shows the entries from the "feed" argument as a list whose rows share the available height, each
 * new row sliding in from the right after a staggered delay. onCreateView parses the JSON into
 * entries, and onActivityCreated builds the adapter, computes itemHeight from the measured base
 * layout and only then fills the adapter, since getView reads both entries and itemHeight. A tap
 * either redirects in-app with the whole entry list attached or opens the first link with an
 * ACTION_VIEW intent.
 */
package li.yapp.sdk.fragment.home;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.bumptech.glide.request.RequestOptions;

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

public class YLHomeHorizontalFragment extends Fragment {
    @Inject OkHttpClient client;
    @Inject RequestCacheObservable requestCacheObservable;

    private HomeListItemAdapter adapter;
    private List<YLHomeJSON.Entry> entries;
    private int itemHeight;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // After the super call the application component fills client and requestCacheObservable,
        // then injects into that requestCacheObservable, which only works once the first injection
        // has set the field.
        super.onCreate(savedInstanceState);
        ((YLApplication) getActivity().getApplication()).getApplicationComponent().inject(this);
        ((YLApplication) getActivity().getApplication()).getApplicationComponent().inject(requestCacheObservable);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // entries stays null unless the arguments carry a "feed" string; onActivityCreated and the
        // click handler both read it.
        if (args != null && args.containsKey("feed")) {
            String feedJson = args.getString("feed");
            entries = YLGsonUtil.gson().fromJson(feedJson, YLHomeJSON.Feed.class).entry;
        }
        View view = inflater.inflate(R.layout.fragment_home_horizontal, container, false);
        YLCustomView.customFragmentView(this, view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ListView listView = (ListView)getView().findViewById(R.id.home_list);
        adapter = new HomeListItemAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {// open the tapped entry
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes entries directly, which matches the adapter because
                // addEntriesToAdapter adds the entries in list order.
                YLHomeJSON.Entry entry = entries.get(position);
                List<YLLink> link = entry.link;
                FragmentActivity activity = getActivity();
                // Only the first link is used, and only while the fragment is still attached to an
                // activity.
                if (activity != null && link.size() > 0 && !link.get(0)._href.isEmpty()) {
                    Uri uri = Uri.parse(link.get(0)._href);
                    YLAPIUtil.Endpoint endPoint = YLAPIUtil.endpoint(activity);
                    if (uri.getHost() != null && uri.getHost().equals(endPoint.getHost())) {// links to the app's own API host are handled in-app
                        // The redirect receives the tapped entry plus the full list serialized to
                        // JSON under "list_items".
                        YLRedirectConfig.from(activity, requestCacheObservable)
                                .entry(entry)
                                .putBundle("list_items", YLGsonUtil.gson().toJson(entries))
                                .redirect();

                    } else {
                        // Any other host, including a URI with no host, goes to whatever activity
                        // handles ACTION_VIEW.
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }

                }
            }

        });

        // The base layout comes from the activity, and its measured size is read here before this
        // list has been laid out.
        View fragmentBaseView = getActivity().findViewById(R.id.fragment_home_base_layout);
        int lastListIndex = entries.size();
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Measuring with EXACTLY specs makes the list's measured height equal the base layout's
        // height, so the row height can be derived now.
        listView.measure(View.MeasureSpec.makeMeasureSpec(fragmentBaseView.getMeasuredWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(fragmentBaseView.getMeasuredHeight(), View.MeasureSpec.EXACTLY));
        itemHeight = 0;
        if (lastListIndex > 0) {
            int dividerTotalHeight = listView.getDividerHeight() * lastListIndex;
            // One divider is subtracted per entry, e.g. height 1000, divider 2 and 4 entries give
            // (1000 - 8) / 4 = 248 px per row.
            itemHeight = (listView.getMeasuredHeight() - dividerTotalHeight) / lastListIndex;
        }
        if (itemHeight < 40 * metrics.scaledDensity) {// items never get lower than 40sp, even when many entries share the height
            // With scaledDensity 3.0 the floor is 120 px, so 10 entries sharing 1000 px with no
            // divider (100 px each) become 120 px and the list scrolls.
            itemHeight = (int)(40 * metrics.scaledDensity);
        }
        // Filled only now because getView applies itemHeight to every row.
        addEntriesToAdapter();
    }

    /**
     * Appends without clearing, so a second call would show each entry twice.
     */
    private void addEntriesToAdapter() {
        for (YLHomeJSON.Entry e : entries) {
            adapter.add(e);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * The resource id 0 is never inflated because getView builds each cell from cell_home_list
     * itself.
     */
    private class HomeListItemAdapter extends ArrayAdapter<YLHomeJSON.Entry> {

        public HomeListItemAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RelativeLayout view = (RelativeLayout)convertView;

            // Only freshly inflated cells animate; a recycled convertView keeps its finished
            // position.
            if ( convertView == null ) {
                view = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.cell_home_list, parent, false);
                // Delay is 300 ms per position, capped at 2400 ms, e.g. position 3 waits 900 ms
                // and positions 8 and above all wait 2400 ms.
                int delay = position < 8 ? ( position * 300) : (8 * 300);
                // Starts two of its own widths to the right and ends at its laid-out position,
                // with no vertical movement.
                TranslateAnimation translate = new TranslateAnimation(
                        TranslateAnimation.RELATIVE_TO_SELF, 2f,
                        TranslateAnimation.RELATIVE_TO_SELF, 0f,
                        TranslateAnimation.RELATIVE_TO_SELF, 0f,
                        TranslateAnimation.RELATIVE_TO_SELF, 0f);

                translate.setDuration(500);
                translate.setInterpolator(new OvershootInterpolator());

                AnimationSet set = new AnimationSet(false);
                set.addAnimation(translate);
                set.setFillEnabled(true);
                // Fill-after keeps the cell at the animation's end position once it finishes.
                set.setFillAfter(true);
                set.setStartOffset(delay);

                view.startAnimation(set);
            }

            YLHomeJSON.Entry entry = getItem(position);
            // An empty _src clears the ImageView.
            ImageView imageView = (ImageView)view.findViewById(R.id.image_view);
            // Glide centre-crops the image into the view.
            if ( !entry.content._src.isEmpty()) {
                GlideApp
                        .with(getActivity())
                        .load(entry.content._src)
                        .apply(new RequestOptions().centerCrop())
                        .into(imageView);
            } else {
                // Clearing cancels any pending load for this view, so a recycled cell does not
                // show the previous entry's image.
                GlideApp.with(getActivity()).clear(imageView);
                imageView.setImageDrawable(null);
            }
            // Set on every bind, recycled or new, so all rows share itemHeight.
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.height = itemHeight;
            view.setLayoutParams(params);
            return view;
        }
    }
}
