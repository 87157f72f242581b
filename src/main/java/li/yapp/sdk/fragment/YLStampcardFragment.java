/*
 * Shows a stamp card loaded from the tab's link. It has a header that routes to its first
 * application/json link, a footer that opens a barcode reader, and a grid of stamp cells drawn by
 * the inner adapter. After a scanned code is sent, loadData(true) compares the fresh response with
 * previousEntries. Newly stamped entries that carry a link are queued in waitingEntries and
 * redirected to one at a time. onResume, the dialog-close event and handleWaitDialogs pop that
 * queue, and pendingReload broadcasts a reload once it empties. The redirecting and skipNextResume
 * flags stop onResume from reloading while a redirect or a scan result is being handled.
 */
package li.yapp.sdk.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import io.reactivex.functions.Consumer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import li.yapp.sdk.R;
import li.yapp.sdk.YLBarcodeReaderActivity;
import li.yapp.sdk.adapter.YLGsonFeedAdapter;
import li.yapp.sdk.config.YLRouter;
import li.yapp.sdk.event.YLCloseFreeLayoutDialogEvent;
import li.yapp.sdk.model.YLRedirectConfig;
import li.yapp.sdk.model.gson.YLAppearance;
import li.yapp.sdk.model.gson.YLContent;
import li.yapp.sdk.model.gson.YLLink;
import li.yapp.sdk.model.gson.YLMargin;
import li.yapp.sdk.model.gson.fragmented.YLStampcardJSON;
import li.yapp.sdk.rx.request.RequestObservable2;
import li.yapp.sdk.rx.request.StateCacheResponse;
import li.yapp.sdk.support.YLGlideSupport;
import li.yapp.sdk.util.YLImageUtil;
import li.yapp.sdk.util.YLNetworkUtil;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;

public class YLStampcardFragment extends YLBaseFragment {

    private static final String TAG = YLStampcardFragment.class.getSimpleName();

    LinearLayout headerContainer;
    LinearLayout footerContainer;
    private LinearLayout gridContainer;
    GridView gridView;
    /**
     * Created only once per fragment instance (see onCreateView), so it keeps its stamp count and
     * shown list when the view is rebuilt, and setEntries can compare against them.
     */
    MyAdapter stampAdapter;
    /**
     * Main-thread handler made in onCreateView; the delayed toast, the start of the redirects and
     * the reload after a stamp request are all posted through it.
     */
    Handler handler;

    /** 次回のonResumeでの再読込をスキップするフラグ */
    private boolean skipNextResume = false;

    /** 前回取得したデータを格納, 判定に利用する */
    List<YLStampcardJSON.Entry> previousEntries = new ArrayList<>();

    /** スタンプのリダイレクト待ちリスト */
    List<YLStampcardJSON.Entry> waitingEntries = new ArrayList<>();

    /** 最後のエントリがリダイレクト待ちになった時にtrue. 待ちがなくなった時にリロードを通知してfalseに戻る */
    boolean pendingReload = false;

    /** リダイレクト中フラグ. trueの時はonResumeで再読込しない. */
    private boolean redirecting = false;

    /**
     * Built once in the constructor; each loadData rebinds it to the tab link with fresh callbacks
     * and passes it to the base class.
     */
    RequestObservable2<YLStampcardJSON> stampcardObservable;

    /**
     * True while at least one stamp is still queued; the head of waitingEntries is the one being
     * redirected to, or about to be.
     */
    public boolean existsWaitDialog() {
        return waitingEntries.size() > 0;
    }

