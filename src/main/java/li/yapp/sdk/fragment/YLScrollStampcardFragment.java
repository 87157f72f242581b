/*
 * Shows a user's stamp cards as swipeable pages. reloadData fetches the stamp card list, gathers
 * each entry's JSON links, reverses them and gives them to MyAdapter, which builds one
 * RecentStampcardFragment per link. The pager then jumps to the last page, which holds the feed's
 * first entry. Each page selection rebuilds the dot indicator row. onCreateView must run before
 * reloadData, because the response callback uses the adapter and pager it creates.
 */
package li.yapp.sdk.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.Gson;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import li.yapp.sdk.R;
import li.yapp.sdk.model.gson.YLLink;
import li.yapp.sdk.model.gson.fragmented.YLStampcardListJSON;
import li.yapp.sdk.rx.request.RequestObservable2;
import li.yapp.sdk.rx.request.StateCacheResponse;
import li.yapp.sdk.util.YLGsonUtil;

/**
 * スクロール形式のスタンプカードの機能を実装するクラスです。
 */
public class YLScrollStampcardFragment extends YLBaseFragment {

    private static final String TAG = YLScrollStampcardFragment.class.getSimpleName();

    ViewPager viewPager;
    private LinearLayout pageControl;

    MyAdapter adapter;
    private LayoutInflater inflater;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.fragment_scroll_stampcard, container, false);
        viewPager = view.findViewById(R.id.view_pager);

        pageControl = view.findViewById(R.id.page_control);
        adapter = new MyAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);

        // スクロールされた時
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (getActivity() != null) {
                    pageControl.removeAllViews();
                    int pageCount = adapter.getCount();
                    // The last page, which is the one shown after a load, hides the indicator but
                    // keeps its space (INVISIBLE, not GONE); every other page shows one dot per
                    // page.
                    if (position == pageCount - 1) {
                        pageControl.setVisibility(View.INVISIBLE);
                    } else {
                        pageControl.setVisibility(View.VISIBLE);
                        for (int i = 0; i < pageCount; i++) {
                            ImageView circle = (ImageView) inflater.inflate(R.layout.stampcard_page_control_circle, pageControl, false);
                            if (i == position) {
                                // Only the dot at the selected position gets the "on" drawable;
                                // the others keep the drawable from the circle layout.
                                circle.setImageDrawable(getResources().getDrawable(R.drawable.stampcard_page_control_circle_on));
                            }
                            pageControl.addView(circle);
                        }
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        boolean isWaiting = false;
        if (adapter.getCount() > 0) {
            // For a FragmentPagerAdapter, instantiateItem returns the fragment already added for
            // that position, or creates one through getItem, so the cast holds because getItem
            // returns a YLStampcardFragment subclass.
            YLStampcardFragment nowStampcardFragment = (YLStampcardFragment) adapter.instantiateItem(viewPager, viewPager.getCurrentItem());
            if (nowStampcardFragment.existsWaitDialog()) {
                isWaiting = true;
            }
        }
        // A reload is skipped while the current card has a wait dialog open, so that card's state
        // is not replaced underneath it.
        if (!isWaiting) {
            reloadData();
        }
    }

    @Override
    public void reloadData() {
        stampcardRequest.bind(tabbarLink._href, (Consumer<StateCacheResponse<YLStampcardListJSON>>) response -> {
            if (getActivity() == null) {
                return;
            }
            // Only the network response rebuilds the pages; a cached response is ignored here.
            if (response.isCache) {
                return;
            }
            YLStampcardListJSON json = response.json;

            MyAdapter adapter = this.adapter;
            // Compares the new entry count with the old page count, and only when pages already
            // existed, so the first load never shows the toast. Example: 2 pages, and the feed now
            // has 3 entries, gives true.
            boolean hasStampcardAdded =
                    adapter.getCount() > 0 &&
                    json.feed.entry.size() > adapter.getCount();
            // Each entry can give zero or several links: only those with type "application/json"
            // and a non-empty href are kept. The source is an in-memory list, so blockingGet
            // returns at once on this thread.
            @SuppressWarnings("unchecked") List<YLLink> links = Observable.fromIterable(json.feed.entry)
                    .flatMap(e -> Observable.fromIterable(e.link)
                                      .filter((Predicate<YLLink>) l -> l._type.equals("application/json"))
                                      .filter((Predicate<YLLink>) l -> !l._href.isEmpty()))
                    .toList().blockingGet();

            Collections.reverse(links);
            adapter.links = links;
            adapter.notifyDataSetChanged();
            viewPager.setCurrentItem(adapter.getCount() - 1);

            if (hasStampcardAdded) {
                Toast.makeText(getActivity(), R.string.message_stampcard_added_new_card, Toast.LENGTH_SHORT).show();
            }

        }, throwable -> {
            throwable.printStackTrace();
            if (getActivity() == null) {
                return;
            }
            Toast.makeText(getActivity(), R.string.no_data_found, Toast.LENGTH_LONG).show();
        });
        setRequestObservable(stampcardRequest);
    }

    /**
     * Created with the fragment, so it already exists when onResume first calls reloadData.
     */
    RequestObservable2<YLStampcardListJSON> stampcardRequest = new RequestObservable2<>(YLStampcardListJSON.class);

    /**
     * Shows one page per link. The fragment manager keeps fragments by position, and getItem runs
     * only when no fragment exists yet for a position.
     */
    static class MyAdapter extends FragmentPagerAdapter {

        List<YLLink> links;

        public MyAdapter(FragmentManager fm) {
            super(fm);
            links = new ArrayList<>();
        }

        @Override
        public Fragment getItem(int position) {
            return RecentStampcardFragment.newInstance(links.get(position));
        }

        @Override
        public int getCount() {
            return links.size();
        }
    }

    public static class RecentStampcardFragment extends YLStampcardFragment {

        private static Gson gson;

        static {
            gson = YLGsonUtil.gson();
        }

        /**
         * The link goes into the arguments as a JSON string, because arguments are kept when the
         * fragment is recreated.
         */
        public static RecentStampcardFragment newInstance(YLLink link) {
            Bundle bundle = new Bundle();
            bundle.putString("link", gson.toJson(link));
            RecentStampcardFragment fragment = new RecentStampcardFragment();
            fragment.setArguments(bundle);
            return fragment;
        }
    }
}
