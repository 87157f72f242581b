/*
 * Shows favorite entries fetched from the tab link in a RecyclerView, in one of two modes set by a
 * Bundle argument: a two-column staggered grid, or a horizontal snapping pager with a toolbar for
 * the visible entry. Tapping a grid cell pushes a new instance of this fragment in pager mode onto
 * the back stack. It passes the fetched JSON and the image-size cache as arguments, so the pager
 * can draw at once and run a shared-element transition on the cell image. The pager reports its
 * visible page back to the grid through the target fragment. On return, the grid compares that
 * page with the visible range saved in onPause to decide whether to scroll and which image to map.
 * reloadData fetches the feed, stores entry ids in the favorites database for non-cached
 * responses, and refreshes the adapter and toolbar.
 */
package li.yapp.sdk.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.SharedElementCallback;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import li.yapp.sdk.R;
import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.database.YLFavorite;
import li.yapp.sdk.model.YLRedirectConfig;
import li.yapp.sdk.model.gson.YLCommonEntry;
import li.yapp.sdk.model.gson.YLLink;
import li.yapp.sdk.model.gson.fragmented.YLFavoriteJSON;
import li.yapp.sdk.module.GlideApp;
import li.yapp.sdk.rx.request.RequestObservable2;
import li.yapp.sdk.rx.request.StateCacheResponse;
import li.yapp.sdk.support.YLGlideSupport;
import li.yapp.sdk.util.YLAPIUtil;
import li.yapp.sdk.util.YLGsonUtil;
import li.yapp.sdk.util.YLIOSCompatibility;
import li.yapp.sdk.util.YLImageUtil;
import li.yapp.sdk.view.YLCustomView;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.base.AbstractInstant;

/**
 * In grid mode the instance outlives its view while the pager sits on the back stack, so fields
 * such as adapter, transitionPosition and firstAndLastPosition carry state from one onCreateView
 * call to the next.
 */
public class YLFavoriteFragment extends YLBaseFragment {

    private static final String logTag = YLScrollMenuFragment.class.getSimpleName();

    /**
     * YLFavoriteFragmentのBundleParams
     *
     * レイアウトマネージャーの種類を決める。
     * 必須でないので特に指定しない場合は、YLFavoriteFragmentはStaggeredGridLayoutManagerを使う。
     */
    public static final String BUNDLE_KEY_LAYOUT_MANAGER = "BUNDLE_KEY_LAYOUT_MANAGER";
    /**
     * Default mode: two vertical staggered columns; any unrecognized value also ends up with this
     * layout manager through the default branch in onCreateView.
     */
    public static final int BUNDLE_VALUE_LAYOUT_MANAGER_STAGGERED_GRID = 0;
    /**
     * Pager mode: one horizontal row with page snapping and a visible toolbar; the grid's click
     * handler sets this value for the fragment it opens.
     */
    public static final int BUNDLE_VALUE_LAYOUT_MANAGER_HORIZONTAL = 1;

    /**
     * Adapter position the pager scrolls to and whose toolbar it shows first; the grid's click
     * handler fills it with the tapped cell's position.
     */
    public static final String BUNDLE_KEY_LAYOUT_MANAGER_START_INDEX = "BUNDLE_KEY_LAYOUT_MANAGER_START_INDEX";

    /**
     * Gson JSON of the whole feed handed from grid to pager; read only on API 21 and above, where
     * it fills the adapter before the first draw and sets skipReload.
     */
    public static final String BUNDLE_KEY_TRANSITION_JSON = "BUNDLE_KEY_TRANSITION_JSON";
    /**
     * Gson JSON of sizeCache, so the pager sizes images it has not loaded yet with the dimensions
     * the grid already saw.
     */
    public static final String BUNDLE_KEY_IMAGE_SIZE_CACHE = "BUNDLE_KEY_IMAGE_SIZE_CACHE";

    private RecyclerView recyclerView;
    private MyAdapter adapter;
    private LinearLayout toolbarLayout;
    private View rootView;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Position scrolled to whenever data is applied; in pager mode onPause overwrites it with the
     * visible page, so a later reload keeps the user on that page.
     */
    private int startIndex = 0;
    /**
     * Maps an image URL to the width and height of its loaded bitmap; written from Glide callbacks
     * in the view holders, which reach it through their fragment reference, and read before a load
     * to size the image.
     */
    protected ConcurrentHashMap<String, YLImageUtil.Size> sizeCache = new ConcurrentHashMap<>();
    /**
     * Read from the arguments in onCreateView; the broadcast receiver, onPause and both
     * shared-element callbacks branch on it.
     */
    int layoutManagerType = BUNDLE_VALUE_LAYOUT_MANAGER_STAGGERED_GRID;
    /**
     * Page last reported by the pager through setTransitionPosition; -1 means no pager has
     * reported yet, which onCreateView uses to tell a first creation from a return.
     */
    private int transitionPosition = -1;
    /**
     * First and last visible grid positions saved in onPause; onCreateView checks
     * transitionPosition against this range on return.
     */
    Pair<Integer, Integer> firstAndLastPosition = new Pair<>(0, 0); // 初期値0

    // 遷移元から受け取ったJSONで表示済みの時は、最初のonResumeでreloadDataしない。
    boolean skipReload = false;

