/*
 * Shows a feed of entries in a vertical list where several entries can share one row, packing them
 * greedily by each entry's width fraction. reloadData fetches the feed for the tab's link, and on
 * an updated response the adapter regroups the entries into CellItems and refreshes. A row's view
 * type is the joined list of its entries' view types, and the matching MyViewHolder builds one
 * child view per type in that order. Image views report their measured sizes into a cache keyed by
 * row and entry index, and Glide's scroll preloader reads that cache to fetch images ahead at
 * those sizes.
 */
package li.yapp.sdk.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.integration.recyclerview.RecyclerViewPreloader;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.target.ViewTarget;
import com.bumptech.glide.request.transition.Transition;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import li.yapp.sdk.R;
import li.yapp.sdk.config.YLRouter;
import li.yapp.sdk.model.YLBrightness;
import li.yapp.sdk.model.gson.YLLink;
import li.yapp.sdk.model.gson.fragmented.YLBioJSON;
import li.yapp.sdk.module.GlideApp;
import li.yapp.sdk.rx.request.RequestObservable2;
import li.yapp.sdk.rx.request.StateCacheResponse;
import li.yapp.sdk.util.HashMapTree;
import li.yapp.sdk.util.YLImageUtil;
import li.yapp.sdk.view.YLCustomView;

/**
 * 全幅レイアウト画面に相当するFragment
 */
public class YLFreeLayoutFragment extends YLBaseFragment {
    private static final String TAG = YLFreeLayoutFragment.class.getSimpleName();

