/*
 * Shows product images from the feed named by the "root_entry" argument as full-screen vertical
 * pages that appear to wrap around endlessly. The adapter repeats the fetched entries three times,
 * or shows one copy when there is exactly one entry. After a user-driven scroll comes to rest, the
 * scroll listener snaps to the nearest page. If that page is in the first or last copy, it jumps
 * without animation to the matching page in the middle copy. reloadData fills the adapter and
 * starts at the middle copy, and reloadItemData reports the focused entry to the delegate.
 * onCreateView must run before reloadData, because it creates the adapter and parses entry.
 */
package li.yapp.sdk.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bumptech.glide.request.RequestOptions;

import io.reactivex.functions.Consumer;

import li.yapp.sdk.R;
import li.yapp.sdk.adapter.YLGsonFeedAdapter;
import li.yapp.sdk.delegate.YLProductDetailItemDelegate;
import li.yapp.sdk.model.gson.YLLink;
import li.yapp.sdk.model.gson.fragmented.YLProductDetailJSON;
import li.yapp.sdk.module.GlideApp;
import li.yapp.sdk.rx.request.RequestObservable;
import li.yapp.sdk.util.YLGsonUtil;
import li.yapp.sdk.view.YLCustomView;

public class YLProductDetailVerticalFragment extends YLBaseFragment {

    private static final String TAG = YLProductDetailVerticalFragment.class.getSimpleName();

    /**
     * Receives the click, load and focus callbacks; while it is null, those events are dropped.
     */
    private YLProductDetailItemDelegate delegate = null;
    private ProgressBar progressBar;
    private ListView listView;

    private YLProductDetailJSON.Entry entry;

    /**
     * Set when a touch scroll starts, so the idle handler realigns only after the user scrolls and
     * not after the setSelection or smooth scroll it issues itself.
     */
    private boolean scrolledByUser = false;
    /**
     * Adapter position (0 to three copies' length) of the page judged to be in view; getItem's
     * modulo maps it back to an entry.
     */
    private int currentPosition = 0;

    private MyAdapter adapter;
    /**
     * Presents listItems as three back-to-back copies so the list can always be scrolled past
     * either end of the real data.
     */
    private class MyAdapter extends YLGsonFeedAdapter<YLProductDetailJSON.Entry> {

        public MyAdapter(Activity activity) {
            super(activity);
        }

        @Override
        public int getCount() {
            // Four entries give 12 positions and no entries give 0; a single entry stays at 1, so
            // it cannot be scrolled to a copy.
            long count = super.getCount();
            if (count != 1) {
                count = count * 3;
            }
            return (int)count;
        }

        @Override
        public final YLProductDetailJSON.Entry getItem(int i) {
            // Wraps a repeated position into the real list: with 4 entries, position 9 gives entry
            // 1. listItems must be non-empty here, or the modulo throws.
            return super.getItem(i % listItems.size());
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.cell_product_detail, parent, false);
                // Sizes each page to the whole list so one product fills the view; this is what
                // lets the scroll handler treat child 0 as the page to align.
                convertView.setLayoutParams(new AbsListView.LayoutParams(listView.getWidth(), listView.getHeight()));
            }

            ImageView imageView = convertView.findViewById(R.id.image_view);

            final YLProductDetailJSON.Entry item = getItem(position);
            // Only the entry's first link is used, as the image URL.
            YLLink link = item.link.get(0);
            GlideApp.with((Activity) activity).load(link._href)
                    .apply(new RequestOptions().fitCenter())
                    .into(imageView);

