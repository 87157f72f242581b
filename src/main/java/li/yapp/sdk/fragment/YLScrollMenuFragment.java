/*
 * Builds a horizontally scrolling tab menu above a looping pager, both driven by a feed fetched
 * from tabbarLink. reloadData binds a request, and its fresh or cached response goes to setupData.
 * setupData reads sizes from the feed's appearance categories and creates one page per entry. It
 * also builds two aligned tab rows: tabLayout, a styled row with blank text, and clickLayout, a
 * transparent row on top that carries titles and click listeners; both are stacked in a
 * FrameLayout handed to the scroll view. While pages move, PageChangeListener blends colours
 * between adjacent tabs, slides the highlight view and scrolls the strip, and once paging settles
 * it resets every other tab to the plain style. The i-th child of both rows describes the same
 * entry, and each row item's tag holds that entry's ScrollMenuConfig.
 */
package li.yapp.sdk.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.uphyca.android.loopviewpager.LoopViewPager;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import li.yapp.sdk.R;
import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.config.YLRouter;
import li.yapp.sdk.fragment.webview.YLMypageFragment;
import li.yapp.sdk.interfaces.YLFragmentInFragment;
import li.yapp.sdk.model.YLBrightness;
import li.yapp.sdk.model.YLRouteitem;
import li.yapp.sdk.model.gson.YLCategory;
import li.yapp.sdk.model.gson.YLEntry;
import li.yapp.sdk.model.gson.YLLink;
import li.yapp.sdk.model.gson.fragmented.YLScrollMenuJSON;
import li.yapp.sdk.rx.request.RequestObservable2;
import li.yapp.sdk.rx.request.StateCacheResponse;
import li.yapp.sdk.util.YLStringUtil;
import li.yapp.sdk.view.YLCustomImageView;
import li.yapp.sdk.view.YLLoopHScrollView;
import li.yapp.sdk.view.YLTabMenuSelecterView;

public class YLScrollMenuFragment extends YLBaseFragment implements YLFragmentInFragment {
    @SuppressWarnings("unused")
    private static final String TAG = YLScrollMenuFragment.class.getSimpleName();

    /**
     * Set true by reloadData when a feed link routes to YLMypageFragment; from then on, resuming
     * raises screen brightness and pausing resets it.
     */
    boolean brightnessForced = false;
    @Override
    public void onResume() {
        super.onResume();
        if (brightnessForced) {
            YLBrightness.forceBrightnessHigh(getActivity());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (brightnessForced) {
            YLBrightness.forceBrightnessReset(getActivity());
        }
    }

    /**
     * Per-entry colours read from the entry's category appearance; a missing or empty value
     * becomes 0, so its alpha byte is 0, which createTabView treats as a signal to hide the icon
     * or title.
     */
    private class ScrollMenuConfig {
        int highlightColor, backgroundColor, selectedBackgroundColor, titleColor, selectedTitleColor, imageColor, selectedImageColor;
        private static int parseCategoryColor(Context context, YLEntry entry, String k) {
            String v = entry.category.getCategoryAppearance(context, k);
            // Color.parseColor throws IllegalArgumentException for text it cannot parse, so every
            // configured value must be a valid colour string.
            return ((v != null) && (v.length() != 0)) ? Color.parseColor(v) : 0;
        }
        public ScrollMenuConfig(Context context, YLEntry entry) {
            highlightColor = parseCategoryColor(context, entry, "highlight-color");
            backgroundColor = parseCategoryColor(context, entry, "background-color");
            selectedBackgroundColor = parseCategoryColor(context, entry, "selected-background-color");
            titleColor = parseCategoryColor(context, entry, "title-color");
            selectedTitleColor = parseCategoryColor(context, entry, "selected-title-color");
            imageColor = parseCategoryColor(context, entry, "image-color");
            selectedImageColor = parseCategoryColor(context, entry, "selected-image-color");
        }
    }

    /**
     * One request object per fragment; each reloadData call binds it again to tabbarLink.
     */
    RequestObservable2<YLScrollMenuJSON> requestObservable = new RequestObservable2<>(YLScrollMenuJSON.class);
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_scrollmenu, container, false);
        scrollView = (YLLoopHScrollView)v.findViewById(R.id.track_scroller);
        tabLayout = new LinearLayout(getContext());
        clickLayout = new LinearLayout(getContext());
        tabMenuSelecter = new YLTabMenuSelecterView(getContext());
        viewPager = (LoopViewPager)v.findViewById(R.id.pager);