    public YLStampcardFragment() {
        stampcardObservable = new RequestObservable2<>(YLStampcardJSON.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_stampcard, container, false);
        headerContainer = (LinearLayout) view.findViewById(R.id.headerContainer);
        footerContainer = (LinearLayout) view.findViewById(R.id.footerContainer);
        gridContainer = (LinearLayout) view.findViewById(R.id.gridContainer);
        gridView = (GridView) view.findViewById(R.id.gridView);

        // Reusing the existing adapter keeps its state when the view is recreated, instead of
        // resetting it to a zero count.
        if( stampAdapter == null ){
            stampAdapter = new MyAdapter(this);
        }
        gridView.setAdapter(stampAdapter);
        handler = new Handler();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
        // onActivityResult runs before this resume and sets the flag after a scan, so this resume
        // only clears it; the stamping dialog's OK path does its own reload.
        if( skipNextResume ) skipNextResume = false;
        else if( !redirecting && !handleWaitDialogs() ) {
            loadData(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the register in onResume, so close events are only received while the
        // fragment is resumed.
        EventBus.getDefault().unregister(this);
    }

    /**
     * 先頭の待ちエントリを消化し, 次の待ちがあればリダイレクトする
     * @return true = 次の待ちへリダイレクトした or リロードを通知した, false = どちらもしていない
     */
    private boolean handleWaitDialogs() {
        // Example: with [A, B] queued, A (the stamp just handled) is removed and B is redirected
        // to, returning true; with only [A], A is removed and control falls through to the
        // pendingReload check.
        if( existsWaitDialog() ) {
            waitingEntries.remove(0);
            if( existsWaitDialog() ){
                redirectToWaitingEntry();
                return true;
            }
        }

        // もうwaitingはないので, pendingReloadが立っていたらリロードを通知する.
        if( pendingReload ) {
            pendingReload = false;
            // The reload is requested by a local broadcast rather than by calling loadData here,
            // and the update message is turned off; the receiver lies outside this class.
            Intent intent = new Intent("YLReloadFragmentNotification");
            intent.putExtra("showUpdateMessage", false);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            return true;
        }
        return false;
    }

    /**
     * ダイアログ状態変化リスナ
     * @param event FreeLayoutDialogFragmentが閉じられるときに発火する
     */
    @SuppressWarnings("unused")
    @Subscribe
    public void onEvent(YLCloseFreeLayoutDialogEvent event) {
        redirecting = false; // リダイレクトのダイアログが消えるタイミングでtrue解除
        // Only a cancelled close advances the queue here; a close by OK clears redirecting but
        // leaves waitingEntries untouched.
        if( event.isCancelled() ) {
            // OK以外で閉じられる場合
            handleWaitDialogs();
        }
    }

    /**
     * 先頭の待ちエントリへリダイレクトする
     */
    final void redirectToWaitingEntry() {
        // Called from a delayed runnable and from handleWaitDialogs, so it must tolerate the queue
        // having been emptied in the meantime.
        if (!existsWaitDialog()) return;
        YLStampcardJSON.Entry entry = waitingEntries.get(0);
        YLRedirectConfig.from(this).entry(entry).redirect();
        // Stays true until a YLCloseFreeLayoutDialogEvent arrives, so onResume skips reloading
        // during the redirect.
        redirecting = true;
    }

    @Override
    public void reloadData() {
        // Passing false means no toast, no redirect queue, and the adapter counts valid stamps
        // from the new list, so no waiting animation is set up.
        loadData(false);
    }

    /**
     * スタンプカードのデータを取得して表示を更新する
     */
    private void loadData(final boolean doesNotRedirect){

        // Both callbacks check getActivity() first, because the response or error can arrive after
        // the fragment has been detached.
        stampcardObservable.bind(tabbarLink._href, new Consumer<StateCacheResponse<YLStampcardJSON>>() {
            @Override
            public final void accept(StateCacheResponse<YLStampcardJSON> response) {
                final FragmentActivity activity = getActivity();
                if(activity == null) return;
                final YLStampcardJSON json = response.json;

                // Without a header in the feed, the container is hidden instead of keeping stale
                // content from an earlier load.
                if (json.feed.header != null) {
                    final YLAppearance appearance = json.feed.header.appearance;

                    headerContainer.setBackgroundColor(appearance.getBackgroundColorAsAndroidColor());
                    YLMargin margin = appearance.padding.withDensity(activity);
                    headerContainer.setPadding(margin.left, margin.top, margin.right, margin.bottom);
                    TextView text = (TextView) headerContainer.findViewById(R.id.headerText);
                    text.setTextColor(appearance.getTextColorAsAndroidColor());
                    text.setText(json.feed.header.title);

                    ImageView image = (ImageView) headerContainer.findViewById(R.id.headerImage);
                    YLContent content = json.feed.header.content;
                    // The header icon is tinted with the text color so that it matches the title.
                    if (content.isImage()){
                        image.setColorFilter(appearance.getTextColorAsAndroidColor(), PorterDuff.Mode.SRC_ATOP);
                        YLGlideSupport.with(activity).fitCenter(image, content._src, null);
                    }

                    headerContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Keeps only the header links whose _type is application/json and
                            // routes to the first of them; if there are none, the click does
                            // nothing.
                            Collection<YLLink> results = Collections2.filter(json.feed.header.link, new Predicate<YLLink>() {
                                @Override
                                public boolean apply(YLLink input) {
                                    return input._type.equals("application/json");
                                }
                            });

                            if( results.size() > 0 ){
                                YLLink l = results.iterator().next();
                                YLRouter.redirectToUrl(YLStampcardFragment.this, l._href);
                            }
                        }
                    });

                    headerContainer.setVisibility(View.VISIBLE);
                } else {
                    headerContainer.setVisibility(View.GONE);
                }

                if( json.feed.footer != null ){
                    final YLAppearance appearance = json.feed.footer.appearance;

                    footerContainer.setBackgroundColor(appearance.getBackgroundColorAsAndroidColor());
                    final YLMargin margin = appearance.padding.withDensity(activity);
                    footerContainer.setPadding(margin.left, margin.top, margin.right, margin.bottom);
                    TextView text = (TextView) footerContainer.findViewById(R.id.footerText);
                    text.setTextColor(appearance.getTextColorAsAndroidColor());
                    text.setText(json.feed.footer.title);

                    ImageView image = (ImageView) footerContainer.findViewById(R.id.footerImage);
                    YLContent content = json.feed.footer.content;
                    if (content.isImage()){
                        image.setColorFilter(appearance.getTextColorAsAndroidColor(), PorterDuff.Mode.SRC_ATOP);
                        YLGlideSupport.with(activity).fitCenter(image, content._src, null);
                    }

                    footerContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(activity, YLBarcodeReaderActivity.class);
                            // Request code 2 is the one onActivityResult handles for the scanned
                            // barcode.
                            YLStampcardFragment.this.startActivityForResult(intent, 2);
                        }
                    });

                    footerContainer.setVisibility(View.VISIBLE);
                } else {
                    footerContainer.setVisibility(View.GONE);
                }