    private MyAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bio, container, false);
        YLCustomView.customFragmentView(this, view);
        // The adapter is created only once, so its rows, view-type table and size cache survive
        // when the view is rebuilt. A fresh adapter here would show an empty list until the next
        // response with hasUpdate.
        if (adapter == null) {
            adapter = new MyAdapter(this);
        }
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setItemPrefetchEnabled(false);
        // The adapter serves as both model provider and size provider. Up to 10 items ahead are
        // preloaded, where an item is one entry of a row, not a whole row.
        RecyclerViewPreloader<YLBioJSON.Entry> preloader = new RecyclerViewPreloader<>(this, adapter, adapter, 10);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setVerticalScrollBarEnabled(false);
        recyclerView.setHorizontalScrollBarEnabled(false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // The preloader works from scroll events, so nothing is preloaded until the list is
        // scrolled.
        recyclerView.addOnScrollListener(preloader);

        view.setFocusable(true);
        view.setFocusableInTouchMode(true);

        return view;
    }

    /**
     * Bound again on every reloadData and then handed to the base class through
     * setRequestObservable.
     */
    RequestObservable2<YLBioJSON> bioObservable = new RequestObservable2<>(YLBioJSON.class);

    @Override
    public void onResume() {
        super.onResume();
        // Data is reloaded on every resume, not only on the first one.
        reloadData();

        // Registered here and unregistered in onPause, so a reload triggered by this broadcast can
        // only happen while the fragment is resumed.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(reloadReceiver, new IntentFilter("YLFavoriteSaveDone"));
    }

    @Override
    public void onPause() {
        super.onPause();
        // 明るさをOSの設定に戻す
        YLBrightness.switchBrightness(getActivity(), YLBrightness.BRIGHTNESS_RESET);
        //ライフサイクル時のブロードキャストを送信
        Intent intent = new Intent("BROADCAST_FILTER_NAME_FRAGMENT_LIFECYCLE");
        intent.putExtra("BROADCAST_INTENT_KEY_FRAGMENT_NAME", YLFreeLayoutFragment.class.getSimpleName());
        intent.putExtra("BROADCAST_INTENT_KEY_FRAGMENT_EVENT", "BROADCAST_INTENT_VALUE_ON_PAUSE");
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
        manager.sendBroadcast(intent);

        // Balances the registration in onResume. Without it a second onResume would register the
        // same receiver again.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(reloadReceiver);

    }

    @Override
    public void reloadData() {
        // The request is bound to the tab's link. Both callbacks below return early once the
        // fragment has no activity, because the views and Toast need one.
        bioObservable.bind(tabbarLink._href
                , new Consumer<StateCacheResponse<YLBioJSON>>() {
                    @Override
                    public void accept(StateCacheResponse<YLBioJSON> stateCacheResponse) throws Exception {
                        FragmentActivity activity = getActivity();
                        if (activity == null) return;
                        // Brightness follows every response, including one with no update.
                        YLBrightness.switchBrightnessWithFeed(activity, stateCacheResponse.json.feed);

                        if (stateCacheResponse.hasUpdate) {
                            // Runs before setListItems because setListItems reads each entry's
                            // category appearance to get its width fraction.
                            stateCacheResponse.json.feed.generateEntryCategoryAppearance(activity);
                            adapter.setListItems(activity, stateCacheResponse.json.feed.entry);
                            // Rows may be regrouped completely, so the whole list is refreshed
                            // rather than single items.
                            adapter.notifyDataSetChanged();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                        FragmentActivity activity = getActivity();
                        if (activity == null) return;
                        Toast.makeText(activity, R.string.no_data_found, Toast.LENGTH_LONG).show();
                    }
        });
        setRequestObservable(bioObservable);
    }

    // notified when the size of an image view in a cell item is known
    public interface ImageViewSizeChangeListener {
        /**
         * cellItemList is the row's adapter position, finger is that row's fingerprint, and entry
         * is the image's index within the row.
         */
        public void onSizeChange(int cellItemList, String finger, int entry, int width, int height);
    }

    static final class SizeCacheManager {
        /**
         * Sizes sit two levels deep: the row position first, then the entry index, both written as
         * decimal strings.
         */
        HashMapTree<String, YLImageUtil.Size> sizeTree = new HashMapTree<>();

        /**
         * RecyclerView
         * A[0]:[50x50]-B[1]:[50x20]
         * ->{"0":["0":[50x50],"1":[50x20]]}
         */
        public YLImageUtil.Size getSize2(int cellItemPosition, int entryInCellItemPosition) {
            HashMapTree<String, YLImageUtil.Size> tree
                    = sizeTree.getNode(Integer.toString(cellItemPosition))
                    .getNode(Integer.toString(entryInCellItemPosition));

            // Returns null when the node at that path is not a leaf, for example for an image that
            // has not been measured yet.
            return tree.isLeaf() ?
                    tree.getLeaf() : null;
        }
    }


    /**
     * One list row, holding the entries that share its width.
     */
    public static final class CellItem {
        public static final String FingerPrintSpliter = "_";
        List<YLBioJSON.Entry> entries = new ArrayList<>();

        public CellItem(List<YLBioJSON.Entry> entries) {
            this.entries = entries;
        }
        private String viewTypeFingerPrint = null;

        /**
         * For entries of view types 1, 2, 1 this gives "1_2_1", and an empty row gives "". The
         * value is built once and cached, so it does not follow later changes to the entries list.
         */
        public String getViewTypeFingerPrint() {
            if (viewTypeFingerPrint == null) {
                List<String> intAsStrList = new ArrayList<>();
                for (YLBioJSON.Entry entry : entries) {
                    intAsStrList.add(Integer.toString(entry.getViewType()));
                }
                viewTypeFingerPrint = TextUtils.join(FingerPrintSpliter, intAsStrList);
            }
            return viewTypeFingerPrint;
        }

        public List<YLBioJSON.Entry> getEntries() {
            return this.entries;
        }
    }

    public static final class MyAdapter
            extends RecyclerView.Adapter<MyViewHolder>
            implements ListPreloader.PreloadModelProvider<YLBioJSON.Entry>
                    ,ListPreloader.PreloadSizeProvider<YLBioJSON.Entry>
    {
        YLBaseFragment fragment;

        List<CellItem> cellItems = new ArrayList<>();
        SizeCacheManager sizeCacheManager = new SizeCacheManager();

        public MyAdapter(YLBaseFragment fragment) {
            this.fragment = fragment;
        }

        /**
         * Packs entries into rows greedily in order. With width fractions 0.5, 0.5, 0.6, 0.4, 1.0
         * the sums run 0.5, then 1.0 (still fits), then 0.6 starts row two, 0.4 brings it to 1.0,
         * and 1.0 starts row three. The result is [0.5, 0.5], [0.6, 0.4], [1.0].
         */
        public void setListItems(Context context, List<YLBioJSON.Entry> entries) {
            // to cell item
            List<CellItem> cellItems = new ArrayList<>();
            List<YLBioJSON.Entry> currentCellItemEntries = new ArrayList<>();
            float currentCellItemWidthFractionSum = 0F;
            for (YLBioJSON.Entry entry : entries) {
                float f_ = entry.getCategoryAppearance(context).width_fraction;
                // A row closes only when the next entry would push the sum above 1, so a sum of
                // exactly 1 still fits in the row.
                if (currentCellItemWidthFractionSum + f_ > 1F) {
                    // put cell
                    cellItems.add(new CellItem(currentCellItemEntries));
                    currentCellItemEntries = new ArrayList<>();
                    currentCellItemWidthFractionSum = 0F;
                }
                // put entry
                currentCellItemEntries.add(entry);
                currentCellItemWidthFractionSum += f_;
            }
            // Flushes the last open row, which the loop itself never adds.
            if (!currentCellItemEntries.isEmpty()) {
                cellItems.add(new CellItem(currentCellItemEntries));
            }
            this.cellItems = cellItems;
            // The size cache is replaced because positions now point at different rows, and stale
            // sizes would be applied to the wrong images.
            this.sizeCacheManager = new SizeCacheManager();
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // The row is cast to a LinearLayout because MyViewHolder adds one weighted child view
            // per entry to it.
            LinearLayout view =
                    (LinearLayout) LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.cell_freelayout, parent, false);

            return getViewHolder(view, viewType);
        }

        /**
         * Maps each fingerprint seen to its list index, which serves as the view type. The list
         * only grows, so a fingerprint keeps the same view type across calls to setListItems.
         */
        List<String> viewTypeFingerPrints = new ArrayList<>();
        @Override
        public int getItemViewType(int position) {
            CellItem item = cellItems.get(position);
            return getViewType(item.getViewTypeFingerPrint());
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            holder.setEntries(fragment.getActivity(), cellItems.get(position), position, sizeCacheManager);
        }

        @Override
        public int getItemCount() {
            return cellItems.size();
        }

        /**
         * Example: "1_2" seen first gets 0 and "2" gets 1. A later "1_2" gets 0 again because it
         * is found, not added.
         */
        public int getViewType(String fingerPrint) {
            if (!viewTypeFingerPrints.contains(fingerPrint)) {
                viewTypeFingerPrints.add(fingerPrint);
            }
            return viewTypeFingerPrints.indexOf(fingerPrint);
        }

        public MyViewHolder getViewHolder(ViewGroup parentView, int viewType) {
            // RecyclerView calls getItemViewType before it creates a holder, so this index is
            // already in the list.
            String fingerPrint = viewTypeFingerPrints.get(viewType);
            MyViewHolder viewHolder = new MyViewHolder(fragment, parentView, fingerPrint);
            viewHolder.addImageViewSizeChangeListener(new ImageViewSizeChangeListener() {
                @Override
                public void onSizeChange(int cellItemPosition, String finger, int entry, int width, int height) {
                    // Reads the adapter's sizeCacheManager field at call time, so sizes measured
                    // after setListItems go into the new cache.
                    HashMapTree<String, YLImageUtil.Size> tree = sizeCacheManager
                            .sizeTree.getNode(Integer.toString(cellItemPosition));
                    tree.set(Integer.toString(entry), new YLImageUtil.Size(width, height));
                }
            });
            return viewHolder;
        }

        /**
         * 先読み処理
         */
        @Override
        public List<YLBioJSON.Entry> getPreloadItems(int position) {
            // A position past the end yields an empty list, so nothing is preloaded for it.
            return cellItems.size() > position ?
                    cellItems.get(position).entries : new ArrayList<>();
        }

        @Override
        public RequestBuilder getPreloadRequestBuilder(YLBioJSON.Entry item) {
            String url = item.getContentImageUrl();
            // Entries with no image URL return null, so there is no preload request for them.
            return url != null ?
                    GlideApp.with(fragment).load(url)
                            .override(Target.SIZE_ORIGINAL)
                    : null;
        }

        @Override
        public int[] getPreloadSize(YLBioJSON.Entry item, int adapterPosition, int perItemPosition) {
            // perItemPosition is the entry's index in the list from getPreloadItems, which matches
            // the entry index used as the cache key. A null result means no size is known yet.
            YLImageUtil.Size size = sizeCacheManager.getSize2(adapterPosition, perItemPosition);

            return size != null ? new int[]{ size.getWidth(), size.getHeight() }: null;
        }

        @Override
        public void onViewDetachedFromWindow(YLFreeLayoutFragment.MyViewHolder holder) {
            // Sub-holders are detached before the superclass call, one after another in row order.
            holder.onDetach();
            super.onViewDetachedFromWindow(holder);
        }
    }

    public static final class MyViewHolder extends RecyclerView.ViewHolder {
        YLBaseFragment fragment;
        /**
         * Holds -1 until the first setEntries call. Size callbacks that arrive before then are
         * dropped, since there is no row to store them under.
         */
        int entryPosition = -1;

        List<YLBioFragment.MyBaseViewHolder> bioViewHolders = new ArrayList<>();
        List<ImageViewSizeChangeListener> sizeChangeListeners = new ArrayList<>();

        public MyViewHolder(YLBaseFragment fragment, ViewGroup parentView, String viewTypeFingerPrint){
            super(parentView);
            this.fragment = fragment;
            // Pattern.quote makes the separator match literally, because split takes a regular
            // expression.
            String[] viewTypes = viewTypeFingerPrint.split(Pattern.quote(CellItem.FingerPrintSpliter));
            // generateViewHolder
            for(int i=0; i < viewTypes.length; i++) {
                String typeStr = viewTypes[i];

                // An empty row's fingerprint "" splits into a single empty token, which is skipped
                // here. Such a holder gets no children.
                if (typeStr.isEmpty()) continue;

                int type = Integer.parseInt(typeStr);
                switch (type) {
                    case 1:
                        // The token index equals the entry index in the row, because children are
                        // added in fingerprint order.
                        final int entryIndex = i;
                        LayoutInflater inflater = LayoutInflater.from(parentView.getContext());
                        View convertView = inflater.inflate(R.layout.cell_bio_image_only, parentView, false);
                        YLBioFragment.ImageOnlyViewHolder imageOnlyViewHolder
                                = new YLBioFragment.ImageOnlyViewHolder(convertView, fragment.getRequestCacheObservable());

                        bioViewHolders.add(imageOnlyViewHolder);

                        // Child i of the row and bioViewHolders[i] both match entry i of the row,
                        // and setEntries relies on that.
                        parentView.addView(convertView);

                        // Built only to learn the image view's measured size, which it reports
                        // through the callback.
                        SizeViewTarget sizeViewTarget = new SizeViewTarget(imageOnlyViewHolder.imageView,
                                new SizeReadyCallback() {
                                    @Override
                                    public void onSizeReady(int width, int height) {
                                        // The callback passes the holder's current row position,
                                        // so a reused holder reports under the row it was last
                                        // bound to.
                                        if (entryPosition != -1) {
                                            for (ImageViewSizeChangeListener listener : sizeChangeListeners) {
                                                listener.onSizeChange(entryPosition, viewTypeFingerPrint, entryIndex, width, height);
                                            }
                                        }
                                    }
                                });
                        break;
                    case 2:
                        convertView = LayoutInflater.from(parentView.getContext())
                                .inflate(R.layout.cell_bio_text_only, parentView, false);
                        YLBioFragment.TextOnlyViewHolder textOnlyViewHolder
                                = new YLBioFragment.TextOnlyViewHolder(convertView, fragment.getRequestCacheObservable());

                        bioViewHolders.add(textOnlyViewHolder);

                        parentView.addView(convertView);
                        break;
                    case 3:
                        convertView = LayoutInflater.from(parentView.getContext())
                                .inflate(R.layout.cell_bio_countdown, parentView, false);
                        YLBioFragment.CountdownViewHolder countdownViewHolder
                                = new YLBioFragment.CountdownViewHolder(convertView, fragment.getRequestCacheObservable());

                        bioViewHolders.add(countdownViewHolder);

                        parentView.addView(convertView);
                        break;
                    // Any view type other than 1, 2 or 3 uses the general bio layout.
                    default:
                        convertView = LayoutInflater.from(parentView.getContext())
                                .inflate(R.layout.cell_bio, parentView, false);
                        YLBioFragment.MultiTypeBioViewHolder multiTypeBioViewHolder
                                = new YLBioFragment.MultiTypeBioViewHolder(convertView, fragment.getRequestCacheObservable());

                        bioViewHolders.add(multiTypeBioViewHolder);

                        parentView.addView(convertView);
                        break;
                }
            }
        }

        public void addImageViewSizeChangeListener(ImageViewSizeChangeListener listener) {
            sizeChangeListeners.add(listener);
        }

        /**
         * Each entry gets the cached image size for its row and index, which may be null, before
         * the entry itself is set.
         */
        public void setEntries(
                Context context, CellItem cellItem
                , int cellItemPosition, SizeCacheManager sizeCacheManager) {

            List<YLBioJSON.Entry> entries = cellItem.getEntries();
            this.entryPosition = cellItemPosition;
            for(int i = 0; i < entries.size(); i++) {
                YLBioJSON.Entry entry = entries.get(i);
                // Entries past the number of sub-holders are skipped. This only happens if the
                // entries differ from the fingerprint this holder was built from.
                if (bioViewHolders.size() > i) {
                    final YLBioFragment.MyBaseViewHolder viewHolder = bioViewHolders.get(i);
                    viewHolder.setImageSize(sizeCacheManager.getSize2(cellItemPosition, i));
                    viewHolder.setEntry(entry);

                    float widthFraction = entry.getCategoryAppearance(context).width_fraction;
                    // A width of 0 with the width fraction as weight lets LinearLayout divide the
                    // row's width by weight.
                    viewHolder.itemView.setLayoutParams(
                            new LinearLayout.LayoutParams(
                                    0
                                    , LinearLayout.LayoutParams.WRAP_CONTENT
                                    , widthFraction
                            )
                    );

                    if (entry.isSearchBar()) {
                        // The listener is cleared because holders are reused, so a search bar must
                        // not keep a listener from an earlier entry.
                        viewHolder.itemView.setOnClickListener(null);
                    } else {
                        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                YLLink link = entry.getUrlYLLink();
                                // A tap does nothing when the entry has no link or its href is
                                // empty.
                                if(link != null && !link._href.isEmpty()) {
                                    YLRouter.redirectToFakeEntry(fragment, link);
                                }
                            }
                        });
                    }
                }
            }
        }

        public void onDetach() {
            // The only step is to detach each sub-holder; bioViewHolders is empty if the row had
            // no children.
            if (bioViewHolders == null) return;
            for (YLBioFragment.MyBaseViewHolder viewHolder : bioViewHolders) {
                viewHolder.onDetach();
            }
        }
    }

    /**
     * A Glide target used only to measure a view; it never receives an image.
     */
    public static final class SizeViewTarget extends ViewTarget<View, Object> {
        public SizeViewTarget(View view, SizeReadyCallback listener){
            super(view);
            // Glide calls the callback once the view has been laid out with a known size.
            this.getSize(listener);
        }

        @Override
        public void onResourceReady(Object resource, Transition<? super Object> transition) {
        }
    }

    //リロードの為
    BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Triggered by the "YLFavoriteSaveDone" broadcast, with the same fetch as onResume.
            reloadData();
        }
    };
}