        // Child order sets the stacking: row backgrounds at the bottom, the highlight above them,
        // and the titles and click targets on top.
        containerLayout = new FrameLayout(getContext());
        containerLayout.addView(tabLayout);
        containerLayout.addView(tabMenuSelecter);
        containerLayout.addView(clickLayout);

        // Runs after every view field is assigned, because setupData writes into these views.
        reloadData();

        return v;
    }

    @Override
    public void reloadData() {
        requestObservable.bind(tabbarLink._href,
                o -> {
                    StateCacheResponse response = (StateCacheResponse) o;
                    // Fresh data is applied at once; cached data is posted to the current thread's
                    // looper so it runs on a later message.
                    if(response.hasUpdate) {
                        setupData((YLScrollMenuJSON) response.json);

                        // マイページへのリンクがあれば画面の明るさを上げる
                        List<YLScrollMenuJSON.Entry> entry = ((YLScrollMenuJSON) response.json).feed.entry;
                        FragmentActivity parentActivity = getActivity();
                        // Scans every link of every entry; the first link routed to
                        // YLMypageFragment forces brightness and returns, so the remaining links
                        // are not checked.
                        for(int i=0; i<entry.size(); ++i) {
                            for(YLLink link : entry.get(i).link) {
                                // Empty or null hrefs are skipped before routing.
                                if((link._href == null) || link._href.isEmpty()) continue;
                                Class fc = YLRouter.getFragmentClass(parentActivity, link._href);
                                if(fc == YLMypageFragment.class) {
                                    YLBrightness.forceBrightnessHigh(parentActivity);
                                    brightnessForced = true;
                                    return;
                                }
                            }
                        }
                    }
                    else if(response.isCache) {
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                setupData((YLScrollMenuJSON) response.json);
                            }
                        });
                    }
                },
                t -> {
                    ((Throwable) t).printStackTrace();
                    // On failure the menu keeps whatever it showed before, and the user sees a
                    // long toast.
                    Toast.makeText(getActivity(), R.string.no_data_found, Toast.LENGTH_LONG).show();
                });
        setRequestObservable(requestObservable);
    }

    YLLoopHScrollView scrollView;
    private ViewGroup tabLayout;
    private ViewGroup clickLayout;
    private YLTabMenuSelecterView tabMenuSelecter;
    LoopViewPager viewPager;
    private FrameLayout containerLayout;
    /**
     * Maps appearance keys to values: a category whose scheme fragment is "!/appearance?height"
     * and whose term is "44" yields height → "44". When two categories share a key, the later one
     * wins.
     */
    protected HashMap<String, String> getCategoryConfig(List<YLCategory> categoryList) {
        HashMap<String, String> cfg = new HashMap<>();
        for(YLCategory category : categoryList) {
            Uri scheme = Uri.parse(category._scheme);
            String path = scheme.getFragment();
            if(path.startsWith("!/appearance?")) {
                String appearanceKey = path.substring("!/appearance?".length());
                cfg.put(appearanceKey, category._term);
            }
        }
        return cfg;
    }
    protected void setupData(YLScrollMenuJSON json) {
        // A detached fragment has no activity to inflate with, so the response is dropped.
        FragmentActivity activity = getActivity(); if(activity == null) return;

        // Both rows are cleared, so a cached setup followed by a fresh one rebuilds the tabs
        // instead of adding to them.
        tabLayout.removeAllViews();
        clickLayout.removeAllViews();
        float density = YLApplication.getDensity(getActivity());
        HashMap<String, String> cfg = getCategoryConfig(json.feed.category);
        // height, padding, margin, radius and text-font-size must all be present; Integer.parseInt
        // throws on null or non-numeric text. For example, height "44" at density 2.0 gives 88 px.
        int tabHeight = (int)(Integer.parseInt(cfg.get("height")) * density);
        // The four converted values are used in setPadding order: left, top, right, bottom.
        int [] tabPadding = YLStringUtil.cssPositionToAndroidPosition(cfg.get("padding"), density);
        int [] tabMargin = YLStringUtil.cssPositionToAndroidPosition(cfg.get("margin"), density);
        int tabRadius = (int)(Integer.parseInt(cfg.get("radius")) * density);
        // Not scaled by density, because TextView.setTextSize(float) already treats the value as
        // sp.
        int tabFontSize = Integer.parseInt(cfg.get("text-font-size"));
        tabMenuSelecter.setMargin(tabMargin);
        tabMenuSelecter.setRadius(tabRadius);

        // A new adapter is built on every setup, so the pager's pages follow the latest feed.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());
        for(int i=0; i<json.feed.entry.size(); ++i) {
            YLScrollMenuJSON.Entry entry = json.feed.entry.get(i);
            adapter.add(entry);
            {
                // Background row: it shows the background colour and keeps its title text
                // transparent, so it measures the same width as the click row above it.
                View tabItem = createTabView(activity, entry, tabPadding, tabFontSize, tabHeight, false, null);
                tabLayout.addView(tabItem, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, tabHeight));
            }
            {
                // Copied into a final local so each listener switches to its own page.
                final int index = i;
                View clickItem = createTabView(activity, entry, tabPadding, tabFontSize, tabHeight, true, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewPager.setCurrentItem(index);
                    }
                });
                clickLayout.addView(clickItem, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, tabHeight));
            }
        }
        viewPager.setAdapter(adapter);
        // The listener is stored so other methods can read the current adapter and position.
        viewPager.setOnPageChangeListener(pageChangeListener = new PageChangeListener(adapter));
        // Measuring with UNSPECIFIED gives the row's natural width, with no limit from the screen.
        clickLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));


        // When the natural width is less than the screen, every tab gets an equal share. For
        // example, 1080 px and 4 tabs give 270 px each, and any remainder pixels are dropped.
        boolean stretchTabWidth = clickLayout.getMeasuredWidth() < YLApplication.getDisplayWidth(getContext());
        if( stretchTabWidth && clickLayout.getChildCount() > 0 ) {
            final int TAB_COUNT = clickLayout.getChildCount();
            final int itemWidth = YLApplication.getDisplayWidth(getContext()) / TAB_COUNT;
            for (int i = 0; i < TAB_COUNT; ++i) {
                View childView = clickLayout.getChildAt(i);
                ViewGroup.LayoutParams childParams = childView.getLayoutParams();
                childParams.width = itemWidth;
                childView.setLayoutParams(childParams);

                // The background row receives the same width at the same index, so both rows stay
                // aligned.
                childView = tabLayout.getChildAt(i);
                childParams = childView.getLayoutParams();
                childParams.width = itemWidth;
                childView.setLayoutParams(childParams);
            }
        }

        // Every tab starts in the plain style; the selected colours come later from moveIndicator
        // or scheduleTabChange.
        for(int i=0; i<tabLayout.getChildCount(); ++i) {
            updateTabStyle(i);
        }
        // The third argument is true only when tabs kept their natural width.
        scrollView.setChildViewGroup(containerLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, tabHeight), !stretchTabWidth);
    }



    ////////////////////////////////////////////////////////////////////
    // PageChangeListener
    ////////////////////////////////////////////////////////////////////

    PageChangeListener pageChangeListener;
    /**
     * Tracks the pager's scroll state and position so it can restyle the tabs and move the
     * highlight.
     */
    class PageChangeListener implements LoopViewPager.OnPageChangeListener {
        /**
         * Uses ViewPager's scroll-state values: 0 idle, 1 dragging, 2 settling.
         */
        private int scrollState = 0;
        /**
         * lastPosition is recorded when scrolling goes idle or starts dragging; moveIndicator
         * falls back to it when the pager reports a negative page.
         */
        int position, lastPosition;
        Disposable disposable;
        ViewPagerAdapter adapter;
        PageChangeListener(ViewPagerAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public final void onPageSelected(int i) {
            // A negative index leaves the previous position in place.
            if(i >= 0) {
                position = i;
            }
            // During a drag the reset waits until the state returns to idle, which
            // onPageScrollStateChanged handles.
            switch(scrollState) {
                case 0:
                case 2:
                    scheduleTabChange(tabLayout.getChildCount(), position);
                    break;
                case 1:
                    break;
            }

            refreshOnViewInFront();
        }

        @Override
        public final void onPageScrollStateChanged(int i) {
            scrollState = i;
            // Settling does not update lastPosition, so it keeps the page where the gesture began.
            if(i < 2) lastPosition = position;
            if(i == 0) {
                scheduleTabChange(tabLayout.getChildCount(), position);
            }
        }

        @Override
        public final void onPageScrolled(int position, float positionOffset) {
            moveIndicator(position, positionOffset);
        }
        /**
         * Any earlier pending reset is cancelled first, so resets from two page changes never
         * interleave. The predicate skips selected, so every other tab gets the plain style;
         * selected itself gets the colours for offset 0.
         */
        private void scheduleTabChange(int tabCount, int selected) {
            if((disposable != null) && !disposable.isDisposed()) {
                disposable.dispose();
            }
            // Runs after every other tab is reset, so the selected tab's colours are applied last
            // and are not overwritten.
            Action onComplete = () -> updateTabColors(selected, 0);
            // Example: with tabCount 4 and selected 1, tabs 0, 2 and 3 are restyled on the main
            // thread, then updateTabColors(1, 0) runs.
            Observable<Integer> others = Observable.range(0, tabCount).subscribeOn(Schedulers.io()).filter(
                    tab -> tab != selected);
            disposable = others.observeOn(AndroidSchedulers.mainThread()).doOnComplete(onComplete).subscribe(tab -> updateTabStyle(tab));
        }




        // 色をARGB成分ごとに線形補間する
        private static int blendColor(float updateRatio, int fromColor, int toColor) {
            // Each channel is truncated toward zero. For example, ratio 0.25 from alpha 0xFF to
            // 0x00 gives 255 × 0.75 = 191.25, which becomes 191; ratio 0 returns fromColor and
            // ratio 1 returns toColor.
            return (
                    ((int)((fromColor >> 24 & 0xff) * (1-updateRatio) + (toColor >> 24 & 0xff) * updateRatio) & 0xff) << 24 |
                    ((int)((fromColor >> 16 & 0xff) * (1-updateRatio) + (toColor >> 16 & 0xff) * updateRatio) & 0xff) << 16 |
                    ((int)((fromColor >>  8 & 0xff) * (1-updateRatio) + (toColor >>  8 & 0xff) * updateRatio) & 0xff) <<  8 |
                    ((int)((fromColor >>  0 & 0xff) * (1-updateRatio) + (toColor >>  0 & 0xff) * updateRatio) & 0xff) <<  0)
                    ;
        }
        /**
         * Offset 0 shows tab fully selected and the next tab plain; offset 1 reverses this.
         * After the last tab, the next tab wraps to index 0. Configs are read from the click-row
         * tags.
         */
        final void updateTabColors(int tab, float positionOffset) {
            // Indexes past the end wrap around, matching the looping pager.
            tab =  tab % clickLayout.getChildCount();
            int nextPosition = (tab + 1) % clickLayout.getChildCount();
            ViewGroup prevClickView = (ViewGroup)clickLayout.getChildAt(tab);
            ViewGroup nextClickView = (ViewGroup)clickLayout.getChildAt(nextPosition);
            ViewGroup prevTabView = (ViewGroup)tabLayout.getChildAt(tab);
            ViewGroup nextTabView = (ViewGroup)tabLayout.getChildAt(nextPosition);
            ScrollMenuConfig prevConfig = (ScrollMenuConfig)prevClickView.getTag();
            ScrollMenuConfig nextConfig = (ScrollMenuConfig)nextClickView.getTag();

            tabMenuSelecter.setColor(blendColor(positionOffset, prevConfig.highlightColor, nextConfig.highlightColor));
            prevTabView.setBackgroundColor(blendColor(positionOffset, prevConfig.selectedBackgroundColor, prevConfig.backgroundColor));
            nextTabView.setBackgroundColor(blendColor(positionOffset, nextConfig.backgroundColor, nextConfig.selectedBackgroundColor));
            // The background row's first child, its image view, fades out on the current tab and
            // in on the next one; at offset 0.3 they get alpha 0.7 and 0.3.
            prevTabView.getChildAt(0).setAlpha(0 + (1-positionOffset));
            nextTabView.getChildAt(0).setAlpha(positionOffset - 0);
            ((TextView)prevClickView.getChildAt(1)).setTextColor(blendColor(positionOffset, prevConfig.selectedTitleColor, prevConfig.titleColor));
            ((TextView)nextClickView.getChildAt(1)).setTextColor(blendColor(positionOffset, nextConfig.titleColor, nextConfig.selectedTitleColor));
        }
        /**
         * Derives the highlight's width and the strip's scroll offset from the page and its scroll
         * offset, and recolours the two tabs involved.
         */
        final void moveIndicator(int page, float positionOffset) {
            // For a negative page the code assumes the tab after lastPosition.
            int tab = page < 0 ? lastPosition + 1 : page;
            int count = clickLayout.getChildCount(); if(count == 0) return;
            tab =  tab % count;
            int nextPosition = (tab + 1) % clickLayout.getChildCount();
            ViewGroup selector = (ViewGroup)clickLayout.getChildAt(tab);
            ViewGroup nextSelector = (ViewGroup)clickLayout.getChildAt(nextPosition);
            updateTabColors(tab, positionOffset);

            {
                int displayWidth = YLApplication.getDisplayWidth(getContext());
                View last = clickLayout.getChildAt(clickLayout.getChildCount() - 1);
                // The right edge of the last click item gives the full length of the strip.
                int wholelen = last.getLeft() + last.getWidth();
                // selectorLeft is the scroll offset that centres this tab on screen: with a 1080
                // px display, a 200 px tab at left 600 gives 600 − 440 = 160.
                int selectorWidth = selector.getWidth(), selectorLeft = selector.getLeft() - (displayWidth - selectorWidth) / 2;
                int nextSelectorWidth = nextSelector == null ? selectorWidth : nextSelector.getWidth();
                int nextSelectorLeft = nextSelector.getLeft() - (displayWidth - nextSelectorWidth) / 2;
                // The width moves linearly from this tab's width to the next tab's width.
                int deltaSelectorWidth = (int)(nextSelectorWidth * (positionOffset - 0) + selectorWidth * (0 + (1 - positionOffset)));
                // When the next tab wraps to index 0, its target is moved one strip length ahead,
                // so the highlight keeps moving forward. Example: strip 2000, last tab at 1800
                // (offset 1360), first tab at 0 (offset −440): target 1560, and at offset 0.5 the
                // result is 1460.
                int deltaSelectorLeft  = (int)(selectorLeft  + ((nextPosition < tab ? (wholelen + nextSelectorLeft) : (nextSelectorLeft)) - selectorLeft)  * positionOffset);
                // Negative offsets are shifted up by one strip width, then reduced modulo that
                // width, keeping the result in [0, width).
                if(deltaSelectorLeft  < 0) deltaSelectorLeft  += clickLayout.getWidth();
                {
                    int accuW = clickLayout.getWidth();
                    if(accuW != 0) deltaSelectorLeft  = deltaSelectorLeft  % accuW;
                }
                // The highlight sits at the screen centre for the same offset passed to scrollTo,
                // so it stays centred while the strip scrolls beneath it.
                tabMenuSelecter.setX((displayWidth - deltaSelectorWidth) / 2 + deltaSelectorLeft);
                tabMenuSelecter.setWidth(deltaSelectorWidth);
                scrollView.scrollTo(deltaSelectorLeft, 0);
            }
        }
    }









    /**
     * Pages are created lazily from the route items collected by add, one per feed entry, in feed
     * order.
     */
    public class ViewPagerAdapter extends FragmentPagerAdapter {
        public void add(YLScrollMenuJSON.Entry entry) {
            // Every page is routed to YLRootFragment, with the entry attached so the page can load
            // its own content.
            String iconImagePath = YLApplication.getIconPath(entry.content._src);
            YLRouteitem item = new YLRouteitem();
            item.title = entry.title;
            item.icon_url = iconImagePath;
            item.icon = 0;
            item.clss = YLRootFragment.class;
            item.entry = entry;
            tabItems.add(item);
        }
        public ArrayList<YLRouteitem> tabItems;
        public ViewPagerAdapter(FragmentManager fm) {
            super(fm); tabItems = new ArrayList<YLRouteitem>();
        }

        @Override
        public Fragment getItem(int index) {
            // args comes from the base fragment and is handed to every page.
            return tabItems.get(index).getFragment(args);
        }

        @Override
        public int getCount() {
            return tabItems.size();
        }
    }






































    @Override
    public boolean popFirstBackStack() {
        // FragmentPagerAdapter tags its fragments as "android:switcher:<pager id>:<item id>", and
        // the default item id equals the position, so this finds the page currently in front.
        int position = viewPager.getCurrentItem();
        String tag = "android:switcher:" + viewPager.getId() + ":" + position;

        FragmentManager manager = getChildFragmentManager();
        Fragment firstFragment = manager.findFragmentByTag(tag);
        if (firstFragment != null && firstFragment instanceof YLFragmentInFragment) {
            YLFragmentInFragment helper = (YLFragmentInFragment) firstFragment;
            // The page first gets a chance to pop its own nested stacks; only if it declines is
            // its manager's back stack popped. Returning false lets the caller handle the back
            // press.
            if (helper.popFirstBackStack())
                return true;
            else {
                FragmentManager firstManager = firstFragment.getFragmentManager();
                if (firstManager.getBackStackEntryCount() > 0) {
                    firstManager.popBackStack();
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public Fragment getContentRootFragment() {
        Fragment parent = getParentFragment();
        // Only a YLRootFragment parent counts as the content root; any other parent gives null.
        if(parent == null || !(parent instanceof YLRootFragment)) return null;
        return parent;
    }

    @Override
    public Fragment[] getFrontFragments() {
        // Empty until setupData has run; an empty array is also returned when the current page's
        // fragment has not been created yet.
        if(pageChangeListener == null) return new Fragment[0];
        Fragment rootFragment = pageChangeListener.adapter.tabItems.get(pageChangeListener.position).getInstance();
        if(rootFragment == null) return new Fragment[0];
        return new Fragment[] {rootFragment};
    }

    @Override
    public void refreshOnViewInFront() {
        // Nested containers refresh their own front pages recursively, while a my-page web view
        // reloads its data.
        for(Fragment f : getFrontFragments()) {
            if(f instanceof  YLFragmentInFragment) {
                ((YLFragmentInFragment)f).refreshOnViewInFront();
            }
            else if(f instanceof  YLMypageFragment.YLMyWebviewFragment) {
                ((YLMypageFragment.YLMyWebviewFragment)f).reloadData();
            }
        }
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // The request goes to the pager first and then up through every parent that implements the
        // same interface, so no ancestor steals the touch.
        if(viewPager != null)
            viewPager.requestDisallowInterceptTouchEvent(disallowIntercept);
        Fragment parent = getParentFragment();
        if(parent != null && parent instanceof YLFragmentInFragment) {
            YLFragmentInFragment ffi = (YLFragmentInFragment)parent;
            ffi.requestDisallowInterceptTouchEvent(disallowIntercept);
        }
    }



    /**
     * Builds one tab item: a horizontal LinearLayout holding an icon and a title, tagged with the
     * entry's colours. The flag chooses between the styled background version and the transparent
     * clickable version.
     */
    private View createTabView(Context context, YLScrollMenuJSON.Entry entry, int [] tabPadding, int tabFontSize, int tabHeight, boolean forClickPassingView, View.OnClickListener forClickPassingViewOnClickListener) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        ScrollMenuConfig theme = new ScrollMenuConfig(context, entry);

        float density = getResources().getDisplayMetrics().density;
        LinearLayout tabItem = new LinearLayout(getContext());
        // A 5 dp inset, used as the title's side padding and the icon's padding.
        int imgsize = (int)( 5 * density);
        // view
        TextView tab = (TextView)inflater.inflate(R.layout.tab_item, tabLayout, false);
        tab.setText(entry.title);
        tab.setTextSize(tabFontSize);
        tab.setTag(theme);
        tab.setGravity(Gravity.CENTER);
        tab.setPadding(imgsize, 0, imgsize, 0);

        {
            Paint paint = new Paint();
            paint.setTextSize(tabFontSize);
            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            float fontHeight = Math.abs(fontMetrics.top) + Math.abs(fontMetrics.bottom);
        }


        YLCustomImageView imgView = new YLCustomImageView(this.getContext());
        imgView.setPadding(imgsize, imgsize, imgsize, imgsize);
        // After the icon loads, a 200 ms delayed task reapplies the styles for the page in front;
        // the listener is checked because it does not exist until setupData assigns it.
        imgView.load(entry.content._src,
                theme.imageColor,
                theme.selectedImageColor,
                new Runnable() {
                    @Override
                    public void run() {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The icon has loaded: the tabs take the styles of the page in
                                // front again.
                                if (pageChangeListener != null) {
                                    pageChangeListener.scheduleTabChange(tabLayout.getChildCount(), viewPager.getCurrentItem());
                                }
                            }
                        }, 200L);
                    }
                });
        // Background row: shows the colour with invisible text. Click row: shows the title with an
        // invisible icon that still keeps its space. Both rows end up the same size.
        if(!forClickPassingView) {
            tabItem.setBackgroundColor(theme.backgroundColor);
            tab.setTextColor(Color.TRANSPARENT);
        }
        else {
            imgView.setVisibility(View.INVISIBLE);
            tab.setTextColor(theme.titleColor);
        }
        // An image colour with alpha 0, which includes an unset value, removes the icon from the
        // layout.
        if(((theme.imageColor >> 24) & 0xff) == 0) {
            imgView.setVisibility(View.GONE);
            imgView.setPadding(0, imgsize, 0, imgsize);
        }
        int gravity = Gravity.CENTER_VERTICAL;
        // A title colour with alpha 0 removes the title and centres the icon in the tab.
        if(((theme.titleColor >> 24) & 0xff) == 0) {
            tab.setVisibility(View.GONE);
            imgView.setPadding(0, imgsize, 0, imgsize);
            gravity = Gravity.CENTER;
        }
        // The icon is a square inset by the padding on both sides; with tabHeight 88 and an inset
        // of 10 it is 68 px.
        tabItem.addView(imgView, new LinearLayout.LayoutParams(tabHeight - imgsize * 2, tabHeight - imgsize * 2));
        tabItem.addView(tab, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, tabHeight));
        tabItem.setPadding(tabPadding[0], tabPadding[1], tabPadding[2], tabPadding[3]);
        tabItem.setTag(theme);
        tabItem.setGravity(gravity);
        if(forClickPassingViewOnClickListener != null)
            tabItem.setOnClickListener(forClickPassingViewOnClickListener);
        return tabItem;
    }

    /**
     * Returns one tab to the plain state: plain background on the background row, the first inner
     * child of its icon view hidden and the second shown, and the plain title colour on the click
     * row.
     */
    private void updateTabStyle(int position) {
        ViewGroup selector = (ViewGroup)clickLayout.getChildAt(position);
        ViewGroup selectedItem = (ViewGroup)tabLayout.getChildAt(position);
        ScrollMenuConfig theme = (ScrollMenuConfig)selector.getTag();
        selectedItem.setBackgroundColor(theme.backgroundColor);
        ((ViewGroup)selectedItem.getChildAt(0)).getChildAt(0).setAlpha(0);
        ((ViewGroup)selectedItem.getChildAt(0)).getChildAt(1).setAlpha(1);
        ((TextView)selector.getChildAt(1)).setTextColor(theme.titleColor);
    }

}