            // The listener is set again on every bind so that a recycled view reports the entry it
            // currently shows.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (delegate != null) {
                        delegate.productDetailItemDidClick(item);
                    }
                }
            });

            YLCustomView.customCollectionView(YLProductDetailVerticalFragment.this.getActivity(), new View[]{convertView});
            return convertView;
        }
    }

    /**
     * Progress dialogs are suppressed here, and the layout's own progress bar is hidden in
     * onCreateView.
     */
    @Override
    public void showProgressDialog() {
        //Override and do nothing
    }

    @Override
    public void hideProgressDialog() {
        //Override and do nothing
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_product_detail_vertical, container, false);

        YLCustomView.customFragmentView(this, view);

        progressBar = view.findViewById(R.id.view_progress_bar);
        progressBar.setVisibility(View.GONE);

        listView = view.findViewById(R.id.list);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        if (scrolledByUser) {
                            // Child 0 is the partly scrolled-off top page; if at least as much of
                            // it lies above the list top as below it, the next page is chosen.
                            // With pages 1000 high, top -600 and bottom 400 give firstVisible + 1.
                            ViewGroup listItemGroup = (ViewGroup) view.getChildAt(0);
                            int hiddenHeightTop = Math.abs(listItemGroup.getTop());
                            int hiddenHeightBottom = Math.abs(listItemGroup.getBottom());
                            currentPosition = view.getFirstVisiblePosition() + ((hiddenHeightTop >= hiddenHeightBottom) ? 1 : 0);

                            // Length of one copy: 12 positions give 4. With a single entry, the
                            // count is 1, so this is 0 and the modulo below is skipped.
                            int maxNumberOfLoop = adapter.getCount() / 3;
                            int position = currentPosition;
                            // Maps into the middle copy: with 4 entries, currentPosition 9 gives 9
                            // % 4 = 1, then 1 + 4 = 5.
                            if (maxNumberOfLoop != 0) {
                                position = currentPosition % maxNumberOfLoop;
                                position += maxNumberOfLoop;
                            }

                            // scroll方向の判定と範囲外へのUXを意識して分岐
                            // スクロール方向: UP or DOWN
                            if (currentPosition < maxNumberOfLoop || maxNumberOfLoop * 2 <= currentPosition) {
                                // UP(maxNumberOfLoopついた方向) or DOWN(maxNumberOfLoop*2超えた方向)から遷移
                                // アニメーション無しでscrollさせる
                                listView.setSelection(position);
                                // currentPosition keeps its pre-jump value, which resolves to the
                                // same entry through getItem's modulo.
                                reloadItemData();
                            } else {
                                // MaxValueよりdown側からmaxNumberOfLoopのscreenに遷移
                                // アニメーション付きでスクロール表示
                                listView.post(new Runnable() {
                                    public void run() {
                                        view.smoothScrollToPosition(currentPosition);
                                        reloadItemData();
                                    }
                                });
                            }
                            scrolledByUser = false;
                        }
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        // Flings that follow a touch keep the flag set, so the final idle state
                        // still triggers alignment.
                        scrolledByUser = true;
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        adapter = new MyAdapter(getActivity());

        listView.setAdapter(adapter);

        String strEntry = getArguments().getString("root_entry");
        // Keeps the entry whose first link is the feed URL that reloadData requests; arguments
        // must be present.
        entry = YLGsonUtil.gson().fromJson(strEntry, YLProductDetailJSON.Entry.class);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        reloadData();
    }

    @Override
    public void reloadData() {
        final YLLink link = entry.link.get(0);
        setRequestObservable(new RequestObservable(link._href,
                YLProductDetailJSON.class, new Consumer<YLProductDetailJSON>() {
            @Override
            public void accept(final YLProductDetailJSON json) {
                // On success, replaces the adapter data and starts at adapter.getCount() / 3, the
                // first page of the middle copy (position 4 for 4 entries, 0 for a single entry).
                adapter.setListItems(json.feed.entry);
                adapter.notifyDataSetChanged();

                listView.setSelection(adapter.getCount() / 3);

                if (delegate != null) {
                    delegate.productDetailItemDidLoad(link._href, json.feed.entry);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                throwable.printStackTrace();
                // On failure, the stack trace is printed and a long "no data" toast is shown; the
                // list keeps whatever it held before.
                Toast.makeText(getActivity(), R.string.no_data_found, Toast.LENGTH_LONG).show();
            }
        }));
    }

    public void setDelegate(YLProductDetailItemDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * With no entries loaded, fetches the feed again. Otherwise, it sends the delegate the entry
     * under currentPosition and the adapter count, which is three times the entry count unless
     * there is one entry.
     */
    public void reloadItemData() {
        if (adapter.getListItems().size() == 0) {
            reloadData();
        } else {
            YLProductDetailJSON.Entry item = adapter.getItem(currentPosition);
            if (item != null) {
                if (delegate != null) {
                    delegate.productDetailItemDidFocus(item, adapter.getCount());
                }
            }
        }
    }
}
