/*
 * Shows a feed as a vertical list of rows, each a horizontal run of cells whose widths come from
 * each entry's width fraction. reloadData requests the feed for the tab link and, on an update,
 * hands the entries to MyAdapter, which packs them into rows. Each row is built once, in
 * onCreateViewHolder, by MyViewHolder.setEntries, which creates one cell holder per entry by its
 * view type. Cells show an image or video, text, a live countdown, or a mixed layout with link
 * button, search box and a nested carousel from MyBaseCarouselAdapter. Videos loop muted; row
 * attach and detach resume and pause them, and a local lifecycle broadcast releases them.
 */
package li.yapp.sdk.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SnapHelper;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import li.yapp.sdk.R;
import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.config.YLRouter;
import li.yapp.sdk.event.YLFreeLayoutClickEvent;
import li.yapp.sdk.helper.YLLinearSnapHelper;
import li.yapp.sdk.model.YLBorderLayout;
import li.yapp.sdk.model.YLRedirectConfig;
import li.yapp.sdk.model.gson.YLCommonEntry;
import li.yapp.sdk.model.gson.YLEntry;
import li.yapp.sdk.model.gson.YLLink;
import li.yapp.sdk.model.gson.fragmented.YLBioJSON;
import li.yapp.sdk.module.GlideApp;
import li.yapp.sdk.rx.request.RequestCacheObservable;
import li.yapp.sdk.rx.request.RequestObservable2;
import li.yapp.sdk.rx.request.StateCacheResponse;
import li.yapp.sdk.support.YLGlideSupport;
import li.yapp.sdk.util.YLAPIUtil;
import li.yapp.sdk.util.YLIOSCompatibility;
import li.yapp.sdk.util.YLISO8601Date;
import li.yapp.sdk.util.YLImageUtil;
import li.yapp.sdk.view.YLCustomView;

import okhttp3.OkHttpClient;

import org.greenrobot.eventbus.EventBus;

