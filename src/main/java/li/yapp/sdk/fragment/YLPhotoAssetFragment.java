/*
 * Pages full-screen photos with a ViewPager and an inner PagerAdapter whose list show() replaces.
 * reloadData picks the source in order: a JSON list in the arguments; a link with no URI fragment,
 * as one photo; or a link whose fragment is an index into the album feed fetched from the link
 * without it. show clamps the index into range and jumps there without animation. Each page is a
 * zoomable image with a caption that a single tap toggles.
 */
package li.yapp.sdk.fragment;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import li.yapp.sdk.R;
import li.yapp.sdk.model.gson.fragmented.YLPhotoDetailJSON;
import li.yapp.sdk.module.GlideApp;
import li.yapp.sdk.rx.request.RequestObservable;
import li.yapp.sdk.util.YLGsonUtil;
import li.yapp.sdk.view.YLImageViewTouch;

/**
 * Photos one at a time, zoomable, paged sideways: the album handed in ("list_items", from
 * "index"), an album's photo (photo#n) or a single asset. A tap hides the caption, or shows it
 * again.
 */
public class YLPhotoAssetFragment extends YLBaseFragment {
    /**
     * Created in onCreateView, before onActivityCreated calls reloadData, so show always finds the
     * pager and adapter.
     */
    private ViewPager viewPager;
    private MyAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewPager = new ViewPager(inflater.getContext());
        viewPager.setId(R.id.view_pager);
        viewPager.setBackgroundColor(Color.BLACK);
        adapter = new MyAdapter();
        viewPager.setAdapter(adapter);
        return viewPager;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        reloadData();
    }

    @Override
    public void reloadData() {
        if (args.containsKey("list_items")) {
            List<YLPhotoDetailJSON.Entry> entries = YLGsonUtil.gson().fromJson(args.getString("list_items"),
                    new TypeToken<List<YLPhotoDetailJSON.Entry>>() {}.getType());
            // "index" is read as a string: a missing value gives 0, and a non-number throws
            // NumberFormatException.
            show(entries, Integer.parseInt(args.getString("index", "0")));
            return;
        }
        Uri uri = Uri.parse(tabbarLink._href);
        // A link without "#" is the photo itself. A link ending "#3" is the album's photo at index
        // 3.
        if (uri.getFragment() == null) {
            // An asset: the link is the photo itself.
            YLPhotoDetailJSON.Entry entry = new YLPhotoDetailJSON.Entry();
            // A null link title becomes "", which keeps the caption hidden.
            entry.title = tabbarLink._title == null ? "" : tabbarLink._title;
            entry.content._src = tabbarLink._href;
            List<YLPhotoDetailJSON.Entry> single = new ArrayList<>();
            single.add(entry);
            show(single, 0);
            return;
        }
        // photo#n: the n-th photo of the album.
        final int index = Integer.parseInt(uri.getFragment());
        // The album URL is the link with its fragment removed, so "x#3" fetches "x" and shows
        // index 3.
        String album = uri.buildUpon().fragment(null).build().toString();
        setRequestObservable(new RequestObservable<>(album, YLPhotoDetailJSON.class,
                json -> show(json.feed.entry, index),
                error -> {
                    error.printStackTrace();
                    Toast.makeText(getActivity(), R.string.no_data_found, Toast.LENGTH_LONG).show();
                }));
    }

    private void show(List<YLPhotoDetailJSON.Entry> entries, int index) {
        adapter.entries = entries;
        adapter.notifyDataSetChanged();
        // Clamps into range: index 7 of 5 entries gives 4, and -1 gives 0. An empty list gives
        // min(index, -1), then 0.
        viewPager.setCurrentItem(Math.max(0, Math.min(index, entries.size() - 1)), false);
    }

    class MyAdapter extends PagerAdapter {
        /**
         * Starts empty, so the pager shows no pages until show() supplies a list.
         */
        List<YLPhotoDetailJSON.Entry> entries = new ArrayList<>();

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            YLPhotoDetailJSON.Entry entry = entries.get(position);
            FrameLayout page = new FrameLayout(container.getContext());
            YLImageViewTouch image = new YLImageViewTouch(container.getContext(), null);
            page.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            final TextView caption = new TextView(container.getContext());
            caption.setText(entry.title);
            caption.setTextColor(Color.WHITE);
            // Semi-transparent black behind the white caption text.
            caption.setBackgroundColor(0x88000000);
            // These padding values are raw pixels, not dp.
            caption.setPadding(24, 16, 24, 16);
            page.addView(caption, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            // An absent or empty title hides the caption from the start.
            if (entry.title == null || entry.title.isEmpty()) {
                caption.setVisibility(View.GONE);
            }
            // A tap on a visible caption fades it out over 300 ms. A hidden caption with a title
            // reappears at once, without a fade, and one without a title stays hidden.
            image.setSingleTapListener(() -> {
                if (caption.getVisibility() == View.VISIBLE) {
                    AlphaAnimation fadeOut = new AlphaAnimation(1f, 0f);
                    fadeOut.setDuration(300);
                    // Inside this lambda, this is the MyAdapter instance, not the fragment.
                    fadeOut.setAnimationListener(new YLPhotoAssetAnimationListener(this, caption));
                    caption.startAnimation(fadeOut);
                } else if (entry.title != null && !entry.title.isEmpty()) {
                    caption.setVisibility(View.VISIBLE);
                }
            });
            // The load is tied to the fragment's lifecycle, and fitCenter shows the whole photo.
            GlideApp.with(YLPhotoAssetFragment.this).load(entry.content._src).fitCenter().into(image);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager drop and rebuild every page after
            // notifyDataSetChanged, so a new list fully replaces the old pages.
            return POSITION_NONE;
        }
    }
}