                YLAppearance appearance = json.feed.appearance;
                // The feed margin is converted with the screen density and applied as grid
                // padding, not as margin.
                YLMargin margin = appearance.margin.withDensity(activity);
                gridView.setPadding(margin.left, margin.top, margin.right, margin.bottom);
                // With clipping off, cells scroll through the padding area instead of being cut at
                // its edge.
                gridView.setClipToPadding(false);
                gridView.setNumColumns(appearance.columnNumber);

                // The grid, the adapter and previousEntries change only when the response reports
                // an update; the header and footer above are applied on every response.
                if (response.hasUpdate) {
                    // Only a network (non-cached) response to the post-scan reload starts the
                    // toast and the redirect queue.
                    if (doesNotRedirect && !response.isCache) {
                        // １秒後にスタンプ追加のメッセージを表示
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Activity current = getActivity();
                                if (current == null) return;
                                Toast.makeText(current, R.string.message_stampcard_added_stamp, Toast.LENGTH_SHORT).show();
                            }
                        }, 1000);

                        // 以前のデータと新しいデータを比較し、
                        // リンク付きのスタンプの場合、
                        // リダイレクト待ちリストに追加
                        List<YLStampcardJSON.Entry> thisEntries = json.feed.entry;
                        List<YLStampcardJSON.Entry> prevEntries = previousEntries;

                        // A new list replaces any earlier queue, so stamps still waiting from a
                        // previous scan are dropped.
                        waitingEntries = new ArrayList<>();
                        final int thisSize = thisEntries.size();
                        final int prevSize = prevEntries.size();
                        for (int i = 0; i < thisSize; ++i) {
                            YLStampcardJSON.Entry thisEntry = thisEntries.get(i);
                            YLStampcardJSON.Entry prevEntry = null;

                            if (i < prevSize) prevEntry = prevEntries.get(i);

                            String thisType = thisEntry.image.stamp._type;
                            String thisSrc = thisEntry.image.stamp._src;
                            // A slot counts as newly stamped when it has no previous counterpart
                            // but now holds an image stamp with a non-empty src, or when both its
                            // stamp type and its src differ from the previous slot's. Example:
                            // with 3 previous and 4 current entries, indices 0–2 are compared with
                            // the old ones and index 3 uses the first rule.
                            if( prevEntry == null && thisType.startsWith("image/") && !thisSrc.isEmpty() ||
                                    prevEntry != null && !thisType.equals(prevEntry.image.stamp._type) && !thisSrc.equals(prevEntry.image.stamp._src) ) {

                                String urlLink = thisEntry.getUrlLink();
                                boolean hasLink = urlLink != null && !urlLink.isEmpty();
                                if( hasLink ){
                                    waitingEntries.add(thisEntry);
                                    // Only the last card slot sets pendingReload, so the reload is
                                    // broadcast once that slot's queue is finished.
                                    if( i == thisSize-1 ) pendingReload = true;
                                }
                            }
                        }

                        if( existsWaitDialog() ) {
                            // １.5秒後にリダイレクトを開始
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    redirectToWaitingEntry();
                                }
                            }, 1500);
                        }
                    }
                    // Must run before previousEntries is replaced, because the adapter may still
                    // count stamps from the list it is currently showing.
                    stampAdapter.setEntries(json.feed.entry, doesNotRedirect);
                    stampAdapter.notifyDataSetChanged();
                    // Saved only on updates; it is the baseline for the next comparison of new
                    // stamps.
                    previousEntries = response.json.feed.entry;
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public final void accept(Throwable throwable) {
                throwable.printStackTrace();
                Activity current = getActivity();
                if (current == null) return;
                Toast.makeText(current, R.string.no_data_found, Toast.LENGTH_LONG).show();
            }
        });
        // Hands the rebound observable to the base class on every load.
        setRequestObservable(stampcardObservable);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            // Result of the barcode reader started by the footer click.
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    Bundle bundle = intent.getExtras();
                    // A result without the barcode extra does nothing and leaves skipNextResume
                    // unset, so the normal resume reload still runs.
                    if (!bundle.containsKey("INTENT_RESULT_BARCODE")) break;
                    final String barcode = bundle.getString("INTENT_RESULT_BARCODE");

                    // Set for any barcode, even one that is not a URL, so the next resume never
                    // reloads after a scan.
                    skipNextResume = true;

                    // A non-URL barcode shows no dialog and sends nothing.
                    if (URLUtil.isValidUrl(barcode)) {
                        final Activity activity = getActivity();
                        AlertDialog dialog = new AlertDialog.Builder(activity)
                                .setTitle(R.string.dialog_stampcard_stamped_title)
                                .setMessage(R.string.dialog_stampcard_stamped_message)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The scanned URL is requested with the no-cache client;
                                        // the stamp takes effect through that request, and its
                                        // body is never read.
                                        OkHttpClient client = YLNetworkUtil.noCacheClient(activity);
                                        Request request = YLNetworkUtil.requestOnlyBuilder(barcode).build();

                                        client.newCall(request)
                                                .enqueue(new Callback() {
                                            @Override
                                            public final void onFailure(Call call, IOException e) {
                                                // Called on OkHttp's thread; the toast needs the main one.
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(activity, R.string.error_stamped, Toast.LENGTH_LONG).show();
                                                    }
                                                });
                                            }

                                            @Override
                                            public final void onResponse(Call call, Response response) {
                                                // The response is closed because only its arrival
                                                // matters; the stamp card is reloaded 1 second later
                                                // in the stamp-added mode.
                                                response.close();
                                                handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        loadData(true);
                                                    }
                                                }, 1000);
                                            }
                                        });
                                    }
                                })
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setCancelable(true)
                                .create();
                        dialog.show();
                    }
                }
                break;
        }
    }

    /**
     * Binds stamp card entries to grid cells, and for each cell decides whether to play the
     * waiting animation from the count of stamps shown before and how recently setEntries ran.
     */
    private static class MyAdapter extends YLGsonFeedAdapter<YLStampcardJSON.Entry> {

        /**
         * Cells at positions below this count count as already stamped and show their stamp at
         * once.
         */
        private int validStampCount = 0;
        private DateTime lastUpdated;
        boolean waitingAnimationDone = false; // 一度waitingのアニメを完了したらtrue
        private YLBaseFragment fragment;

        public MyAdapter(YLBaseFragment fragment){
            super(fragment.getActivity());
            this.fragment = fragment;
        }

        public final void setEntries(List<YLStampcardJSON.Entry> entries, boolean doesNotRedirect) {
            // After a stamp request the count comes from the list the adapter still holds, so
            // cells past the old count can animate. Example: if 3 image stamps were shown,
            // positions 3 and up with an image stamp animate. Otherwise the count comes from the
            // new list itself.
            if(doesNotRedirect) validStampCount = countValidStamps(listItems);
            else validStampCount = countValidStamps(entries);

            // Reset so that the new data can play its animation even if an earlier one had
            // finished.
            waitingAnimationDone = false;
            // Starts the 2-second window during which newly stamped cells may animate.
            lastUpdated = DateTime.now();
            setListItems(entries);
        }

        private int countValidStamps(List<YLStampcardJSON.Entry> entries) {
            return Collections2.filter(entries, new Predicate<YLStampcardJSON.Entry>() {
                @Override
                public boolean apply(YLStampcardJSON.Entry entry) {
                    // A stamp is valid when its type is an image type and its src is not empty,
                    // the same test loadData uses for a new slot.
                    return entry.image.stamp._type.startsWith("image/") && !entry.image.stamp._src.isEmpty();
                }
            }).size();
        }

        /**
         * Restores full opacity and stops any animation; recycled cell views must be reset like
         * this, or a half-faded stamp would carry over to another position.
         */
        static void resetStampView(ImageView stamp) {
            YLImageUtil.setImageAlpha(stamp, 255);
            stamp.clearAnimation();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            // Recycled cells are reused as they are, so every branch below sets or clears its
            // image and listener.
            if (view == null) view = inflater.inflate(R.layout.grid_stampcard, parent, false);

            ImageView background = (ImageView) view.findViewById(R.id.backgroundImage);
            final ImageView stamp = (ImageView) view.findViewById(R.id.stampImage);
            ImageView badge = (ImageView) view.findViewById(R.id.badgeImage);
            final YLStampcardJSON.Entry entry = getItem(position);

            // background
            if (entry.image.background._type.startsWith("image/")) {
                YLImageUtil.Size bgSize =
                        new YLImageUtil.Size(entry.image.background.size.width, entry.image.background.size.height);
                YLGlideSupport.with(activity).fitCenter(background, entry.image.background._src, bgSize);
            } else {
                // Cleared so that a recycled cell does not keep another entry's background.
                background.setImageDrawable(null);
            }

            // stamp
            if (entry.image.stamp._type.startsWith("image/")) {
                YLImageUtil.Size stampSize =
                        new YLImageUtil.Size(entry.image.stamp.size.width, entry.image.stamp.size.height);
                YLGlideSupport.with(activity).fitCenter(stamp, entry.image.stamp._src, stampSize);

                // position >= validStampCount  アニメーション対象
                // position <  validStampCount  スタンプ済, 何もしない
                // 2秒以上前にデータを取得した場合, スタンプ済, 2秒以内のupdateならじらしてから表示

                boolean animationCondition1 = position >= validStampCount;
                // Becomes true once any cell's animation has finished, or when 2000 ms have passed
                // since setEntries. Example: with setEntries at t=0, a cell bound at t=1500 can
                // animate, but one bound at t=2000 or later cannot, because the check is now ≥
                // lastUpdated + 2000.
                boolean animationCondition2 = waitingAnimationDone ||
                                                !lastUpdated.plusMillis(2000).isAfter(DateTimeUtils.getInstantMillis(DateTime.now()));
                // A cell animates only when it is past the old stamp count and neither the time
                // limit nor a finished animation applies.
                if( !animationCondition1 || animationCondition2 ){
                    // animation inactive, 何もしない
                    resetStampView(stamp);
                } else {
                    // animation active, じらす
                    YLImageUtil.setImageAlpha(stamp, 128);
                    Animation a = AnimationUtils.loadAnimation(activity, R.anim.stamp_stamped_waiting);

                    a.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The flag is shared by all cells, so once one animation ends, later
                            // binds of any cell show their stamps right away.
                            waitingAnimationDone = true;
                            resetStampView(stamp);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });

                    stamp.setAnimation(a);
                }
            } else {
                stamp.setImageDrawable(null);
            }

            // link
            String link = entry.getUrlLink();
            boolean hasLink = (link != null && !link.isEmpty());

            if (hasLink) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        // 0.5秒だけボタンを無効にする
                        view.setEnabled(false);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                view.setEnabled(true);
                            }
                        }, 500);

                        YLRedirectConfig.from(fragment).entry(entry).redirect();
                    }
                });
            } else {
                // The listener is removed because a recycled cell may still hold one from a linked
                // entry.
                view.setOnClickListener(null);
            }

            // badge
            if (entry.image.badge._type.startsWith("image/")) {
                YLImageUtil.Size badgeSize =
                        new YLImageUtil.Size(entry.image.badge.size.width, entry.image.badge.size.height);
                YLGlideSupport.with(activity).fitCenter(badge, entry.image.badge._src, badgeSize);
            } else {
                // Cleared so that a recycled cell does not show another entry's badge.
                badge.setImageDrawable(null);
            }

            return view;
        }
    }
}