    /**
     * Builds the list and picks the layout manager from the arguments. It wires transition
     * postponement and, on API 21 and above, prefills the data and the size cache from the
     * arguments. The adapter is kept across calls, so a grid recreated after the pager still holds
     * its old items when it decides whether to scroll.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_favorite, container, false);
        YLCustomView.customFragmentView(this, rootView);

        // Reused when the view is recreated from the back stack, so the items survive and the
        // return check below can see them.
        if (adapter == null) {
            adapter = new MyAdapter(this);
        }

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        recyclerView.setVerticalScrollBarEnabled(false);
        recyclerView.setHorizontalScrollBarEnabled(false);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        toolbarLayout = (LinearLayout) rootView.findViewById(R.id.favorite_toolbar);

        // A missing Bundle is replaced by an empty one, so every lookup below falls back to its
        // default.
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }
        startIndex = args.getInt(BUNDLE_KEY_LAYOUT_MANAGER_START_INDEX, 0);
        layoutManagerType = args.getInt(BUNDLE_KEY_LAYOUT_MANAGER, BUNDLE_VALUE_LAYOUT_MANAGER_STAGGERED_GRID);
        switch (layoutManagerType) {
            case BUNDLE_VALUE_LAYOUT_MANAGER_STAGGERED_GRID:
            default:
                // Two columns; also the choice for any type value other than the two defined ones.
                layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
                recyclerView.setLayoutManager(layoutManager);
                break;
            case BUNDLE_VALUE_LAYOUT_MANAGER_HORIZONTAL:
                layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
                recyclerView.setLayoutManager(layoutManager);
                // Snapping leaves one page fully on screen, which lets
                // findFirstCompletelyVisibleItemPosition name the current page.
                new PagerSnapHelper().attachToRecyclerView(recyclerView);
                break;
        }

        if (layoutManagerType == BUNDLE_VALUE_LAYOUT_MANAGER_HORIZONTAL) {

            // On every scroll, shows the toolbar for the fully visible page and reports that page
            // to the grid that opened this pager, so the return shared element matches the page
            // the user ends on.
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    if (layoutManager != null && layoutManager instanceof LinearLayoutManager) {
                        int currentPosition = ((LinearLayoutManager) layoutManager).findFirstCompletelyVisibleItemPosition();
                        // Mid-swipe no page is fully visible; nothing is updated until snapping
                        // settles on one.
                        if (currentPosition == RecyclerView.NO_POSITION) return;

                        populateToolbar(currentPosition);

                        Fragment targetFragment = getTargetFragment();
                        if (targetFragment != null && targetFragment instanceof YLFavoriteFragment) {
                            ((YLFavoriteFragment) targetFragment).setTransitionPosition(currentPosition);
                        }
                    }
                }
            });

            // Holds the shared-element enter transition until the list has laid out its cells,
            // since the target image views exist only then.
            postponeEnterTransition();

            // One-shot: the listener removes itself on the first pre-draw and then releases the
            // transition.
            recyclerView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    recyclerView.getViewTreeObserver().removeOnPreDrawListener(this);
                    startPostponedEnterTransition();
                    return true;
                }
            });

            // The toolbar is shown only in pager mode; grid mode hides it below.
            toolbarLayout.setVisibility(View.VISIBLE);
        } else {
            // StaggeredGridLayoutManager

            // 戻り先のitemが表示範囲外の時はそこまでスクロールする。
            // 表示範囲内の時はスクロールせずにそのまま表示する。
            if (adapter.items.size() > 0 && transitionPosition >= 0) {
                // 戻ってきた

                if (transitionPosition < firstAndLastPosition.first || firstAndLastPosition.second < transitionPosition) {
                    // 元々表示されていない
                    startIndex = transitionPosition;
                    // The returning item lies outside the range saved in onPause, e.g. range 0..5
                    // and transitionPosition 12, so the grid scrolls there to bring that cell into
                    // existence; this branch does not postpone the transition.
                    recyclerView.scrollToPosition(startIndex);

                } else {
                    // 既に表示されている

                    postponeEnterTransition();

                    // The item is already on screen: the transition waits for the next pre-draw,
                    // then is released, and span assignments are reset so the staggered columns
                    // are recomputed.
                    recyclerView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            recyclerView.getViewTreeObserver().removeOnPreDrawListener(this);
                            startPostponedEnterTransition();

                            ((StaggeredGridLayoutManager) layoutManager).invalidateSpanAssignments();

                            return true;
                        }
                    });
                }

            } else {

                // First display, or no return position: same postponement and span reset as the
                // branch above.
                postponeEnterTransition();

                recyclerView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        recyclerView.getViewTreeObserver().removeOnPreDrawListener(this);
                        startPostponedEnterTransition();

                        ((StaggeredGridLayoutManager) layoutManager).invalidateSpanAssignments();

                        return true;
                    }
                });
            }

            toolbarLayout.setVisibility(View.GONE);

        }

        // Shared-element transitions are used only on API 21 and above, so handed-over data is
        // read only there; on lower versions the pager waits for reloadData in onResume.
        if (Build.VERSION.SDK_INT >= 21) {

            String transitionJson = args.getString(BUNDLE_KEY_TRANSITION_JSON, "");
            if (!transitionJson.isEmpty()) {
                // Deserializing the whole feed lets the pager show its cells before any network
                // call.
                YLFavoriteJSON json = YLGsonUtil.gson().fromJson(transitionJson, YLFavoriteJSON.class);

                adapter.setListItems(json);

                adapter.notifyDataSetChanged();

                // Half the feed margin pads the list on every side, e.g. margin 20 gives 10; each
                // cell adds its own padding from the same margin in setItem.
                int margin = json.feed.getParsedCategory(getContext()).margin;
                recyclerView.setPadding(margin / 2, margin / 2, margin / 2, margin / 2);

                recyclerView.scrollToPosition(startIndex);

                populateToolbar(startIndex);

                // The next onResume clears this flag instead of reloading, so the handed-over data
                // is not replaced at once.
                skipReload = true;
            }

            // 前の GUI からもってきた width, height
            String sizeCacheJson = args.getString(BUNDLE_KEY_IMAGE_SIZE_CACHE, "");
            if (!sizeCacheJson.isEmpty()) {
                // The TypeToken keeps the generic key and value types, so Gson builds Size values
                // instead of generic maps.
                ConcurrentHashMap<String, YLImageUtil.Size> map = YLGsonUtil.gson().fromJson(sizeCacheJson, new TypeToken<ConcurrentHashMap<String, YLImageUtil.Size>>() {}.getType());
                // 念の為の null check
                if (map != null) {
                    // Replacing the map gives the pager the sizes the grid had at the moment of
                    // the click.
                    sizeCache = map;
                }
            }
        }

        return rootView;
    }

    /**
     * save後にrecyclerView と toolBar を読み直してほしい。
     */
    private BroadcastReceiver saveDoneReceiver = new BroadcastReceiver() {

        // Reloads only in grid mode; a pager ignores the broadcast and keeps its current page and
        // data.
        @Override
        public void onReceive(final Context context, Intent intent) {
            switch (layoutManagerType) {
                case BUNDLE_VALUE_LAYOUT_MANAGER_STAGGERED_GRID:
                    // StaggeredGridLayoutManager

                    reloadData();

                    break;
                case BUNDLE_VALUE_LAYOUT_MANAGER_HORIZONTAL:
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Registers the save-done receiver while resumed, paired with the unregister in onPause. It
     * then reloads, unless onCreateView already filled the list from handed-over JSON; that skip
     * applies to one onResume only.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getContext());

        // Only broadcasts sent through LocalBroadcastManager with this exact action string reach
        // the receiver.
        IntentFilter intentFilter = new IntentFilter("YLFavoriteSaveDone");
        broadcastManager.registerReceiver(saveDoneReceiver, intentFilter);


        if(skipReload) {
            skipReload = false;
        } else {
            reloadData();
        }
    }

    /**
     * Saves scroll state before the view may be destroyed. The pager stores its page in
     * startIndex. The grid stores its visible range for the return check in onCreateView.
     */
    @Override
    public void onPause() {
        // save完了のReceiverの解除
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        broadcastManager.unregisterReceiver(saveDoneReceiver);

        if (layoutManagerType == BUNDLE_VALUE_LAYOUT_MANAGER_HORIZONTAL) {
            // Can be NO_POSITION (-1) if paused mid-swipe; populateToolbar turns a negative index
            // into 0.
            startIndex = ((LinearLayoutManager)layoutManager).findFirstCompletelyVisibleItemPosition();
        } else {
            // StaggeredGridLayoutManager

            // 戻ってきた時のスクロール判定のために表示範囲を保存
            firstAndLastPosition = getFirstAndLastPositionFromStaggeredGridLayoutManager((StaggeredGridLayoutManager) layoutManager);
        }

        super.onPause();
    }

    /**
     * Merges the per-column visible positions into one range: the smallest first position and the
     * largest last position. E.g. two columns with first {4, 3} and last {9, 10} give (3, 10). A
     * null manager leaves first at Integer.MAX_VALUE and last at -1, which the final check turns
     * into (0, 0).
     */
    public static Pair<Integer, Integer> getFirstAndLastPositionFromStaggeredGridLayoutManager(StaggeredGridLayoutManager layoutManager) {
        int firstPosition = Integer.MAX_VALUE;
        int lastPosition = -1;
        if (layoutManager != null) {
            // One slot per span; the same array is filled first with first positions and then with
            // last positions.
            int[] fisrtItemPositions = new int[layoutManager.getSpanCount()];
            if (fisrtItemPositions.length < layoutManager.getSpanCount()) {
                throw new IllegalArgumentException("Provided int[]'s size must be more than or equal to span count. Expected:" + layoutManager.getSpanCount() + ", array size:" + fisrtItemPositions.length);
            }

            int i;
            layoutManager.findFirstVisibleItemPositions(fisrtItemPositions);

            for(i = 0; i < fisrtItemPositions.length; ++i) {
                if (firstPosition > fisrtItemPositions[i]) {
                    firstPosition = fisrtItemPositions[i];
                }
            }

            // Refills the array with last positions; the first positions have already been reduced
            // into firstPosition.
            layoutManager.findLastVisibleItemPositions(fisrtItemPositions);

            for(i = 0; i < fisrtItemPositions.length; ++i) {
                if (lastPosition < fisrtItemPositions[i]) {
                    lastPosition = fisrtItemPositions[i];
                }
            }

            // RecyclerView.NO_POSITION = -1
        }

        // 該当なしの時は0
        if(firstPosition > lastPosition) {
            firstPosition = 0;
            lastPosition = 0;
        }
        return new Pair<>(firstPosition, lastPosition);
    }

    /**
     * Becoming visible recomputes the staggered span assignments; becoming hidden pops the top
     * entry off the fragment manager's back stack.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            ((StaggeredGridLayoutManager)layoutManager).invalidateSpanAssignments();

        } else {
            getFragmentManager().popBackStack();
        }
    }

    /**
     * Binds favoriteRequest to the tab link and passes it to the base class through
     * setRequestObservable. The success consumer handles cached and network responses, told apart
     * by isCache. It stores entries only from the network and redraws the list when the response
     * is cached or reports an update.
     */
    @Override
    public void reloadData() {

        // データを取得
        favoriteRequest.bind(tabbarLink._href, new Consumer<StateCacheResponse<YLFavoriteJSON>>() {
            @Override
            public void accept(StateCacheResponse<YLFavoriteJSON> response) {

                FragmentActivity activity = getActivity();
                // The response can arrive after the fragment has left its activity; in that case
                // nothing is touched.
                if (activity == null) {
                    return;
                }

                // データをデータベースに保存
                // キャッシュからの取得時は保存しない
                if (!response.isCache) {
                    // Each entry id of a network response is looked up in the favorites database
                    // and saved.
                    for (YLFavoriteJSON.Entry entry : response.json.feed.entry) {
                        YLFavorite favorite = YLFavorite.getInstance(activity, entry.id);
                        favorite.save(null);
                    }
                }

                // データ更新をViewに反映
                if (response.isCache || response.hasUpdate) {
                    // A network response without hasUpdate leaves the current list, padding and
                    // scroll position untouched.
                    adapter.setListItems(response.json);
                    adapter.notifyDataSetChanged();

                    int margin = response.json.feed.getParsedCategory(activity).margin;
                    recyclerView.setPadding(margin / 2, margin / 2, margin / 2, margin / 2);
                    // In pager mode this returns to the page saved in onPause; in grid mode
                    // startIndex stays 0 unless the return check in onCreateView set it to
                    // transitionPosition.
                    recyclerView.scrollToPosition(startIndex);

                    populateToolbar(startIndex);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable t) {
                // Failures are logged and shown as a long toast; the list keeps whatever it held
                // before.
                t.printStackTrace();

                Toast.makeText(getActivity(), R.string.no_data_found, Toast.LENGTH_LONG).show();
            }
        });

        setRequestObservable(favoriteRequest);
    }

    /**
     * Called by the pager's scroll listener on its target fragment, which is the grid that opened
     * it.
     */
    public void setTransitionPosition(int position) {
        transitionPosition = position;
    }

    /**
     * In grid mode, maps at most one shared element: the image of the cell at transitionPosition.
     * Both collections are cleared first, so no default mapping remains. If that cell is not laid
     * out, or has no image view, nothing is mapped.
     */
    SharedElementCallback staggeredSharedElementCallback = new SharedElementCallback() {

        @Override
        public void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {

            if (layoutManagerType == BUNDLE_VALUE_LAYOUT_MANAGER_STAGGERED_GRID) {
                names.clear();
                sharedElements.clear();

                if (transitionPosition >= 0 && transitionPosition < adapter.getItemCount()) {
                    String name = adapter.items.get(transitionPosition).getTransitionName();
                    // Cells are tagged item_ plus the entry id in setItem, so this finds the bound
                    // cell for that entry; the tag is set only on API 21 and above and only for
                    // cells with an image.
                    View view = recyclerView.findViewWithTag("item_"+name);
                    if (view != null) {
                        ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
                        if (imageView != null) {
                            names.add(name);
                            sharedElements.put(name, imageView);
                        }
                    }
                }
            }
        }
    };

    /**
     * Pager counterpart of the callback above: maps the image of the page that is fully visible
     * right now, read from the layout manager instead of a stored position.
     */
    SharedElementCallback linearSharedElementCallback = new SharedElementCallback() {
        @Override
        public void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {

            if (layoutManagerType == BUNDLE_VALUE_LAYOUT_MANAGER_HORIZONTAL) {

                // NO_POSITION (-1) fails the bounds check below, so nothing is mapped mid-swipe.
                int position = ((LinearLayoutManager)layoutManager).findFirstCompletelyVisibleItemPosition();

                names.clear();
                sharedElements.clear();

                if (position >= 0 && position < adapter.getItemCount()) {
                    String name = adapter.items.get(position).getTransitionName();
                    View view = recyclerView.findViewWithTag("item_"+name);
                    if (view != null) {
                        ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
                        if (imageView != null) {
                            names.add(name);
                            sharedElements.put(name, imageView);
                        }
                    }
                }
            }
        }
    };

    /**
     * Holds one MyItem per feed entry. Every view type gets the same cell layout, and each new
     * holder receives lastUpdated for its fade-in check.
     */
    public static final class MyAdapter extends RecyclerView.Adapter<MyViewHolder> {

        List<MyItem> items = new ArrayList<>();
        /**
         * Time of the last setListItems; holders created from then on fade their card in if bound
         * within 300 ms of that time in pager mode.
         */
        DateTime lastUpdated = DateTime.now();
        YLFavoriteFragment fragment;

        public MyAdapter(YLFavoriteFragment fragment) {
            this.fragment = fragment;
        }

        public final void setListItems(YLFavoriteJSON json) {
            // A fresh list replaces the old one; the caller must call notifyDataSetChanged
            // afterwards, as both callers in this class do.
            items = new ArrayList<>();
            for (YLFavoriteJSON.Entry entry : json.feed.entry) {
                items.add(new MyItem(json, entry));
            }
            lastUpdated = DateTime.now();
        }

        @Override
        public final MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            LinearLayout v = (LinearLayout) inflater.inflate(R.layout.cell_favorite_default, parent, false);

            // viewType is not used here: every holder is a Default built on cell_favorite_default,
            // and the cast to LinearLayout relies on that layout's root.
            return new MyViewHolder.Default(fragment, v, lastUpdated);
        }

        @Override
        public final int getItemViewType(int position) {
            // The entry's own type is returned; because creation ignores it, its only effect is
            // that RecyclerView keeps holders of different types in separate recycle pools.
            return items.get(position).entry.getViewType();
        }

        @Override
        public final void onBindViewHolder(MyViewHolder holder, int position) {
            holder.setItem(items.get(position));
        }

        @Override
        public final int getItemCount() {
            return items.size();
        }
    }

    /**
     * Pairs an entry with the whole feed it came from; the feed supplies the cell margin and is
     * what the grid click serializes for the pager.
     */
    public static final class MyItem {

        YLFavoriteJSON json;
        YLFavoriteJSON.Entry entry;

        MyItem(YLFavoriteJSON json, YLFavoriteJSON.Entry entry) {
            this.json = json;
            this.entry = entry;
        }

        /**
         * The entry id serves as the shared-element transition name and, with the item_ prefix, as
         * the cell tag.
         */
        public final String getTransitionName() {
            return entry.id;
        }
    }

    /**
     * Reads the layout mode from the fragment's arguments, not from the fragment's field, and in
     * pager mode centers the cell content and stretches the cell to the full height. widthRatio
     * scales the corner radii in setItem.
     */
    static abstract class MyViewHolder extends RecyclerView.ViewHolder { // 透過的中間クラス

        YLFavoriteFragment fragment;
        Context context;
        int layoutType = BUNDLE_VALUE_LAYOUT_MANAGER_STAGGERED_GRID;

        float widthRatio;

        public MyViewHolder(YLFavoriteFragment fragment, View v) {
            super(v);

            this.fragment = fragment;
            context = fragment.getContext();

            Bundle args = fragment.getArguments();
            if (args == null) {
                args = new Bundle();
            }
            layoutType = args.getInt(BUNDLE_KEY_LAYOUT_MANAGER, BUNDLE_VALUE_LAYOUT_MANAGER_STAGGERED_GRID);
            if (layoutType == BUNDLE_VALUE_LAYOUT_MANAGER_HORIZONTAL) {
                LinearLayout layout = (LinearLayout) v;
                layout.setGravity(Gravity.CENTER);

                // Relies on the view having layout params, which inflate with a parent and
                // attachToRoot false provides.
                v.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            }

            widthRatio = YLIOSCompatibility.widthRatio(context);
        }

        public abstract void setItem(MyItem item);

        /**
         * Binds one entry. It styles the card from the entry's parsed category, fills the title
         * and summary, and loads the image with Glide. It also sets the click action for the
         * current mode.
         */
        public static class Default extends MyViewHolder {
            ImageView imageView;
            LinearLayout textComponent;
            TextView textView;
            TextView detailView;

            LinearLayout textComponent2;
            TextView textView2;
            TextView detailView2;

            CardView cardView;

            /**
             * The adapter's lastUpdated at the moment this holder was created; compared with the
             * current time on every bind.
             */
            DateTime createdAt;

            // made at the first bind; it reads only this holder's views
            ViewTreeObserver.OnDrawListener cardWidthListener;

            public Default(YLFavoriteFragment fragment, View v, DateTime createdAt) {
                super(fragment, v);

                this.createdAt = createdAt;

                cardView = (CardView)v.findViewById(R.id.cardView);
                imageView = (ImageView) v.findViewById(R.id.imageView);

                textComponent = (LinearLayout) v.findViewById(R.id.textComponent);
                textView = (TextView) v.findViewById(R.id.textView);
                detailView = (TextView) v.findViewById(R.id.detailView);

                textComponent2 = (LinearLayout) v.findViewById(R.id.textComponent2);
                textView2 = (TextView) v.findViewById(R.id.textView2);
                detailView2 = (TextView) v.findViewById(R.id.detailView2);
            }

            @Override
            public void setItem(final MyItem ptr) {
                final YLFavoriteJSON.Entry item = ptr.entry;

                // All colors, sizes, paddings and the corner radius below come from this parsed
                // category.
                YLFavoriteJSON.ParsedEntryCategory parsedCategory = item.getParsedCategory(context);

                GradientDrawable drawable = new GradientDrawable();
                drawable.setStroke(parsedCategory.border_width, parsedCategory.border_color);
                // The radius is scaled by widthRatio, e.g. radius 8 and ratio 1.5 give 12; the
                // card gets the same value, so its corners match the drawable.
                drawable.setCornerRadius(parsedCategory.corner_radius * widthRatio);
                // Keeps the category's RGB and forces alpha to round(255 × 0.7) = 179, roughly 70%
                // opaque, whatever alpha the category had.
                int color = Color.argb(
                        Math.round(255f * 0.7f),
                        Color.red(parsedCategory.background_color),
                        Color.green(parsedCategory.background_color),
                        Color.blue(parsedCategory.background_color)
                );
                drawable.setColor(color);

                cardView.setRadius(parsedCategory.corner_radius * widthRatio);
                cardView.setBackground(drawable);

                // A second drawable with only the fill color, no stroke or radius, backs both text
                // blocks.
                GradientDrawable drawable2 = new GradientDrawable();
                drawable2.setColor(color);
                textComponent2.setBackground(drawable2);
                textComponent.setBackground(drawable2);

                // Built once per holder; the null check keeps rebinds from stacking another attach
                // listener on the same cell.
                if(layoutType == BUNDLE_VALUE_LAYOUT_MANAGER_HORIZONTAL && cardWidthListener == null) {
                    cardWidthListener = new ViewTreeObserver.OnDrawListener() {
                        @Override
                        public void onDraw() {
                            // On each draw the card is set to 83.7% of the cell width, e.g. a 1080
                            // px cell gives (int) 903.96 = 903 px.
                            cardView.getLayoutParams().width = (int) (itemView.getMeasuredWidth() * 0.837f);
                        }
                    };
                    // The window's observer holds the listener only while the cell is attached.
                    itemView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                        @Override
                        public void onViewAttachedToWindow(View v) {
                            v.getViewTreeObserver().addOnDrawListener(cardWidthListener);
                        }

                        @Override
                        public void onViewDetachedFromWindow(View v) {
                            v.getViewTreeObserver().removeOnDrawListener(cardWidthListener);
                        }
                    });
                }

                if(layoutType == BUNDLE_VALUE_LAYOUT_MANAGER_HORIZONTAL) {
                    // 期間以内であればfadeinアニメーションを適用する
                    AbstractInstant start = createdAt.plusMillis(300);
                    long endMill = DateTimeUtils.getInstantMillis(DateTime.now());
                    // The fade runs only if this bind happens less than 300 ms after the holder's
                    // creation time: created at t and bound at t+120 ms gives true, bound at t+400
                    // ms gives false.
                    boolean willApply = start.getMillis() > endMill;

                    if (willApply) {
                        // fade animation
                        AlphaAnimation inAnimation = new AlphaAnimation(0f, 1f);
                        inAnimation.setDuration(500);
                        inAnimation.setStartTime(0);
                        inAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                        cardView.startAnimation(inAnimation);
                    }
                }

                // Defaults before the image arrives: text shows inside the card and the alternate
                // block stays hidden; the Glide callback may swap them in pager mode.
                textComponent.setVisibility(View.VISIBLE);
                textComponent2.setVisibility(View.GONE);

                if (!item.title.isEmpty()) {

                    // The listener is added before setText below and runs on the next layout pass,
                    // by then the new title is in place.
                    if (layoutType == BUNDLE_VALUE_LAYOUT_MANAGER_HORIZONTAL) {
                        // 2行を超える時は末尾を"..."に置き換える
                        textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            public void onGlobalLayout() {
                                if (textView.getLineCount() > 2) {
                                    int end = textView.getLayout().getLineEnd(1);
                                    // A title longer than two lines is cut where line two ends,
                                    // and its last three characters are replaced by "...", e.g.
                                    // line two ending at index 58 keeps the first 55 characters;
                                    // textView2 gets the same text.
                                    CharSequence last = textView.getText().subSequence(0, end - 3) + "...";
                                    textView.setText(last);
                                    textView2.setText(last);
                                }

                                // Removed after its first run, even when no cut was needed, so it
                                // acts on one layout only.
                                textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                        });
                    }

                    textView.setVisibility(View.VISIBLE);
                    textView.setText(item.title);
                    textView.setTextColor(parsedCategory.title_color);
                    textView.setTextSize(parsedCategory.title_font_size);
                    textView.setPadding(
                            parsedCategory.padding[0],
                            parsedCategory.padding[1],
                            parsedCategory.padding[2],
                            parsedCategory.padding[3]
                    );

                    textView2.setVisibility(View.VISIBLE);
                    textView2.setText(item.title);
                    textView2.setTextColor(parsedCategory.title_color);
                    textView2.setTextSize(parsedCategory.title_font_size);
                    textView2.setPadding(
                            parsedCategory.padding[0],
                            parsedCategory.padding[1],
                            parsedCategory.padding[2],
                            parsedCategory.padding[3]
                    );

                } else {
                    textView.setVisibility(View.GONE);
                    textView2.setVisibility(View.GONE);
                }

                if (layoutType == BUNDLE_VALUE_LAYOUT_MANAGER_HORIZONTAL) {


                    // Summaries appear only in pager mode; grid cells show title and image only.
                    if (!item.summary.isEmpty()) {
                        detailView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // Same two-line cut as the title, applied to the summary and
                                // mirrored into detailView2.
                                if (detailView.getLineCount() > 2) {
                                    int end = detailView.getLayout().getLineEnd(1);
                                    CharSequence last = detailView.getText().subSequence(0, end - 3) + "...";
                                    detailView.setText(last);
                                    detailView2.setText(last);
                                }
                                detailView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                        });

                        detailView.setVisibility(View.VISIBLE);
                        detailView.setText(item.summary);
                        detailView.setTextColor(parsedCategory.detail_text_color);
                        detailView.setTextSize(parsedCategory.detail_text_font_size);
                        // The summary drops the top padding, so it sits directly under the title.
                        detailView.setPadding(
                                parsedCategory.padding[0],
                                0,
                                parsedCategory.padding[2],
                                parsedCategory.padding[3]
                        );

                        detailView2.setVisibility(View.VISIBLE);
                        detailView2.setText(item.summary);
                        detailView2.setTextColor(parsedCategory.detail_text_color);
                        detailView2.setTextSize(parsedCategory.detail_text_font_size);
                        detailView2.setPadding(
                                parsedCategory.padding[0],
                                0,
                                parsedCategory.padding[2],
                                parsedCategory.padding[3]
                        );
                    } else {
                        detailView.setVisibility(View.GONE);
                        detailView2.setVisibility(View.GONE);
                    }
                } else {
                    detailView.setVisibility(View.GONE);
                    detailView2.setVisibility(View.GONE);
                }

                if (!item.content._src.isEmpty()) {
                    imageView.setVisibility(View.VISIBLE);

                    // Size lookup order: the entry's own size first, then the cache from an
                    // earlier load; it stays null for an image never loaded and without a size of
                    // its own.
                    YLImageUtil.Size imageSize = item.getContentImageSize(context);
                    if (imageSize == null) {
                        // インメモリーキャッシュの値を持ってくる
                        if (fragment.sizeCache.containsKey(item.getContentImageUrl())) {
                            imageSize = fragment.sizeCache.get(item.getContentImageUrl());
                        }
                    }

                    // The known size, if any, goes to YLGlideSupport.setSizedAlpha together with
                    // the base options for this URL.
                    RequestOptions options = YLGlideSupport.with(fragment).setSizedAlpha(imageSize, YLGlideSupport.getOptions(context, item.getContentImageUrl()));
                    GlideApp.with(fragment)
                            .asBitmap()
                            .load(item.getContentImageUrl())
                            .fitCenter()
                            .apply(options)
                            .listener(new RequestListener<Bitmap>() {
                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                    // Returning false lets Glide pass the failure on to the target
                                    // as usual.
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                    // Records the decoded size, so later binds and a pager opened
                                    // from here use the same dimensions.
                                    fragment.sizeCache.put(item.getContentImageUrl(), new YLImageUtil.Size(resource.getWidth(), resource.getHeight()));

                                    // In pager mode the text position follows the bitmap height:
                                    // shorter than two thirds of the display keeps the text inside
                                    // the card, otherwise it moves to textComponent2. E.g. with a
                                    // 1920 px display the limit is 1280, so 1200 stays inside and
                                    // 1300 moves out.
                                    if (layoutType == BUNDLE_VALUE_LAYOUT_MANAGER_HORIZONTAL) {
                                        textComponent.setVisibility(View.GONE);
                                        textComponent2.setVisibility(View.VISIBLE);

                                        // 画像の高さが画面の2/3未満なら textComponent を表示
                                        if (resource.getHeight() < YLApplication.getDisplayHeight(context)* 0.6666667f) {
                                            textComponent.setVisibility(View.VISIBLE);
                                            textComponent2.setVisibility(View.GONE);
                                        }
                                    }

                                    // Returning false lets Glide set the bitmap into imageView
                                    // itself.
                                    return false;
                                }
                            })
                            .into(imageView);

                    if (Build.VERSION.SDK_INT >= 21) {
                        // This name and tag are what the shared-element callbacks and the grid
                        // click look up.
                        imageView.setTransitionName(ptr.getTransitionName());

                        itemView.setTag("item_"+ptr.getTransitionName());
                    }

                } else {
                    imageView.setVisibility(View.GONE);
                }

                // The cell gets the full margin on the left and half on the other sides, e.g. 20
                // gives 20, 10, 10, 10. Zero or less clears the padding, so a recycled cell
                // carries none from an earlier bind.
                int margin = ptr.json.feed.getParsedCategory(context).margin;
                if (margin > 0) {
                    itemView.setPadding(margin, margin / 2, margin / 2, margin / 2);
                } else {
                    itemView.setPadding(0, 0, 0, 0);
                }

                if (layoutType == BUNDLE_VALUE_LAYOUT_MANAGER_STAGGERED_GRID) {

                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Copies this fragment's own arguments, so the pager gets the same tab
                            // data, then overrides the mode and start index.
                            Bundle args = new Bundle(fragment.args);
                            args.putInt(BUNDLE_KEY_LAYOUT_MANAGER, BUNDLE_VALUE_LAYOUT_MANAGER_HORIZONTAL);
                            // Read at click time, so it reflects the cell's current position even
                            // if the list changed after binding.
                            args.putInt(BUNDLE_KEY_LAYOUT_MANAGER_START_INDEX, getAdapterPosition());
                            YLFavoriteFragment detail = new YLFavoriteFragment();

                            FragmentTransaction transaction = fragment.getFragmentManager().beginTransaction();
                            // Postponed enter transitions, as used in the pager's onCreateView,
                            // need a reordering-allowed transaction.
                            transaction.setReorderingAllowed(true);

                            if (Build.VERSION.SDK_INT >= 21) {
                                // Sharedelementの設定

                                TransitionInflater inflator = TransitionInflater.from(context);
                                // The platform move transition carries the image between the grid
                                // cell and the pager page in both directions.
                                Transition transition = inflator.inflateTransition(android.R.transition.move);

                                detail.setSharedElementEnterTransition(transition);

                                // The same transition animates the image back into this grid when
                                // the pager is popped.
                                fragment.setSharedElementReturnTransition(transition);

                                Gson gson = YLGsonUtil.gson();
                                // Passing the feed and the size cache lets the pager draw
                                // immediately and skip its first reload.
                                args.putString(BUNDLE_KEY_TRANSITION_JSON, gson.toJson(ptr.json));
                                args.putString(BUNDLE_KEY_IMAGE_SIZE_CACHE, gson.toJson(fragment.sizeCache));

                                // Pairs the tapped image with its transition name; the pager's
                                // holder sets the same name from the same entry id.
                                transaction.addSharedElement(imageView, imageView.getTransitionName());
                            }

                            // A made-up entry built from the tab link is stored under the entry
                            // argument key for the pager.
                            YLCommonEntry entry = YLCommonEntry.makeFakeEntry(fragment.tabbarLink);

                            args.putString("entry", YLGsonUtil.gson().toJson(entry));

                            detail.setArguments(args);
                            // Setting this grid as the target is how the pager's scroll listener
                            // reaches setTransitionPosition.
                            detail.setTargetFragment(fragment, 0);

                            transaction.replace(R.id.content_fragment, detail);
                            // The back-stack entry is what Back, or setUserVisibleHint(false),
                            // pops to return to the grid.
                            transaction.addToBackStack(null);
                            transaction.commit();

                        }
                    });

                } else if(layoutType == BUNDLE_VALUE_LAYOUT_MANAGER_HORIZONTAL) {

                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A pager tap redirects to the entry only when it has a non-null,
                            // non-empty link.
                            String href = item.getUrlLink();
                            if (href != null && !href.isEmpty()) {
                                YLRedirectConfig.Builder url = YLRedirectConfig.from(fragment);
                                url.entry(item).redirect();
                            }
                        }
                    });

                } else {

                    // Any other mode value clears a click listener a recycled cell may still
                    // carry.
                    itemView.setOnClickListener(null);

                }
            }
        }
    }

    /**
     * Rebuilds the toolbar for the entry at startIndex, one inflated cell per toolbar item. A
     * favorite action link gets a like icon that shows the stored state and flips on tap. Any
     * other item loads its own icon and, on tap, follows its first loadable link. A negative index
     * becomes 0, and an index past the end leaves the toolbar empty.
     */
    private void populateToolbar(int startIndex) {
        if (startIndex < 0) startIndex = 0;

        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        // Cleared before the bounds check, so an empty list also empties the toolbar.
        toolbarLayout.removeAllViews();

        if (adapter.items.size() <= startIndex) return;

        for (YLFavoriteJSON.Toolbar toolbar : adapter.items.get(startIndex).entry.toolbar) {
            View view = layoutInflater.inflate(R.layout.cell_favorite_toolbar, toolbarLayout, false);
            ImageView imageView = (ImageView)view.findViewById(R.id.image_view);

            // Added before the icon check, so an item without an icon still takes a blank slot
            // with no click action.
            toolbarLayout.addView(view);

            if (toolbar.content._src == null || toolbar.content._src.isEmpty()) {
                continue;
            }

            boolean isLikeView = false;
            if (toolbar.link.size() > 0) {
                for (YLLink link : toolbar.link) {
                    String href = link._href;
                    // Only the first favorite action link counts; the loop breaks after handling
                    // it.
                    if (href != null && !href.isEmpty() && href.startsWith("native:/action/favorite")) {
                        Uri url = Uri.parse(href);
                        // The favorite id is taken from the id query parameter of the action link.
                        final String id = url.getQueryParameter("id");

                        YLFavorite fav = YLFavorite.getInstance(getContext(), id);
                        updateLikeIcon(imageView, fav.has());

                        final YLFavoriteFragment favoriteFragment = this;

                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // アイコンを先に切り替えてからお気に入りのリンクへ飛ばす
                                YLFavorite fav = YLFavorite.getInstance(getContext(), id);
                                // The icon shows the toggled state at once; this method itself
                                // does not change the stored favorite, it only hands the link to
                                // the redirect.
                                updateLikeIcon(imageView, !fav.has());

                                YLRedirectConfig.Builder url = YLRedirectConfig.from(favoriteFragment);
                                url.fakeEntry(href).redirect();
                            }
                        });

                        isLikeView = true;
                        break;
                    }
                }
            }

            if (!isLikeView) {
                GlideApp.with(this).load(toolbar.content._src)
                        .centerInside()
                        .into(imageView);

                final YLFavoriteFragment fragment = this;
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only the first link whose canLoadUrl returns true is followed.
                        for (YLLink link : toolbar.link) {
                            if (link.canLoadUrl()) {
                                YLRedirectConfig.Builder url = YLRedirectConfig.from(fragment);
                                url.fakeEntry(link).redirect();
                                break;
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Chooses between the selected and the plain like icon by isLiked and resolves its path to an
     * absolute URL before loading it with Glide.
     */
    private void updateLikeIcon(ImageView imageView, boolean isLiked) {
        String url;
        if (isLiked) {
            url = YLAPIUtil.getAbsoluteUrl(getContext(), "static/2x/icon/ico_like-selected.png");
        } else {
            url = YLAPIUtil.getAbsoluteUrl(getContext(), "static/2x/icon/ico_like.png");
        }

        GlideApp.with(this).load(url)
                .centerInside()
                .into(imageView);
    }

    /**
     * One request object shared by every reloadData call; each call binds it again to the current
     * tab link.
     */
    RequestObservable2<YLFavoriteJSON> favoriteRequest = new RequestObservable2<>(YLFavoriteJSON.class);
}