public class YLBioFragment extends YLBaseFragment {
    /**
     * Kept across view re-creation: onCreateView only builds an adapter when none exists, so rows
     * already loaded survive the fragment's view being rebuilt.
     */
    private MyAdapter adapter;
    /**
     * Fetches and parses the feed into YLBioJSON; reloadData binds it to the tab's link on every
     * resume.
     */
    RequestObservable2<YLBioJSON> bioObservable = new RequestObservable2<>(YLBioJSON.class);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bio, container, false);
        YLCustomView.customFragmentView(this, view);
        if (adapter == null) {
            adapter = new MyAdapter(this);
        }
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // With prefetch off the layout manager creates row views only as they are laid out, not
        // ahead of scrolling; this matters because a row builds its cells and starts their videos
        // when it is created.
        layoutManager.setItemPrefetchEnabled(false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setVerticalScrollBarEnabled(false);
        recyclerView.setHorizontalScrollBarEnabled(false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to the fragment requests the feed again; the
        // adapter is only refilled when the response reports an update.
        reloadData();
    }

    @Override
    public void onDestroy() {
        // disposable is held by the base class; it is disposed only when set, and before the
        // superclass tears down.
        if (disposable != null) {
            disposable.dispose();
        }
        super.onDestroy();
    }

    @Override
    public void reloadData() {
        // The success consumer receives a StateCacheResponse; when hasUpdate is false the current
        // rows and views are left unchanged.
        bioObservable.bind(tabbarLink._href, new Consumer() {
            @Override
            public final void accept(Object o) {
                StateCacheResponse response = (StateCacheResponse) o;
                if (response.hasUpdate) {
                    // The callback can arrive after the fragment has left its activity; with no
                    // activity there is no context for the appearances, so the response is
                    // dropped.
                    FragmentActivity activity = YLBioFragment.this.getActivity();
                    if (activity != null) {
                        ((YLBioJSON) response.json).feed.generateEntryCategoryAppearance(activity);
                        YLBioFragment.this.adapter.setListItems(((YLBioJSON) response.json).feed.entry);
                        // Tells the list every row changed; row content itself is set in
                        // onCreateViewHolder, as onBindViewHolder does nothing.
                        YLBioFragment.this.adapter.notifyDataSetChanged();
                    }
                }
            }
        }, new Consumer() {
            // Errors are printed and a long toast reports that no data was found; rows already
            // shown stay as they were.
            @Override
            public final void accept(Object o) {
                ((Throwable) o).printStackTrace();
                FragmentActivity activity = YLBioFragment.this.getActivity();
                if (activity != null) {
                    Toast.makeText(activity, R.string.no_data_found, Toast.LENGTH_LONG).show();
                }
            }
        });
        // Registers the same observable with the base fragment once it has been bound.
        setRequestObservable(bioObservable);
    }

    /**
     * Row adapter: each list position is one row, a list of entries whose width fractions add up
     * to at most 100 percent. Rows are replaced as a whole by setListItems, and a row's cells are
     * created in onCreateViewHolder.
     */
    public static final class MyAdapter extends RecyclerView.Adapter<MyViewHolder> {
        /**
         * Outer list is rows in display order; inner lists are a row's entries left to right.
         * Starts empty, so getItemCount is 0 until setListItems runs.
         */
        List<List<YLBioJSON.Entry>> rows = new ArrayList<>();
        Context context;
        /**
         * Passed to every cell holder; it supplies the HTTP client for video and is handed to the
         * router when a cell link is opened.
         */
        RequestCacheObservable cacheObservable;

        public MyAdapter(Context context, RequestCacheObservable cacheObservable) {
            this.context = context;
            this.cacheObservable = cacheObservable;
        }

        public MyAdapter(YLBaseFragment fragment) {
            // Takes the fragment's context and cache observable; onCreateView calls it while the
            // fragment is attached, so the context is present.
            this(fragment.getContext(), fragment.getRequestCacheObservable());
        }

        // 幅の合計が100%を超えないようにエントリーを行ごとにまとめる
        public final void setListItems(List<YLBioJSON.Entry> entries) {
            // Greedy packing: each fraction is truncated to a whole percent, and an entry that
            // would push the running total past 100 starts a new row. Example with fractions 0.5,
            // 0.5, 0.6: totals 50 then 100 (not past 100), so row one holds two; 100 plus 60
            // exceeds it, so the third starts row two. Fractions of 0.333 count 33 each, so three
            // share a row at 99 and a fourth opens a new one.
            rows = new ArrayList<>();
            ArrayList<YLBioJSON.Entry> row = new ArrayList<>();
            int rowWidth = 0;
            for (YLBioJSON.Entry entry : entries) {
                int width = (int) (entry.getCategoryAppearance(context).width_fraction * 100.0);
                if (rowWidth + width > 100) {
                    rows.add(row);
                    row = new ArrayList<>();
                    rowWidth = 0;
                }
                row.add(entry);
                rowWidth += width;
            }
            // The trailing row is added only if it holds something, so an empty entry list leaves
            // rows empty.
            if (row.size() != 0) {
                rows.add(row);
            }
        }

        @Override
        public final MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LinearLayout rowLayout = new LinearLayout(context);
            rowLayout.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            rowLayout.setWeightSum(100000.0F);
            // Must run right before the MyViewHolder constructor: setEntries replaces the static
            // holders list and the constructor captures whatever list is there, which pairs this
            // row with its own cells.
            MyViewHolder.setEntries(cacheObservable, rowLayout, rows.get(viewType), viewType);
            return new MyViewHolder(rowLayout);
        }

        @Override
        public final int getItemViewType(int position) {
            // Every position is its own view type, so a row view is only ever reused for the same
            // position and its cells are built once here.
            return position;
        }

        @Override
        public final void onBindViewHolder(MyViewHolder holder, int position) {}

        @Override
        public final void onViewAttachedToWindow(MyViewHolder holder) {
            // Cells are told first (multi-type cells restart carousel auto scroll), then any child
            // holding a view with id video has its existing player resumed.
            holder.onAttach();
            if (holder.itemView instanceof ViewGroup) {
                ViewGroup itemView = (ViewGroup) holder.itemView;
                int childCount = itemView.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    // findViewById searches the child and all its descendants, so it reaches a
                    // player view nested inside a cell layout; cells without that id give null.
                    View view = itemView.getChildAt(i).findViewById(R.id.video);
                    if (view != null && view instanceof SimpleExoPlayerView) {
                        SimpleExoPlayer player = ((SimpleExoPlayerView) view).getPlayer();
                        if (player != null) {
                            // Resumes playback on the existing player without preparing the source
                            // again.
                            player.setPlayWhenReady(true);
                        }
                    }
                }
            }
        }

        @Override
        public final void onViewDetachedFromWindow(MyViewHolder holder) {
            if (holder.itemView instanceof ViewGroup) {
                ViewGroup itemView = (ViewGroup) holder.itemView;
                int childCount = itemView.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View view = itemView.getChildAt(i).findViewById(R.id.video);
                    if (view != null && view instanceof SimpleExoPlayerView) {
                        SimpleExoPlayer player = ((SimpleExoPlayerView) view).getPlayer();
                        if (player != null) {
                            player.setPlayWhenReady(false);
                        }
                    }
                }
            }
            holder.onDetach();
        }

        @Override
        public final int getItemCount() {
            return rows.size();
        }
    }

    /**
     * One row: wraps the horizontal layout and keeps the cell holders created for it, so attach
     * and detach reach every cell.
     */
    public static final class MyViewHolder extends RecyclerView.ViewHolder {
        /**
         * Static, so it is shared by every row. Each setEntries call replaces the list with the
         * new row's holders, which the row's MyViewHolder then keeps as its own.
         */
        private static List<MyBaseViewHolder> holders = new ArrayList<>();

        /**
         * Captured at construction from the static list that the preceding setEntries call just
         * filled.
         */
        private final List<MyBaseViewHolder> rowHolders;

        public MyViewHolder(ViewGroup itemView) {
            super(itemView);
            rowHolders = holders;
        }

        /**
         * Builds a row's cells into parent: clears old children, computes integer weights summing
         * to the layout's 100000, creates a holder per entry, wires its click and adds its view.
         */
        public static void setEntries(RequestCacheObservable cacheObservable, ViewGroup parent, List<YLBioJSON.Entry> entries,  int position) {
            Context context = parent.getContext();
            parent.removeAllViews();
            // A new list rather than a clear: the previous row's MyViewHolder still holds the old
            // list as its rowHolders.
            holders = new ArrayList<>();

            // 端数は最後の要素に足して合計がBASEになるようにする
            final int BASE = 100000;
            // Weights are fractions of BASE, truncated. At the last entry, a shortfall smaller
            // than the entry count goes to that entry. Example: three entries of 0.33333 give
            // 33333 each, total 99999; 1 is less than 3, so the last gets 33334 and the sum is
            // exactly 100000. A half-width row has a shortfall of 50000 and is left as is, leaving
            // empty space on the right.
            int[] orderWeight = new int[entries.size()];
            int total = 0;
            for(int i = 0; i < entries.size(); i++) {
                YLBioJSON.Entry entry = entries.get(i);
                YLBioJSON.Entry.CategoryAppearance category = entry.getCategoryAppearance(context);
                orderWeight[i] = (int) (category.width_fraction * BASE);
                total += orderWeight[i];
                // Checked inside the loop at the last index, once total includes every entry. If
                // the fractions sum past BASE the difference is negative, which is also less than
                // the count, so the last weight shrinks by it.
                if(i == (entries.size() - 1)) {
                    if( (BASE - total) < entries.size() ) {
                        orderWeight[i] = orderWeight[i] + (BASE - total);
                    }
                }
            }

            for(int i = 0; i < entries.size(); i++) {
                final YLBioJSON.Entry entry = entries.get(i);
                // createInstance picks the cell class from entry.getViewType().
                MyBaseViewHolder vh = MyBaseViewHolder.createInstance(parent, entry, cacheObservable);
                if (vh == null) {
                    continue;
                }
                // Content is bound here at creation; the row adapter never rebinds these cells.
                vh.setEntry(entry);
                // Search bar cells get no click handler, and any earlier listener is cleared;
                // every other cell routes its own link.
                if(entry.isSearchBar()){
                    vh.itemView.setOnClickListener(null);
                }else{
                    vh.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A missing or empty link posts the free-layout click event with true
                            // and stops; otherwise the event is posted with false and the router
                            // opens the link.
                            YLLink link = entry.getUrlYLLink();
                            // リンク先がない -> フリーエリアをクリックした場合
                            if(link == null || link._href.isEmpty()){
                                EventBus.getDefault().post(new YLFreeLayoutClickEvent(true));
                                return;
                            }
                            EventBus.getDefault().post(new YLFreeLayoutClickEvent(false));
                            YLRouter.redirectToFakeEntry(context, cacheObservable, link);
                        }
                    });
                }
                // Only created holders are added, so holders lines up with the child views added
                // here.
                holders.add(vh);

                // Width 0 with a weight: LinearLayout gives each cell weight / 100000 of the row
                // width, and the cell fills the row height.
                parent.addView(vh.itemView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, orderWeight[i]));
            }
        }

        /**
         * Called from MyAdapter.onViewAttachedToWindow; forwards to every cell of this row.
         */
        private void onAttach(){
            for(MyBaseViewHolder vh : rowHolders){
                vh.onAttach();
            }
        }

        /**
         * Called from MyAdapter.onViewDetachedFromWindow after the players are paused; forwards to
         * every cell.
         */
        public final void onDetach(){
            if(rowHolders!=null){
                for(MyBaseViewHolder vh : rowHolders){
                    vh.onDetach();
                }
            }
        }
    }

    /**
     * Base for every cell, in rows and in carousels: holds the cache observable whose client loads
     * video, the layout listener a carousel adapter installs, and the video setup shared by image
     * and multi-type cells.
     */
    public abstract static class MyBaseViewHolder extends RecyclerView.ViewHolder {
        RequestCacheObservable cacheObservable;
        /**
         * Set and replaced by MyBaseCarouselAdapter.onBindViewHolder, which removes the previous
         * listener from the carousel before adding a new one.
         */
        View.OnLayoutChangeListener layoutChangeListener;

        public MyBaseViewHolder(View itemView, RequestCacheObservable observable) {
            super(itemView);
            this.cacheObservable = observable;
        }

        /**
         * Maps the entry's view type to a cell: 1 image or video only, 2 text only, 3 countdown,
         * anything else the multi-type cell. Each branch inflates its own layout without attaching
         * it to parent; the caller adds the view.
         */
        public static MyBaseViewHolder createInstance(ViewGroup parent, YLBioJSON.Entry entry, RequestCacheObservable observable) {
            MyBaseViewHolder vh=null;
            switch (entry.getViewType()) {
                case 1:
                    // 画像、あるいは動画のみ
                    vh = new ImageOnlyViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                            R.layout.cell_bio_image_only, parent, false), observable);
                    break;
                case 2:
                    // テキストのみ
                    vh = new TextOnlyViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                            R.layout.cell_bio_text_only, parent, false), observable);
                    break;
                case 3:
                    // カウントダウン
                    vh = new CountdownViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                            R.layout.cell_bio_countdown, parent, false), observable);
                    break;
                default:
                    vh = new MultiTypeBioViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                            R.layout.cell_bio, parent, false), observable);
                    break;
            }
            return vh;
        }

        public void setupExoPlayerView(final Context context, final SimpleExoPlayerView playerView,
                                       YLBioJSON.Entry entry,
                                       final ExoPlayer.EventListener listener) {
            // Nothing to play without a non-empty source; the view stays as the caller left it,
            // and both callers hide it before calling.
            if( entry.video == null || entry.video._src == null || entry.video._src.isEmpty() ){
                return;
            }

            // A new player on every call; callers release the view's previous player first.
            SimpleExoPlayer player = ExoPlayerFactory.newSimpleInstance(context, new DefaultTrackSelector(), new DefaultLoadControl());
            // Video requests go through the same OkHttp client as the cache observable, sent with
            // the app's user agent.
            OkHttpClient client = this.cacheObservable.getClient();
            OkHttpDataSourceFactory dataSourceFactory = new OkHttpDataSourceFactory(client, YLAPIUtil.getUserAgent(context));
            Uri uri = Uri.parse(entry.video._src);

            MediaSource mediaSource;
            // Only the exact MIME type video/mp4 goes through the extractor source; every other
            // type string is opened as HLS.
            if( entry.video._type.equals("video/mp4") ) {
                DefaultExtractorsFactory factory = new DefaultExtractorsFactory();
                mediaSource = new ExtractorMediaSource(uri, dataSourceFactory, factory);
            }else{
                // mp4以外はHLSとして扱う
                mediaSource = new HlsMediaSource(uri, dataSourceFactory);
            }
            // The looping wrapper restarts the source after its end, so the clip repeats without
            // limit.
            LoopingMediaSource loopingSource = new LoopingMediaSource(mediaSource);

            player.prepare(loopingSource);
            // Playback starts as soon as the player is ready, at volume 0 so the loop plays muted.
            player.setPlayWhenReady(true);
            player.setVolume(0f);
            // Exoplayer.EventListener を使って Player を表示する
            player.addListener(listener == null ? new ExoPlayer.EventListener() {
                @Override
                public void onTimelineChanged() {

                }

                @Override
                public void onTracksChanged() {

                }

                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    // Default listener, used by every call shown since both pass null: the view is
                    // revealed only when the player is ready and set to play, so an empty player
                    // frame is never shown.
                    if (playWhenReady && playbackState == ExoPlayer.STATE_READY) {
                        playerView.setResizeMode(1);
                        playerView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onPlayerError() {

                }
            } : listener);
            // コントローラーは使わない
            playerView.setUseController(false);
            // Bind the player to the view.
            playerView.setPlayer(player);

            // ライフサイクルイベントを受け取るBroadcast: each player gets a receiver, so that a pause
            // broadcast reaches it; the receiver goes with the player that it releases.
            LocalBroadcastManager.getInstance(context).registerReceiver(new MyReceiver(playerView),
                    new IntentFilter(MyReceiver.BROADCAST_FILTER_NAME_FRAGMENT_LIFECYCLE));
        }

        /**
         * Called when the row or list holding this cell attaches to the window; multi-type cells
         * restart carousel auto scroll here.
         */
        public abstract void onAttach();

        /**
         * Counterpart on detach; multi-type cells stop auto scroll here.
         */
        public abstract void onDetach();

        /**
         * Binds the entry's content; called once when a row is built and on every carousel bind.
         */
        public abstract void setEntry(YLBioJSON.Entry entry);

        /**
         * Fallback size for image loads; only the image-only cell stores it.
         */
        public abstract void setImageSize(YLImageUtil.Size size);
    }

    /**
     * Cell of view type 1: an image across the cell, with optional padding, border and background
     * colour, and a looping video over it.
     */
    public static final class ImageOnlyViewHolder extends MyBaseViewHolder {
        View rootView;
        LinearLayout imageLayoutBase;
        LinearLayout paddingLayout;
        YLBorderLayout imageLayout;
        ImageView imageView;
        Context context;
        SimpleExoPlayerView videoView;
        /**
         * Fallback when the entry carries no image size; stays null unless setImageSize is called.
         */
        YLImageUtil.Size imageSize;

        public ImageOnlyViewHolder(View itemView, RequestCacheObservable observable) {
            super(itemView, observable);
            context = itemView.getContext();
            rootView = itemView;
            imageLayoutBase = (LinearLayout) rootView.findViewById(R.id.imageLayoutBase);
            paddingLayout = (LinearLayout) rootView.findViewById(R.id.paddingLayout);
            imageLayout = (YLBorderLayout) rootView.findViewById(R.id.imageLayout);
            imageView = (ImageView) rootView.findViewById(R.id.imageView);
            videoView = (SimpleExoPlayerView) rootView.findViewById(R.id.videoView);
            // 画像を左右幅いっぱいに表示する
            int adjust = YLApplication.getAdditionalPadding(context)*-1;
            // The app's additional padding, negated, stretches the image across that padding on
            // both sides.
            imageView.setPadding(adjust,0,adjust,0);
        }

        @Override
        public final void setEntry(YLBioJSON.Entry entry) {
            String contentImageUrl = entry.getContentImageUrl();

            YLBioJSON.Entry.CategoryAppearance category = entry.getCategoryAppearance(context);

            // Padding is applied only when there are exactly four values and at least one is
            // non-zero; anything else resets to zero, so a rebind clears padding left by an
            // earlier entry.
            int[] padding = category.margin;
            if(padding.length==4
                    && (padding[0] != 0
                    || padding[1] != 0
                    || padding[2] != 0
                    || padding[3] != 0
            )){
                paddingLayout.setPadding(padding[0], padding[1], padding[2], padding[3]);
            }else{
                paddingLayout.setPadding(0, 0, 0, 0);
            }

            // Same rule for the border widths: four values with one non-zero, else no border.
            int[] border = category.border_width;
            if(border.length==4
                    && (border[0] != 0
                    || border[1] != 0
                    || border[2] != 0
                    || border[3] != 0
            )){
                imageLayout.setBorder(border[0], border[1], border[2], border[3]);
            }else{
                imageLayout.setBorder(0, 0, 0, 0);
            }

            imageLayout.setBorderColor(category.border_color);
            imageView.setBackgroundColor(category.background_color);

            // A size carried by the entry wins; otherwise the stored fallback is used.
            YLImageUtil.Size size = entry.getContentImageSize(context);
            if(size == null){
                size = imageSize;
            }
            YLGlideSupport.with(context).load(imageView, contentImageUrl, size);

            // 動画を流す
            videoView.setVisibility(View.GONE);
            // Hidden first, then any earlier player is released, so a rebind never leaves the
            // previous video visible or playing; setupExoPlayerView shows the view again once the
            // new one is ready.
            SimpleExoPlayer player = videoView.getPlayer();
            if(player != null){
                player.release();
            }
            setupExoPlayerView(context,videoView, entry, null);
        }

        @Override
        public final void setImageSize(YLImageUtil.Size size) {
            imageSize = size;
        }

        @Override
        public final void onAttach() {

        }

        @Override
        public final void onDetach(){

        }

    }

    /**
     * Cell of view type 2: title, published date and summary inside a bordered, padded box.
     */
    public static final class TextOnlyViewHolder extends MyBaseViewHolder {
        View view;
        TextView titleView;
        TextView publishView;
        TextView summaryView;
        YLBorderLayout borderLayout;
        LinearLayout innerView;
        LinearLayout textComponent;
        Context context;

        public TextOnlyViewHolder(View itemView, RequestCacheObservable observable) {
            super(itemView, observable);
            context = itemView.getContext();
            view = itemView;

            // Views are looked up inside the border layout and then the inner layout; if a level
            // is missing, the views below it stay null.
            borderLayout = (YLBorderLayout) view.findViewById(R.id.borderLayout);
            if (borderLayout != null) {
                // インナーレイアウト
                innerView = (LinearLayout) borderLayout.findViewById(R.id.innerView);
                if (innerView != null) {
                    // テキストコンポーネント
                    textComponent = (LinearLayout) innerView.findViewById(R.id.textComponent);
                    // Title
                    titleView = (TextView) innerView.findViewById(R.id.title);
                    // Published
                    publishView = (TextView) innerView.findViewById(R.id.publish);
                    // Summary
                    summaryView = (TextView) innerView.findViewById(R.id.summary);
                }
            }
        }

        @Override
        public final void setEntry(YLBioJSON.Entry entry) {
            bind(entry);
        }

        @Override
        public final void setImageSize(YLImageUtil.Size size) {

        }

        @Override
        public final void onAttach(){

        }

        @Override
        public final void onDetach(){

        }

        /**
         * Applies the appearance, shows each text only when present, then hides the whole cell
         * when neither title nor summary is showing.
         */
        public final void bind(YLBioJSON.Entry entry) {

            View v = view;
            YLBioJSON.Entry.CategoryAppearance category = entry.getCategoryAppearance(context);

            // 外枠部分
            int[] margin = category.margin;
            // A non-empty array is read as four values in left, top, right, bottom order; the same
            // holds for padding and border below.
            if (margin.length > 0) {
                v.setPadding(margin[0], margin[1], margin[2], margin[3]);
            }

            // 内枠部分
            int[] padding = category.padding;
            if (padding.length > 0) {
                innerView.setPadding(padding[0], padding[1], padding[2], padding[3]);
            }

            // 枠線
            int[] border = category.border_width;
            if (border.length > 0) {
                borderLayout.setBorder(border[0], border[1], border[2], border[3]);
            }

            borderLayout.setBorderColor(category.border_color);

            // Title
            if (!entry.title.isEmpty()) {
                // The title uses the main text appearance; the date uses the accessory text styles
                // and the summary the detail text styles.
                titleView.setText(entry.title);
                titleView.setVisibility(View.VISIBLE);
                titleView.setTextColor(category.text_color);
                titleView.setTextSize(category.text_font_size);
                titleView.setGravity(category.text_gravity);
            } else {
                titleView.setVisibility(View.GONE);
            }

            // Date
            if (entry.published != null) {
                try {
                    // Parsed with the pattern yyyy-MM-dd'T'HH:mm:ssZ, whose Z takes an offset such
                    // as +0900, and shown as yyyy/MM/dd kk:mm, where kk counts hours from 1 to 24;
                    // a string that fails to parse hides the date.
                    String published = (String) DateFormat.format("yyyy/MM/dd kk:mm",
                            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(entry.published));
                    publishView.setText(published);
                    publishView.setVisibility(View.VISIBLE);
                    publishView.setTextColor(category.accessorytext_color);
                    publishView.setTextSize(category.accessorytext_font_size);
                    publishView.setGravity(category.accessoryext_gravity);
                } catch (ParseException e) {
                    publishView.setVisibility(View.GONE);
                }
            } else {
                publishView.setVisibility(View.GONE);
            }

            // Summary
            if (!entry.summary.isEmpty()) {
                summaryView.setText(entry.summary);
                summaryView.setVisibility(View.VISIBLE);
                summaryView.setTextColor(category.detailtext_color);
                summaryView.setTextSize(category.detailtext_font_size);
                summaryView.setGravity(category.detailtext_gravity);
            } else {
                summaryView.setVisibility(View.GONE);
            }

            // 高さを最大にする
            if (titleView.getVisibility() == View.VISIBLE && publishView.getVisibility() == View.GONE && summaryView.getVisibility() == View.GONE) {
                // Only a title is showing: the text column is stretched to the full cell height.
                ViewGroup.LayoutParams params = textComponent.getLayoutParams();
                LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams) params;
                lParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            }

            // Background Color
            borderLayout.setBackgroundColor(category.background_color);

            // 全く表示なしの場合
            if (titleView.getVisibility() == View.GONE &&
                    summaryView.getVisibility() == View.GONE) {
                // Neither title nor summary: the cell collapses with zero padding; a date alone
                // does not keep it visible.
                v.setPadding(0, 0, 0, 0);
                v.setVisibility(View.GONE);
                borderLayout.setVisibility(View.GONE);
            }else{
                v.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Cell of view type 3: counts down to the entry's expiration date, refreshing the remaining
     * time every half second while the view is attached.
     */
    public static final class CountdownViewHolder extends MyBaseViewHolder {
        View view;
        TextView titleView;
        TextView summaryView;
        YLBorderLayout borderLayout;
        LinearLayout innerView;
        LinearLayout textComponent;
        Context context;
        /**
         * The running half-second ticker, or null; disposed on detach and before each rebind.
         */
        Disposable tickSubscription;
        /**
         * Last entry bound, so the ticker can restart on re-attach without the adapter binding
         * again.
         */
        YLBioJSON.Entry boundEntry;

        public CountdownViewHolder(View itemView, RequestCacheObservable observable) {
            super(itemView, observable);
            view = itemView;
            context = itemView.getContext();

            // Attaching with no ticker rebinds the last entry, which recomputes the remaining time
            // and starts a new ticker; detaching stops it, so no updates run while the view is off
            // the window.
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    if (tickSubscription == null && boundEntry != null) {
                        bind(boundEntry);
                    }
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    if (tickSubscription != null) {
                        tickSubscription.dispose();
                        tickSubscription = null;
                    }
                }
            });

            borderLayout = (YLBorderLayout) view.findViewById(R.id.borderLayout);
            if (borderLayout != null) {
                // インナーレイアウト
                innerView = (LinearLayout) borderLayout.findViewById(R.id.innerView);
                if (innerView != null) {
                    // テキストコンポーネント
                    textComponent = (LinearLayout) innerView.findViewById(R.id.textComponent);
                    // Title
                    titleView = (TextView) innerView.findViewById(R.id.title);
                    // Summary
                    summaryView = (TextView) innerView.findViewById(R.id.summary);
                }
            }
        }

        @Override
        public final void setEntry(YLBioJSON.Entry entry) {
            bind(entry);
        }

        @Override
        public final void setImageSize(YLImageUtil.Size size) {

        }

        @Override
        public final void onAttach(){

        }

        @Override
        public final void onDetach(){

        }

        public final void bind(YLBioJSON.Entry entry) {

            View v = view;
            YLBioJSON.Entry.CategoryAppearance category = entry.getCategoryAppearance(context);

            // 外枠部分
            int[] margin = category.margin;
            if (margin.length > 0) {
                v.setPadding(margin[0], margin[1], margin[2], margin[3]);
            }

            // 内枠部分
            int[] padding = category.padding;
            if (padding.length > 0) {
                innerView.setPadding(padding[0], padding[1], padding[2], padding[3]);
            }

            // 枠線
            int[] border = category.border_width;
            if (border.length > 0) {
                borderLayout.setBorder(border[0], border[1], border[2], border[3]);
            }

            borderLayout.setBorderColor(category.border_color);

            // Stored before the ticker starts, for the attach listener above.
            boundEntry = entry;
            // expiration_dateまでの残り時間を計算する
            String expirationDateRawData = entry.expiration_date;
            // Remaining milliseconds from now to the expiration; stays 0 when the date is missing,
            // empty or fails to parse, and is negative once it has passed.
            Date expirationDate = null;
            Date currentDate = new Date();
            long remain = 0;
            if( expirationDateRawData != null && ! expirationDateRawData.isEmpty() ){
                YLISO8601Date iso8601Date = YLISO8601Date.parse(expirationDateRawData);
                if(iso8601Date!=null){
                    expirationDate = iso8601Date.getDate();
                    long expiration = expirationDate.getTime();
                    remain = expiration - currentDate.getTime();
                }
            }

            // Title
            if (expirationDate==null && entry.title.isEmpty()) {
                titleView.setVisibility(View.GONE);
            }else {
                // テキスト表示されるため、色等を設定する
                if (expirationDate != null) {
                    // With an expiration date the title is entry.title used as a date pattern on
                    // the expiration date itself, in the YLISO8601Date locale; a title of HH:mm,
                    // for example, shows the expiry's hour and minute. A passed expiry shows --
                    // instead.
                    if (remain > 0) {
                        // 日付フォーマット(パターンは直接entry.titleを使う)
                        String remainString = new SimpleDateFormat(entry.title, YLISO8601Date.locale).format(expirationDate);
                        titleView.setText(remainString);
                    } else {
                        titleView.setText("--");
                    }
                } else {
                    titleView.setText(entry.title);
                }
                titleView.setVisibility(View.VISIBLE);
                titleView.setTextColor(category.text_color);
                titleView.setTextSize(category.text_font_size);
                titleView.setGravity(category.text_gravity);
            }

            // Summary
            if (expirationDate==null && entry.summary.isEmpty()) {
                summaryView.setVisibility(View.GONE);
            }else {
                // テキスト表示されるため、色等を設定する
                if (expirationDate != null) {
                    if (remain > 0) {
                        // remainToString turns the remaining milliseconds into display text.
                        String remainString = YLISO8601Date.remainToString(context, remain);
                        summaryView.setVisibility(View.VISIBLE);
                        summaryView.setText(remainString);
                    } else {
                        summaryView.setText("--");
                    }

                } else {
                    summaryView.setText(entry.summary);
                }
                summaryView.setVisibility(View.VISIBLE);
                summaryView.setTextColor(category.detailtext_color);
                summaryView.setTextSize(category.detailtext_font_size);
                summaryView.setGravity(category.detailtext_gravity);
            }

            // A ticker from an earlier bind is stopped first, so a rebind never leaves two tickers
            // writing to the same views.
            if(tickSubscription!=null){
                tickSubscription.dispose();
                tickSubscription=null;
            }

            // With remain zero or less, including when no expiration date parsed since remain then
            // stays 0, both texts are hidden and the block below removes the whole cell.
            if(remain > 0){
                // 期日までタイマーを作動させる
                if(expirationDate!=null) {
                    final long expiration = expirationDate.getTime();
                    // Ticks every 500 ms on the main thread, recomputing the remaining time from
                    // the clock each time. Even ticks show it and odd ticks make the summary
                    // invisible, so it blinks once a second: tick 0 at 500 ms shows, tick 1 at
                    // 1000 ms hides. Once the time has passed, both texts are hidden.
                    tickSubscription = Flowable
                            .interval(500, TimeUnit.MILLISECONDS)
                            .observeOn(AndroidSchedulers.mainThread())  // run on UI thread
                            .subscribe(new Consumer<Long>() {
                                @Override
                                public void accept(Long tick) throws Exception {
                                    long current = new Date().getTime();
                                    long remain = expiration - current;
                                    if(remain < 0){
                                        hideTexts();
                                    }else {
                                        if (tick % 2 == 0) {
                                            String remainText = YLISO8601Date.remainToString(context, remain);
                                            summaryView.setVisibility(View.VISIBLE);
                                            summaryView.setText(remainText);
                                        } else {
                                            summaryView.setVisibility(View.INVISIBLE); // VISIBLEのときと同じスペースを確保する
                                        }
                                    }
                                }
                            });
                }
            }else{
                // remainが0以下の場合はテキストを非表示にする
                hideTexts();
            }

            // 高さを最大にする
            if (titleView.getVisibility() == View.VISIBLE && summaryView.getVisibility() == View.GONE) {
                // Only a title is showing: the text column is stretched to the full cell height.
                ViewGroup.LayoutParams params = textComponent.getLayoutParams();
                LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams) params;
                lParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            }

            // Background Color
            borderLayout.setBackgroundColor(category.background_color);

            // 全く表示なしの場合
            if (titleView.getVisibility() == View.GONE &&
                    summaryView.getVisibility() == View.GONE) {
                // With both texts hidden, as after an expired or missing date, the whole cell is
                // removed.
                v.setPadding(0, 0, 0, 0);
                v.setVisibility(View.GONE);
                borderLayout.setVisibility(View.GONE);
            }else{
                v.setVisibility(View.VISIBLE);
            }
        }

        // テキストを非表示にする
        final void hideTexts(){
            // Both texts go GONE; when called from the ticker, the cell's own visibility is not
            // changed.
            titleView.setVisibility(View.GONE);
            summaryView.setVisibility(View.GONE);
        }
    }

    /**
     * Listens on the local broadcast manager for fragment lifecycle events and releases one player
     * view's player on pause; setupExoPlayerView registers one instance per player.
     */
    public static class MyReceiver extends BroadcastReceiver {
        /**
         * Extra keys and values read from the broadcast intent; the filter name is the action the
         * receiver is registered for.
         */
        public static final String BROADCAST_INTENT_KEY_FRAGMENT_NAME = "BROADCAST_INTENT_KEY_FRAGMENT_NAME";
        public static final String BROADCAST_INTENT_KEY_FRAGMENT_EVENT = "BROADCAST_INTENT_KEY_FRAGMENT_EVENT";
        public static final String BROADCAST_INTENT_VALUE_ON_PAUSE = "BROADCAST_INTENT_VALUE_ON_PAUSE";
        public static final String BROADCAST_FILTER_NAME_FRAGMENT_LIFECYCLE = "BROADCAST_FILTER_NAME_FRAGMENT_LIFECYCLE";

        /**
         * The view whose current player is released on pause.
         */
        SimpleExoPlayerView playerView;

        public MyReceiver(SimpleExoPlayerView playerView){
            super();
            this.playerView = playerView;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String fragmentName = intent.getStringExtra(MyReceiver.BROADCAST_INTENT_KEY_FRAGMENT_NAME);
            String fragmentEvent = intent.getStringExtra(MyReceiver.BROADCAST_INTENT_KEY_FRAGMENT_EVENT);
            // Broadcasts naming any fragment other than YLFreeLayoutFragment, by simple class
            // name, are ignored and the player keeps running.
            if(!fragmentName.equals(YLFreeLayoutFragment.class.getSimpleName())) return;
            // On pause the player is released and the receiver unregisters itself, so each
            // receiver acts on at most one pause.
            if(fragmentEvent.equals(MyReceiver.BROADCAST_INTENT_VALUE_ON_PAUSE)){
                SimpleExoPlayer player = playerView.getPlayer();
                if(player != null){
                    player.release();
                }
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            }
        }
    }

    /**
     * Default cell: combines title, date, summary, an image beside or instead of the text, a
     * tinted link image button, a search box, a nested carousel and video, each shown or hidden
     * per entry.
     */
    public static final class MultiTypeBioViewHolder extends YLBioFragment.MyBaseViewHolder {
        View rootView;
        YLBorderLayout borderLayout;
        LinearLayout innerLayout;
        LinearLayout innerView;
        LinearLayout textComponent;
        TextView titleView;
        TextView publishView;
        TextView summaryView;
        FrameLayout searchComponent;
        EditText searchView;
        FrameLayout imageComponent;
        ImageView imageFractionView;
        ImageView imageButton;
        LinearLayout imageButtonContainer;
        SimpleExoPlayerView videoView;
        SimpleExoPlayerView videoView2;
        RecyclerView carouselView;
        /**
         * Rebuilt on each carousel setup; read by the posted positioning runnable and by the
         * auto-scroll ticks.
         */
        MyBaseCarouselAdapter carouselAdapter;
        ViewGroup imageContainer;
        SnapHelper snapHelper;
        /**
         * Live auto-scroll subscription; null or disposed while not scrolling.
         */
        Disposable autoScrollDisposable;
        /**
         * Source of auto-scroll ticks, each carrying the loop flag; null until a carousel enables
         * auto scroll, and set back to null when the user drags.
         */
        Observable<Boolean> autoScrollObservable;

        // 画像ボタンの幅の計算に使う
        private float density = 1.0f;

        Context context;

        public MultiTypeBioViewHolder(View itemView, RequestCacheObservable observable) {
            super(itemView, observable);
            rootView = itemView;
            context = itemView.getContext();
            // Cached for sizing the link image button from its bitmap width.
            density = YLApplication.getDensity(context);

            // 子コンポーネントを取得する
            imageContainer = (ViewGroup) rootView.findViewById(R.id.imageLayoutBase);

            // Border
            borderLayout = (YLBorderLayout) rootView.findViewById(R.id.borderLayout);

            if (borderLayout != null) {
                // インナーレイアウト
                innerLayout = (LinearLayout) borderLayout.findViewById(R.id.innerLayout);
                innerView = (LinearLayout) borderLayout.findViewById(R.id.innerView);
                if (innerView != null) {
                    // イメージボタンコンポーネント
                    imageButton = (ImageView) innerView.findViewById(R.id.imageButton);
                    imageButtonContainer = (LinearLayout) innerView.findViewById(R.id.imageButtonContainer); // 表示/非表示用のため、コンテナも取得する
                    // Image
                    imageFractionView = (ImageView) innerView.findViewById(R.id.imageFraction);
                    // テキストコンポーネント
                    textComponent = (LinearLayout) innerView.findViewById(R.id.textComponent);
                    // イメージコンポーネント
                    imageComponent = (FrameLayout) innerView.findViewById(R.id.imageComponent);
                    // Title
                    titleView = (TextView) innerView.findViewById(R.id.title);
                    // Published
                    publishView = (TextView) innerView.findViewById(R.id.publish);
                    // Summary
                    summaryView = (TextView) innerView.findViewById(R.id.summary);
                    // 検索ボックスを取得
                    searchComponent = (FrameLayout) innerView.findViewById(R.id.searchComponent);
                    // 検索エリアを取得
                    searchView = (EditText) innerView.findViewById(R.id.search);
                }
            }

            // Video
            videoView = (SimpleExoPlayerView) itemView.findViewById(R.id.video);
            videoView2 = (SimpleExoPlayerView) itemView.findViewById(R.id.video2);
            // Carousel
            carouselView = (RecyclerView) itemView.findViewById(R.id.carousel);

            // 画像を左右幅いっぱいに表示する
            int adjust = YLApplication.getAdditionalPadding(context)*-1;
            // The app's additional padding, negated, stretches the fraction image across it, as in
            // the image-only cell.
            imageFractionView.setPadding(adjust,0,adjust,0);
        }

        @Override
        public final void setEntry(YLBioJSON.Entry entry) {
            bindElse(entry);
        }

        @Override
        public final void setImageSize(YLImageUtil.Size size) {

        }

        @Override
        public final void onAttach(){
            // Starts ticking only if setupCarousel has prepared an observable; otherwise nothing
            // happens.
            startAutoScroll();
        }

        @Override
        public final void onDetach(){
            // Disposes the subscription but keeps the observable, so the next attach starts it
            // again.
            stopAutoScroll();
        }

        // 複数種類のエントリーに対応
        public final void bindElse(YLBioJSON.Entry entry) {

            // Order matters: texts are set before the image section, which may force the summary
            // visible; the all-hidden check comes after carousel and search setup; video comes
            // last.
            View v = rootView;
            YLBioJSON.Entry.CategoryAppearance category = entry.getCategoryAppearance(context);

            // 外枠部分
            int[] margin = category.margin;
            if (margin.length > 0) {
                v.setPadding(margin[0], margin[1], margin[2], margin[3]);
            }

            // 内枠部分
            int[] padding = category.padding;
            if (padding.length > 0) {
                innerView.setPadding(padding[0], padding[1], padding[2], padding[3]);
            }

            // 枠線
            int[] border = category.border_width;
            if (border.length > 0) {
                borderLayout.setBorder(border[0], border[1], border[2], border[3]);
            }

            borderLayout.setBorderColor(category.border_color);

            // Title
            if (!entry.title.isEmpty()) {
                titleView.setText(entry.title);
                titleView.setVisibility(View.VISIBLE);
                titleView.setTextColor(category.text_color);
                titleView.setTextSize(category.text_font_size);
                titleView.setGravity(category.text_gravity);
            } else {
                titleView.setVisibility(View.GONE);
            }

            // Date
            if (entry.published != null) {
                try {
                    String published = (String) DateFormat.format("yyyy/MM/dd kk:mm",
                            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(entry.published));
                    publishView.setText(published);
                    publishView.setVisibility(View.VISIBLE);
                    publishView.setTextColor(category.accessorytext_color);
                    publishView.setTextSize(category.accessorytext_font_size);
                    publishView.setGravity(category.accessoryext_gravity);
                } catch (ParseException e) {
                    publishView.setVisibility(View.GONE);
                }
            } else {
                publishView.setVisibility(View.GONE);
            }

            // Summary
            if (!entry.summary.isEmpty()) {
                summaryView.setText(entry.summary);
                summaryView.setVisibility(View.VISIBLE);
                summaryView.setTextColor(category.detailtext_color);
                summaryView.setTextSize(category.detailtext_font_size);
                summaryView.setGravity(category.detailtext_gravity);
            } else {
                summaryView.setVisibility(View.GONE);
            }

            // 高さを最大にする
            if (titleView.getVisibility() == View.VISIBLE &&
                    publishView.getVisibility() == View.GONE &&
                    summaryView.getVisibility() == View.GONE) {
                ViewGroup.LayoutParams params = textComponent.getLayoutParams();
                LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams) params;
                lParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            }

            // Primary column幅割合
            float fractionWidth = category.primary_column_width_fraction;

            // Image
            String imageUrl = entry.getContentImageUrl();

            // Reset before a branch is chosen, so a rebind does not keep the previous entry's
            // image or repeating background.
            imageFractionView.setVisibility(View.GONE);
            imageComponent.setVisibility(View.GONE);
            borderLayout.clearRepeatBackgroundImage();
            borderLayout.setBackgroundColor(category.background_color);

            // A primary column fraction strictly between 0 and 1 selects the side-by-side layout
            // and later the second video view; 0, 1 or more fall to the other branches.
            if (!imageUrl.isEmpty()) {
                if ((0.0 < fractionWidth && fractionWidth < 1.0)) {          // width_fractionのとき
                    final YLImageUtil.Size imageSize = entry.getContentImageSize(context);
                    // 画像サイズのプレースホルダを先にセットする
                    if (imageSize != null) {
                        // A transparent ALPHA_8 bitmap of the final size holds the space while
                        // Glide loads, so the cell does not change height when the image arrives.
                        Bitmap placeholderBitmap = Bitmap.createBitmap(imageSize.getWidth(), imageSize.getHeight(), Bitmap.Config.ALPHA_8);
                        imageFractionView.setImageBitmap(placeholderBitmap);
                    }

                    YLGlideSupport.with(context).load(imageFractionView, imageUrl, imageSize);

                    // image部分
                    LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams) imageComponent.getLayoutParams();
                    // Weights split the inner row: with a fraction of 0.6 the text takes 0.6 and
                    // the image 0.4.
                    lParams.weight = 1 - fractionWidth;
                    lParams.width = 0;
                    lParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                    imageComponent.setLayoutParams(lParams);
                    // text部分
                    lParams = (LinearLayout.LayoutParams) textComponent.getLayoutParams();
                    lParams.weight = fractionWidth;
                    lParams.width = 0;
                    lParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                    textComponent.setLayoutParams(lParams);
                    innerView.invalidate();

                    // summaryが空の場合は空白をセットする
                    if (entry.summary.isEmpty()) {
                        // A single space keeps the summary VISIBLE, which also keeps the
                        // all-hidden check below from removing an image cell that has no title.
                        summaryView.setText(" ");
                        summaryView.setVisibility(View.VISIBLE);
                    }

                    imageFractionView.setVisibility(View.VISIBLE);
                    imageComponent.setVisibility(View.VISIBLE);
                } else if ((!entry.hasText() && !entry.isSearchBar())) {     // 画像のみのとき

                    // Image only: no text and not a search box, so the image takes the whole width
                    // with weight 1.
                    final YLImageUtil.Size imageSize = entry.getContentImageSize(context);
                    if (imageSize != null) {
                        Bitmap placeholderBitmap = Bitmap.createBitmap(imageSize.getWidth(), imageSize.getHeight(), Bitmap.Config.ALPHA_8);
                        imageFractionView.setImageBitmap(placeholderBitmap);
                    }

                    YLGlideSupport.with(context).load(imageFractionView, imageUrl, imageSize);

                    // image部分
                    LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams) imageComponent.getLayoutParams();
                    lParams.weight = 1;
                    lParams.width = 0;
                    lParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                    imageComponent.setLayoutParams(lParams);

                    imageFractionView.setVisibility(View.VISIBLE);
                    imageComponent.setVisibility(View.VISIBLE);
                } else if (category.background_repeat != 0) {   // 背景画像として表示する
                    // Otherwise the image becomes the border layout's background, repeated when
                    // background_repeat is non-zero.
                    borderLayout.setRepeatBackgroundImage(true);
                    borderLayout.setRepeatBackgroundImage(context, imageUrl);
                } else {
                    borderLayout.setRepeatBackgroundImage(false);
                    borderLayout.setRepeatBackgroundImage(context, imageUrl);

                    // 上パディングを画面幅の比率で補正する
                    float screenDensity = YLApplication.getDensity(context);
                    // Applied only when category.padding is non-empty, which then has four values.
                    // The top padding is multiplied by widthRatio / density; with a ratio of 2.0
                    // and density 2.0, a top padding of 10 stays 10.
                    float widthRatio = YLIOSCompatibility.widthRatio(context) / screenDensity;
                    if (padding.length > 0) {
                        innerView.setPadding(padding[0], (int) (widthRatio * padding[1]), padding[2], padding[3]);
                    }
                }
            }

            // The button appears only for an image link with a non-empty href, and that href is
            // the image URL loaded into the button.
            YLLink imageLink = entry.findImageLink();
            if( imageLink != null && imageLink._href != null && ! imageLink._href.isEmpty() ){
                // リンクを所持
                // 画像を表示する
                imageButton.setVisibility(View.VISIBLE);
                imageButtonContainer.setVisibility(View.VISIBLE); // 表示/非表示用にInnerLayout自体も設定する

                String link = imageLink._href;

                // Webから画像が読み込まれるまで配置された画像をプレースホルダとして使う
                YLImageUtil.Size linkImageSize = YLImageUtil.parseImageUrlToSize(context, link);
                if (linkImageSize != null) {
                    Bitmap placeholderBitmap = Bitmap.createBitmap(linkImageSize.getWidth(), linkImageSize.getHeight(), Bitmap.Config.ALPHA_8);
                    imageButton.setImageBitmap(placeholderBitmap);
                }
                // カテゴリで指定された色で画像を塗る
                imageButton.setColorFilter(category.accessorytext_color, PorterDuff.Mode.SRC_ATOP);

                // Starts at wrap content; onResourceReady then sizes the container and lets the
                // button fill it.
                ViewGroup.LayoutParams params = imageButton.getLayoutParams();
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

                // Loaded at original size with no transform or animation, so the bitmap width read
                // below is the source image's width.
                GlideApp.with(context)
                        .asBitmap()
                        .apply(new RequestOptions().dontAnimate().dontTransform())
                        .load(link)
                        .override(Target.SIZE_ORIGINAL)
                        .listener(new RequestListener<Bitmap>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap bitmap, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                // Container width is widthRatio times the bitmap width times
                                // density: a 40 px wide bitmap at density 2.0 and ratio 1.0 gives
                                // 80. Returning false lets Glide put the bitmap into the view
                                // itself.
                                float p = YLIOSCompatibility.widthRatio(context);
                                // 画像の幅に合わせてコンテナの幅を決める
                                imageButtonContainer.getLayoutParams().width = (int) (p * (bitmap.getWidth()*density) );

                                ViewGroup.LayoutParams buttonParams = imageButton.getLayoutParams();
                                buttonParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                buttonParams.height = ViewGroup.LayoutParams.MATCH_PARENT;

                                return false;
                            }
                        })
                        .into(imageButton);
            }else{
                // リンクを所持していない
                // 画像を非表示にする
                imageButton.clearColorFilter();
                // Tint, visibility and size are all cleared, so a rebind without a link leaves no
                // trace of an earlier button.
                imageButton.setVisibility(View.GONE);
                imageButtonContainer.setVisibility(View.GONE);  // 表示/非表示用にInnerLayout自体も設定する
                ViewGroup.LayoutParams params = imageButton.getLayoutParams();
                params.width = 0;
                params.height = 0;
            }

            // カルーセルの設定
            setupCarousel(entry);

            // 検索ボックスのsetup
            if( entry.isSearchBar() ){
                // テキストコンポーネントを非表示にする
                textComponent.setVisibility(View.GONE);
                // 検索コンポーネントを表示する
                searchComponent.setVisibility(View.VISIBLE);
                // With an image, a relayout of the inner view is posted to the main thread so it
                // runs after the current pass.
                if (entry.hasImage()) {
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            innerView.requestLayout();
                        }
                    });
                }
                // Search cells keep only side padding; top and bottom are zeroed and the inner
                // layout is centered vertically.
                int[] pad = category.padding;
                if (pad.length > 0) {
                    innerView.setPadding(pad[0], 0, pad[2], 0);
                }
                FrameLayout.LayoutParams fParams = (FrameLayout.LayoutParams) innerLayout.getLayoutParams();
                fParams.gravity = Gravity.CENTER_VERTICAL;                  // アライメント
                searchView.setTextColor(category.text_color);             // 文字色
                searchView.setTextSize(category.text_font_size);          // フォントサイズ
                searchView.setGravity(category.text_gravity);             // テキストアライメント
                searchView.setHint(entry.placeholder);                    // プレースホルダ
                searchView.setHintTextColor(category.detailtext_color);
                // Restores text typed earlier; the watcher writes every change back to the entry,
                // so the text survives the cell being rebuilt from the same entry.
                searchView.setText(entry.searchText);
                searchView.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        entry.searchText = editable.toString();
                    }
                });
                searchView.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View view, int i, KeyEvent keyEvent) {
                        return false;
                    }
                });
                // GO or SEARCH on the keyboard submits the query; returning false also leaves the
                // action to the default handling.
                searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                        if( i == EditorInfo.IME_ACTION_GO || i == EditorInfo.IME_ACTION_SEARCH ){
                            redirectWithQuery(entry, searchView);
                        }
                        return false;
                    }
                });
            }else{
                // テキストコンポーネントを表示する
                textComponent.setVisibility(View.VISIBLE);
                // 検索コンポーネントを非表示する
                searchComponent.setVisibility(View.GONE);
            }

            // 全く表示なしの場合
            if (titleView.getVisibility() == View.GONE &&
                    summaryView.getVisibility() == View.GONE &&
                    imageButton.getVisibility()==View.GONE &&
                    carouselView.getVisibility()==View.GONE &&
                    searchView.getVisibility()==View.GONE
                    ) {
                // Collapsed only when title, summary, image button, carousel and search field are
                // all GONE.
                v.setPadding(0, 0, 0, 0);
                v.setVisibility(View.GONE);
                borderLayout.setVisibility(View.GONE);
            }else{
                v.setVisibility(View.VISIBLE);
            }

            // 画像コンポーネントが表示されている場合はテキストの左に余白を付ける
            final int rightMargin =
                    imageComponent.getVisibility() == View.VISIBLE ?
                            (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, context.getResources().getDisplayMetrics()) : 0;
            // Left padding of 10 dp separates the text from a visible image column; without an
            // image it is 0.
            textComponent.setPadding(rightMargin, 0, 0, 0);

            // まず隠さないと、すでに表示されているものはそのまま表示されてしまう
            videoView2.setVisibility(View.GONE);
            // Both players are released and both views hidden before one is chosen, so switching
            // an entry between layouts cannot leave the other video playing.
            SimpleExoPlayer player = videoView2.getPlayer();
            if(player != null){
                player.release();
            }
            videoView.setVisibility(View.GONE);
            SimpleExoPlayer player2 = videoView.getPlayer();
            if(player2 != null){
                player2.release();
            }

            // width_fractionの場合はvideo2に、それ以外はvideoに動画をセットする
            if (0.0 < fractionWidth && fractionWidth < 1.0) {
                // Side-by-side layouts play in video2, every other layout in video.
                setupExoPlayerView(context, videoView2, entry, null);
            } else {
                setupExoPlayerView(context, videoView, entry, null);
            }
        }

        // 入力されたテキストをクエリとして付けたリンクへ遷移する
        private void redirectWithQuery(YLCommonEntry entry, EditText editText) {
            // The first link is read without a size check. An empty type on it is set to
            // application/json on the entry itself, before the URL link is looked up.
            YLLink firstLink = entry.link.get(0);
            if (firstLink != null && firstLink._type != null && firstLink._type.isEmpty()) {
                firstLink._type = "application/json";
            }
            YLLink urlLink = entry.getUrlYLLink();
            if (urlLink != null && !urlLink._href.isEmpty()) {
                // Redirects only when the URL link has a non-empty href; the typed text is
                // appended to that href.
                YLLink queryLink = buildLinkWithQuery(urlLink, editText.getText().toString());
                YLRedirectConfig.from(context, cacheObservable).fakeEntry(queryLink).redirect();
            }
        }

        /**
         * Only for cell_type horizontal-scroll, otherwise the carousel is hidden. Sets snapping,
         * alignment, auto scroll, background, scroll listeners and the starting position, then
         * installs a fresh adapter.
         */
        private void setupCarousel(final YLBioJSON.Entry entry) {
            // Carouselの設定
            if( entry.cell_type.equals("horizontal-scroll") ){
                carouselView.setVisibility(View.VISIBLE);

                // Appearances are computed for the entry and every child before the adapter binds
                // them.
                entry.getCategoryAppearance(context);

                // カテゴリ
                for( YLBioJSON.Entry carouselEntry : entry.entry ){
                    carouselEntry.getCategoryAppearance(context);
                }

                // Carousel
                final YLBioJSON.Entry.CarouselAppearance appearance = entry.appearance;
                final boolean loop = appearance.loop == 1;
                final boolean paging = appearance.paging == 1;
                final int vertical_align= appearance.vertical_align;
                final boolean autoScroll = appearance.auto_scroll == 1;
                final int timeInterval = appearance.auto_scroll_time_interval;
                YLBioJSON.Entry.CarouselBackground background = appearance.background;

                // remove all OnScrollListener and OnFlingListener
                carouselView.clearOnScrollListeners();
                // Clearing the fling listener first matters: SnapHelper.attachToRecyclerView
                // throws if the view already has one, as it would after an earlier paging bind.
                carouselView.setOnFlingListener(null);

                if (paging) {
                    // ページングできるようにする
                    snapHelper = new YLLinearSnapHelper();
                    snapHelper.attachToRecyclerView(carouselView);
                }

                // vertical_align 1 is top, 2 bottom, anything else centered; the gravity is
                // applied to every carousel item.
                int gravity = Gravity.CENTER_VERTICAL;
                switch (vertical_align){
                    case 1: // top
                        gravity = Gravity.TOP;
                        break;
                    case 2: // bottom
                        gravity = Gravity.BOTTOM;
                        break;
                }

                // １回目はjsonの値を適用
                if (null == entry.isCarouselAutoScroll) {
                    // The entry remembers the choice: once a drag sets it false, later binds keep
                    // auto scroll off.
                    entry.isCarouselAutoScroll = autoScroll;
                }
                // auto scrollが無効、または、インターバルが0の場合、何もしない
                if (entry.isCarouselAutoScroll && timeInterval > 0) {
                    // timer でcarouselViewのスクロール位置を制御する
                    if (null == autoScrollDisposable || autoScrollDisposable.isDisposed()) {
                        // Emits every timeInterval seconds, each value replaced by the loop flag;
                        // repeat resubscribes if the stream ever completes.
                        autoScrollObservable = Observable.interval(timeInterval, TimeUnit.SECONDS).map(new Function<Long, Boolean>() {
                            @Override
                            public Boolean apply(Long value) throws Exception {
                                return loop;
                            }
                        });

                        autoScrollObservable = autoScrollObservable.repeat(Long.MAX_VALUE);
                        // Subscribes only when no live subscription exists, so a rebind does not
                        // add a second timer.
                        startAutoScroll();
                    }
                }

                // 背景を設定する
                if( background != null ){
                    // background color
                    borderLayout.setBackgroundColor(background.getColor());

                    // background image
                    if(background.image!=null) {
                        // A fresh entry lets the background image go through the same content URL
                        // resolution as entry images.
                        YLEntry _entry = new YLBioJSON.Entry();
                        _entry.content = background.image;
                        String url = _entry.getContentImageUrl();
                        if( background.repeat == 1 ){
                            borderLayout.setRepeatBackgroundImage(true);
                            borderLayout.setRepeatBackgroundImage(context, url);
                        }else{
                            borderLayout.setRepeatBackgroundImage(false);
                            borderLayout.setRepeatBackgroundImage(context, url);
                        }
                    }
                }
                carouselView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                        LinearLayoutManager manager = (LinearLayoutManager)recyclerView.getLayoutManager();

                        // ループ処理: 横スクロール中に endless scrollするためのロジック
                        if (loop) {
                            // offset is one copy of the children and middle is offset * 4, with
                            // LOOP_PAGE 7. With 3 children: 21 items, offset 3, middle 12.
                            // Reaching position 12 jumps back to 9; falling to 8 or below jumps to
                            // 12, so scrolling never reaches either end.
                            int offset = recyclerView.getAdapter().getItemCount() / MyBaseCarouselAdapter.LOOP_PAGE;
                            int middle = offset * (MyBaseCarouselAdapter.LOOP_PAGE / 2 + 1);

                            if (manager.findFirstVisibleItemPosition() >= middle) {
                                manager.scrollToPositionWithOffset(middle - offset, 0);      // 逆に戻す
                            }
                            else if (manager.findFirstVisibleItemPosition() <= middle - offset - 1) {
                                manager.scrollToPositionWithOffset(middle, 0);
                            }
                        }

                        // スクロール位置を保存する
                        int firstItemPosition = manager.findFirstVisibleItemPosition();
                        View firstItemView = recyclerView.getChildAt(0);
                        // Offset is the first child's left edge measured from the padding,
                        // negative when it is partly scrolled off.
                        int offsetPosition = (firstItemView == null) ? 0 : firstItemView.getLeft() - recyclerView.getPaddingLeft();

                        // 初期位置はセーブしない
                        if (firstItemPosition > 0 || (firstItemPosition == 0 && offsetPosition != 0)) {
                            // Position 0 with offset 0 is the start and is not saved, so a
                            // carousel never moved keeps its default starting position.
                            entry.carouselScrollPosition = firstItemPosition;
                            entry.carouselScrollOffset = offsetPosition;
                        }
                    }

                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        switch (newState) {
                            case RecyclerView.SCROLL_STATE_DRAGGING:
                                // タッチされた場合は自動スクロールを停止する
                                stopAutoScroll();
                                // Dragging turns auto scroll off for this entry and drops the
                                // observable, so later attaches do not restart it.
                                entry.isCarouselAutoScroll = false;
                                autoScrollObservable = null;
                                break;
                            default:
                                break;
                        }
                    }
                });

                // 読み込まれた時にcarouselViewのアイテムの位置を指定する
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Posted so it runs after this method finishes and the layout manager and
                        // adapter below are set. A saved position wins; otherwise the start is
                        // pageCount / 2 * size: with loop and 3 children that is 3 * 3 = 9, the
                        // first item of the middle copy; without loop it is 0.
                        int pageCount = loop ? MyBaseCarouselAdapter.LOOP_PAGE : 1;
                        LinearLayoutManager manager = (LinearLayoutManager) carouselView.getLayoutManager();

                        if (entry.carouselScrollPosition > 0 || (entry.carouselScrollPosition==0 && entry.carouselScrollOffset != 0)) {
                            // スクロール位置のデータがあるなら、それに従う
                            manager.scrollToPositionWithOffset(entry.carouselScrollPosition, entry.carouselScrollOffset);
                        } else {
                            // ないなら中央位置にする(ループありの場合はそれに即する)
                            int size = entry.entry.size();
                            manager.scrollToPositionWithOffset(pageCount / 2 * size, 0);
                        }
                        carouselAdapter.notifyDataSetChanged();
                    }
                });

                // Adapterを設定する
                carouselAdapter = new MyBaseCarouselAdapter(entry, cacheObservable, gravity, loop);
                // A new adapter and layout manager on every setup, so the items always match this
                // entry.
                LinearLayoutManager llm = new LinearLayoutManager( context, LinearLayoutManager.HORIZONTAL, false );
                carouselView.setLayoutManager( llm );
                carouselView.setVerticalScrollBarEnabled( false );
                carouselView.setHorizontalScrollBarEnabled( false );
                carouselView.setAdapter(carouselAdapter);
                carouselView.setHasFixedSize(true);
            }else{
                carouselView.setVisibility(View.GONE);
            }
        }

        /**
         * Subscribes only when nothing is running and an observable exists. Each tick scrolls
         * smoothly by the first visible item's width plus the current scrollX; a tick with no view
         * at that position does nothing.
         */
        private void startAutoScroll() {
            if ((null == autoScrollDisposable || autoScrollDisposable.isDisposed())
                    && null != autoScrollObservable) {
                autoScrollDisposable = autoScrollObservable.observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean loop) throws Exception {
                        int pos = ((LinearLayoutManager) carouselView.getLayoutManager()).findFirstVisibleItemPosition();
                        if (!loop && pos + 1 >= carouselAdapter.getItemCount()) {
                            carouselAdapter.getItemCount();
                        }

                        // 現在の位置+現在のセルのサイズだけ移動する
                        int scX = carouselView.getScrollX();
                        View view = carouselView.getLayoutManager().findViewByPosition(pos);
                        if (view == null) {
                            return;
                        }
                        carouselView.smoothScrollBy(scX + view.getWidth(), 0);
                    }
                });
            }
        }

        private void stopAutoScroll() {
            // Disposal makes isDisposed true, which lets startAutoScroll subscribe again later.
            if (null != autoScrollDisposable && !autoScrollDisposable.isDisposed()) {
                autoScrollDisposable.dispose();
            }
        }

        /**
         * Returns a copy of link with value appended to its href; the passed link is left
         * unchanged.
         */
        private static YLLink buildLinkWithQuery(YLLink link, String value){
            // リンクをコピーしてクエリを追加したものを生成
            YLLink newLink = new YLLink();
            newLink._href = link._href;
            newLink._type = link._type;
            newLink._title = link._title;
            newLink._rel = link._rel;

            // UTF-8でのURLエンコード
            try {
                // Encoded twice as UTF-8: a space becomes + and then %2B, and & becomes %26 and
                // then %2526. On an encoding error the copy keeps the plain href.
                String encoded = URLEncoder.encode(URLEncoder.encode(value, "utf-8"), "utf-8");
                newLink._href = newLink._href + encoded;
            } catch (UnsupportedEncodingException e) {
                Log.e(YLBioFragment.class.getSimpleName(), e.getMessage(), e);
            }
            return newLink;
        }
    }

    /**
     * フリースペースのカルーセル表示を扱う。
     */
    public static final class MyBaseCarouselAdapter extends RecyclerView.Adapter<MyBaseViewHolder> {
        /**
         * With loop on, the list is the children repeated LOOP_PAGE times: 3 children give 21
         * items, and the scroll listener in setupCarousel keeps the view near the middle copy.
         */
        private List<YLBioJSON.Entry> entries = new ArrayList<>();
        // set by YLBorderLayout gravity to all item's view
        private int gravity;

        /**
         * Captured in onAttachedToRecyclerView; item widths are computed from its width.
         */
        private RecyclerView recyclerView;
        private RequestCacheObservable cacheObservable;
        /**
         * An odd count gives a single middle copy, at index LOOP_PAGE / 2 = 3, which setupCarousel
         * starts at and wraps around.
         */
        public static final int LOOP_PAGE = 7; // for endless scroll

        public MyBaseCarouselAdapter(YLBioJSON.Entry mainEntry, RequestCacheObservable observable, int gravity, boolean loop) {
            if (loop) { // for endless scroll
                for (int i = 0; i < MyBaseCarouselAdapter.LOOP_PAGE; i++)
                    this.entries.addAll(mainEntry.entry);
            } else {  // for normal page
                this.entries.addAll(mainEntry.entry);
            }
            this.cacheObservable = observable;
            this.gravity = gravity;
        }

        @Override
        public final MyBaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // viewType is the position, so each item gets a holder built for its own entry's cell
            // type.
            MyBaseViewHolder vh = MyBaseViewHolder.createInstance(parent, entries.get(viewType), cacheObservable);
            return vh;
        }

        @Override
        public final int getItemViewType(int position) {
            // One view type per position, so a holder is only reused at the same position.
            return position;
        }

        @Override
        public final void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onBindViewHolder(MyBaseViewHolder holder, int position) {
            View itemView = holder.itemView;
            final YLBioJSON.Entry entry = this.entries.get(position);

            // set contents
            holder.setEntry(entry);

            // set layout size
            YLBioJSON.Entry.CategoryAppearance appearance = entry.getCategoryAppearance(itemView.getContext());
            if (null != appearance) {
                float width_fraction = appearance.width_fraction;

                // Item width is the fraction times the carousel width, which is 0 before the
                // carousel's first layout; the listener below reapplies it whenever the carousel
                // lays out again.
                itemView.getLayoutParams().width = (int) (recyclerView.getWidth() * width_fraction);

                // リストの幅が変わったらアイテムの幅も合わせる
                if (holder.layoutChangeListener != null) {
                    // The holder keeps its listener so a rebind removes the old one first;
                    // otherwise listeners would pile up on the carousel.
                    recyclerView.removeOnLayoutChangeListener(holder.layoutChangeListener);
                }
                holder.layoutChangeListener = new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        itemView.getLayoutParams().width = (int) (recyclerView.getWidth() * width_fraction);
                    }
                };
                recyclerView.addOnLayoutChangeListener(holder.layoutChangeListener);
            }

            // Image
            final LinearLayout imageLayoutBase = (LinearLayout) itemView.findViewById(R.id.imageLayoutBase);
            // Border
            final YLBorderLayout borderLayout = (YLBorderLayout) itemView.findViewById(R.id.borderLayout);

            // Gravity from vertical_align is applied only where the parent uses FrameLayout
            // params.
            if( imageLayoutBase != null ) {
                ViewGroup.LayoutParams lp = imageLayoutBase.getLayoutParams();
                if (lp instanceof FrameLayout.LayoutParams) {
                    FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) lp;
                    flp.gravity = gravity;
                }
                imageLayoutBase.setLayoutParams(lp);
            }

            if( borderLayout != null ){
                ViewGroup.LayoutParams lp = borderLayout.getLayoutParams();
                if (lp  instanceof FrameLayout.LayoutParams) {
                    FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) lp;
                    flp.gravity = gravity;
                }
                borderLayout.setLayoutParams(lp);
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position comes from this bind; the click opens that position's link and
                    // ignores a missing or empty one.
                    YLLink link = MyBaseCarouselAdapter.this.entries.get(position).getUrlYLLink();
                    if(link == null || link._href.isEmpty()){
                        return;
                    }
                    YLRouter.redirectToFakeEntry(itemView.getContext(), cacheObservable, link);
                }
            });

        }

        @Override
        public final int getItemCount() {
            return entries.size();
        }
    }
}
