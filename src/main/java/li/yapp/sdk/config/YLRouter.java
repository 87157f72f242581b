/*
 * Routes link targets from content entries and friendly URLs to the right screen, external app or
 * in-app action, and maps such URLs to fragment classes, action codes and transition codes.
 * redirectToActivity is the main entry: it normalizes the entry's first link, sorts it into
 * external, activation-code, custom-scheme or internal API cases, and either handles an action
 * inline, starts an activity, or swaps a YLRootFragment into a fragment container. Non-internal
 * links go to redirectToUrl, which dispatches on URI scheme. getAction and getFragmentClass decode
 * the path segments that follow the leading "api" segment.
 */
package li.yapp.sdk.config;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.cookpad.puree.Puree;
import com.google.android.gms.maps.model.LatLng;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.internal.functions.Functions;
import io.reactivex.schedulers.Schedulers;

import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;

import li.yapp.sdk.R;
import li.yapp.sdk.YLBarcodeReaderActivity;
import li.yapp.sdk.YLBookReaderActivity;
import li.yapp.sdk.YLFragmentActivity;
import li.yapp.sdk.YLFragmentBaseActivity;
import li.yapp.sdk.YLSplashActivity;
import li.yapp.sdk.YLVideoActivity;
import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.database.YLFavorite;
import li.yapp.sdk.event.YLRouterActionUseEvent;
import li.yapp.sdk.fragment.YLBaseFragment;
import li.yapp.sdk.fragment.YLBioFragment;
import li.yapp.sdk.fragment.YLBookDetailFragment;
import li.yapp.sdk.fragment.YLBookFragment;
import li.yapp.sdk.fragment.YLContactDetailFragment;
import li.yapp.sdk.fragment.YLCouponDetailFragment;
import li.yapp.sdk.fragment.YLCouponFragment;
import li.yapp.sdk.fragment.YLFavoriteFragment;
import li.yapp.sdk.fragment.YLFragment;
import li.yapp.sdk.fragment.YLFreeLayoutDialogFragment;
import li.yapp.sdk.fragment.YLFreeLayoutFragment;
import li.yapp.sdk.fragment.YLLegalDetailFragment;
import li.yapp.sdk.fragment.YLLegalFragment;
import li.yapp.sdk.fragment.YLMusicFragment;
import li.yapp.sdk.fragment.YLNotificationFragment;
import li.yapp.sdk.fragment.YLPDFFragment;
import li.yapp.sdk.fragment.YLPhotoAssetFragment;
import li.yapp.sdk.fragment.YLPhotoDetailFragment;
import li.yapp.sdk.fragment.YLPhotoFragment;
import li.yapp.sdk.fragment.YLPrDetailFragment;
import li.yapp.sdk.fragment.YLProductDetailFragment;
import li.yapp.sdk.fragment.YLProductDetailVerticalFragment;
import li.yapp.sdk.fragment.YLProductFragment;
import li.yapp.sdk.fragment.YLRedirectFragment;
import li.yapp.sdk.fragment.YLRootFragment;
import li.yapp.sdk.fragment.YLScrollMenuFragment;
import li.yapp.sdk.fragment.YLScrollStampcardFragment;
import li.yapp.sdk.fragment.YLShopDetailFragment;
import li.yapp.sdk.fragment.YLShopFragment;
import li.yapp.sdk.fragment.YLStampcardFragment;
import li.yapp.sdk.fragment.YLVideoFragment;
import li.yapp.sdk.fragment.home.YLHomeFragment;
import li.yapp.sdk.fragment.webview.YLCustomDetailFragment;
import li.yapp.sdk.fragment.webview.YLMypageFragment;
import li.yapp.sdk.interfaces.YLFragmentInFragment;
import li.yapp.sdk.model.YLIabHelper;
import li.yapp.sdk.model.YLRedirectConfig;
import li.yapp.sdk.model.gson.YLCommonEntry;
import li.yapp.sdk.model.gson.YLContributor;
import li.yapp.sdk.model.gson.YLLink;
import li.yapp.sdk.model.gson.fragmented.YLBioJSON;
import li.yapp.sdk.model.gson.fragmented.YLTabbarJSON;
import li.yapp.sdk.model.gson.fragmented.YLVideoDetailJSON;
import li.yapp.sdk.model.puree.YLFavoriteLog;
import li.yapp.sdk.rx.request.RequestCacheObservable;
import li.yapp.sdk.rx.request.RequestObservable;
import li.yapp.sdk.util.YLAPIUtil;
import li.yapp.sdk.util.YLBarcodeUtil;
import li.yapp.sdk.util.YLGsonUtil;
import li.yapp.sdk.util.YLStringUtil;
import li.yapp.sdk.util.YLUri;
import li.yapp.sdk.view.YLSupportFragmentActivity;

import okhttp3.Request;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;

/**
 * Holds only static members; every method takes its Context or YLRedirectConfig as an argument, so
 * no state is kept between calls apart from the constant lists and tag below.
 */
public class YLRouter {
    /**
     * Codes returned by getAction: ACTION_NONE when the URL is not an action URL at all,
     * ACTION_NOT_IMPLEMENTED when it is one but the action name is unknown; redirectToActivity
     * acts inline only on USE, CALLBACK, FAVORITE, COPY and RESTART.
     */
    public static final int ACTION_NONE              = -1;
    public static final int ACTION_NOT_IMPLEMENTED   = 0;
    public static final int ACTION_CLOSE             = 1;
    public static final int ACTION_REGISTRATION_OK   = 2;
    public static final int ACTION_REGISTRATION_FAIL = 3;
    public static final int ACTION_BROWSER           = 4;
    public static final int ACTION_CALLBACK          = 5;
    public static final int ACTION_USE               = 6;
    public static final int ACTION_COPY              = 7;
    public static final int ACTION_FAVORITE          = 8;
    public static final int ACTION_RESTART           = 9;

    /**
     * Codes returned by getTransition: NONE for non-transition URLs, NOT_IMPLEMENTED for a
     * transition path with an unknown name.
     */
    public static final int TRANSITION_NONE             = -1;
    public static final int TRANSITION_NOT_IMPLEMENTED = 0;
    public static final int TRANSITION_FLIP_FROM_LEFT   = 1;

    /**
     * Fragment tag for the callback dialog; the ACTION_CALLBACK handler looks it up to remove a
     * dialog already showing before adding a new one, so at most one stays visible.
     */
    static String bioDialogTag = "bio-callback-dialog";

    // fragment classes looked up by simple name in getFragmentClass
    static List< Class<? extends YLBaseFragment> > fragmentClasses = Arrays.asList(
            YLBioFragment.class,
            YLFreeLayoutFragment.class,
            YLBookDetailFragment.class,
            YLBookFragment.class,
            YLContactDetailFragment.class,
            YLCouponDetailFragment.class,
            YLCouponFragment.class,
            YLHomeFragment.class,
            YLLegalDetailFragment.class,
            YLLegalFragment.class,
            YLMusicFragment.class,
            YLMypageFragment.class,
            YLNotificationFragment.class,
            YLPDFFragment.class,
            YLPhotoAssetFragment.class,
            YLPhotoDetailFragment.class,
            YLPhotoFragment.class,
            YLPrDetailFragment.class,
            YLProductDetailFragment.class,
            YLProductDetailVerticalFragment.class,
            YLProductFragment.class,
            YLShopDetailFragment.class,
            YLShopFragment.class,
            YLVideoFragment.class,
            YLScrollMenuFragment.class,
            YLStampcardFragment.class,
            YLScrollStampcardFragment.class,
            YLFavoriteFragment.class,
            YLRedirectFragment.class
    );

    /**
     * get fragment class by FriendlyURL
     */
    public static Class<?> getFragmentClass(Context context, String friendlyURL) {

        // Stays null as the result for a URL with no path, a path too short to carry a type, or a
        // type with no matching listed fragment.
        Class<?> clazz = null;

        {
            Uri uri = Uri.parse(friendlyURL);
            String pathName = uri.getPath();

            // Opaque URIs such as "mailto:x" give a null path and so no fragment class.
            if (pathName == null) return clazz;

            // Native URLs lack the leading "/api" that web API URLs carry, so it is added here to
            // make both forms split into the same segment positions.
            if(uri.getScheme() != null && (uri.getScheme().equals("") || uri.getScheme().equals("native")) ) {
                pathName = "/api"+pathName;
            }

            // Because the path starts with "/", paths[0] is empty; "/api/tab/photo" splits into
            // ["", "api", "tab", "photo"], so index 2 is the category and index 3 the module type.
            String[] paths = pathName.split("/");
            //前方 2つは削減して、conf名があるか
            if (paths.length > 2) {
                // The category decides below whether a detail fragment is chosen; "content" always
                // yields a detail fragment even without an id.
                String category = (paths.length>2)?paths[2]:"";
                String modType  = "";
                String packageName;
                // With only three segments modType stays empty, giving the name "YLFragment",
                // which the list lookup then matches only if such a class appears in
                // fragmentClasses.
                if (paths.length > 3) modType = paths[3];

                // Built from a string resource but not used in choosing the class.
                packageName = context.getString(R.string.sdk_package_name) + ".fragment";
                String fragmentName;

                // Anything under "/asset/..." and any photo URL carrying a "#fragment" part are
                // sent to the photo asset fragment in the else branch; everything else is resolved
                // by type name.
                if (!paths[1].equals("asset") && !(modType.equals("photo") && uri.getFragment() != null)) {

                    // These module types map straight to fixed classes before any name building;
                    // "pr" needs a query string to reach the detail fragment, otherwise it falls
                    // through to name matching.
                    if (modType.equals("music")) {
                        return  YLMusicFragment.class;

                    } else if (modType.equals("custom")) {
                        //カスタムはwebview
                        return  YLCustomDetailFragment.class;

                    } else if (modType.equals("pr") && uri.getQuery() != null) {
                        //1画面/tabapi/xxx?id=xxx
                        return  YLPrDetailFragment.class;

                    } else if (modType.equals("home")) {
                        return  YLHomeFragment.class;
                    }

                    // The name is assembled from the raw module type, so its case and underscores
                    // vary; normalizeName later removes that difference when comparing.
                    String unCapitalModType = "YL" + modType;
                    // Example: "/api/tab/photo?id=5" gives "YLphotoDetailFragment", while
                    // "/api/tab/photo" gives "YLphotoFragment".
                    if(uri.getQueryParameter("id")!=null || category.equals("content")) {
                        //item
                        fragmentName  = unCapitalModType + "DetailFragment";
                    }else{
                        fragmentName  = unCapitalModType + "Fragment";
                    }


                    // Bio list and bio detail URLs are both rendered with the free-layout fragment
                    // rather than by name.
                    if(fragmentName.toLowerCase().equals("ylbiofragment")
                            || fragmentName.toLowerCase().equals("ylbiodetailfragment")) {
                        return YLFreeLayoutFragment.class;
                    }
                    // The stampcard type switches to the scrolling variant only when the
                    // api_version integer resource is above the threshold shown.
                    if(fragmentName.toLowerCase().equals("ylstampcardfragment") && context.getResources().getInteger(R.integer.api_version) > 20170900) {
                        return  YLScrollStampcardFragment.class;
                    }

                    // First match in list order wins. Example: modType "scroll_menu" gives
                    // "YLscroll_menuFragment", normalized to "ylscrollmenufragment", which equals
                    // the normalized simple name of YLScrollMenuFragment.
                    for (Class<? extends YLBaseFragment> c : fragmentClasses) {
                        Class<? extends YLBaseFragment> candidate = c;

                        if (normalizeName(fragmentName).equals(normalizeName(candidate.getSimpleName()))) {
                            return candidate;
                        }

                    }
                    // no listed fragment matched
                    return clazz;
                } else {
                    // Reached for asset paths and for photo URLs with a URI fragment, as decided
                    // above.
                    return YLPhotoAssetFragment.class;
                }
            }

        }

        // Reached only when the path has two or fewer segments after splitting.
        return clazz;
    }


    /**
     * Kept for callers holding a fragment; the fragment supplies the context and request cache
     * through YLRedirectConfig.from.
     */
    @Deprecated
    public static void redirectToActivity(YLBaseFragment fragment, YLCommonEntry entry) {
        redirectToActivity(YLRedirectConfig.from(fragment).entry(entry).build());
    }

    /**
     * Same as the overload above for callers that have a Context and request cache but no
     * fragment.
     */
    @Deprecated
    public static void redirectToActivity(Context context, RequestCacheObservable requestCacheObservable, YLCommonEntry entry) {
        redirectToActivity(YLRedirectConfig.from(context, requestCacheObservable).entry(entry).build());
    }

    /**
     * redirects to activity when friendlyURL is API call
     */
    public static void redirectToActivity(YLRedirectConfig config) {

        // Everything the routing needs is read from the config once; the config itself is reused
        // later via newBuilder when handing off to redirectToUrl.
        Context context = config.getContext();
        final RequestCacheObservable requestCacheObservable = config.getRequestCacheObservable();
        YLCommonEntry entry = config.getEntry();

        Class<?> activityClass = config.getActivityClass();
        final Bundle bundle = config.getBundle();
        final YLBaseFragment fragment = config.getFragment();

        // intent stays null until a branch picks an activity; the final block uses null to mean
        // "choose a default target".
        Intent intent = null;
        String majorType = "";
        boolean isFile = false;

        // Only the entry's first link is routed; an entry with an empty link list throws here.
        String url = entry.link.get(0)._href;
        String urlType = entry.link.get(0)._type;
        Uri uri = null;

        String scheme = null;
        String modType = "";

        // An empty href skips URI parsing, leaving uri null, so the action and special-type
        // branches are bypassed and the entry goes straight to the default activity or
        // activityClass.
        if(!url.equals("")) {
            //convert global/asset URI
            url = YLStringUtil.fixInnterPathToGlobalPath(context, url);

            // The converted URL is written back into the entry so the JSON serialized into the
            // extras later carries the global form.
            entry.link.get(0)._href = url;
            uri = Uri.parse(url);

            String host = uri.getHost();
            String pathName = uri.getPath();


            scheme = uri.getScheme();

            // Parsing failures, such as getQueryParameter throwing on an opaque URI, leave code
            // null so the activation branch is not taken.
            String code = null;
            try {
                code = uri.getQueryParameter("code");
            } catch (Exception e) {

            }

            if (uri.getPath() != null) {
                String[] paths = uri.getPath().split("/");

                YLAPIUtil.Endpoint endpoint = YLAPIUtil.endpoint(context);
                if (paths.length > 1) {
                    // isFile marks an internal API or asset URL: the host must end with the SDK's
                    // own domain suffix or equal the configured endpoint host, and the first
                    // segment must be "api" or "asset".
                    isFile = (host != null && (host.endsWith("yapp.li") || host.equals(endpoint.getHost())) && (paths[1].equals("api") || paths[1].equals("asset")));
                }

                // Missing segments leave majorType and modType as empty strings, which match none
                // of the later branches.
                if (paths.length > 2) majorType = paths[2];
                if (paths.length > 3) modType = paths[3];
            }


            if (host != null && !isFile ) {


                // The extra keys are read by YLVideoActivity and must be spelled exactly as they
                // appear here.
                if (urlType.startsWith("video/")) {

                    intent = new Intent(context, YLVideoActivity.class);
                    intent.putExtra("VIDOE_STREAM_URL", url);
                    intent.putExtra("VIDOE_AUTOSTART", true);
                } else {

                    // The entry is passed as is so redirectToUrl sees the already converted URL.
                    redirectToUrl(config.newBuilder().entry(entry).build());
                    return;
                }
            } else if (isFile && code != null && !code.isEmpty()) {
                // The activation code is handed to the splash activity and the current activity is
                // finished; context must be an Activity here or the cast throws.
                Intent done_intent = new Intent(context, YLSplashActivity.class);
                done_intent.putExtra("code", code);

                context.startActivity(done_intent);
                ((Activity) context).finish();
                return;
            } else if (scheme != null && !scheme.startsWith("http") && !scheme.equals("") && !scheme.equals("native")) {
                //other
                redirectToUrl(config.newBuilder().fakeEntry(uri.toString()).build());
                return;

            }

        }

        // Reached only when a URI was parsed and no external-video intent was built; each branch
        // below either returns after handling the request itself or sets activityClass for the
        // final block.
        if (uri != null && intent == null) {

            String detailURL = uri.toString();

            // A video detail URL with an id is resolved by fetching its JSON first; the actual
            // playback target is only known after the response arrives.
            if (modType.equals("video") &&
                            uri.getQueryParameter("id") != null) {


                // The callbacks run when RequestObservable delivers; the method returns
                // immediately after issuing the request.
                RequestObservable<YLVideoDetailJSON> videoDetailReq = new RequestObservable<>(detailURL,
                        YLVideoDetailJSON.class,
                        new Consumer<YLVideoDetailJSON>() {
                            @Override
                            public void accept(YLVideoDetailJSON data) {

                                // Only the first link of the first feed entry is used; an empty
                                // feed would throw inside this callback.
                                List<YLLink> links = data.feed.entry.get(0).link;

                                final String videoUrl = links.get(0)._href;
                                String videoUrlType = links.get(0)._type;

                                Intent intent = null;

                                // Direct video types and the two HLS playlist MIME types play in
                                // YLVideoActivity; any other type is treated as a YouTube link.
                                if (videoUrlType.startsWith("video/") ||
                                        videoUrlType.equals("application/x-mpegURL") ||
                                        videoUrlType.equals("application/vnd.apple.mpegURL")) {

                                    intent = new Intent(context, YLVideoActivity.class);
                                    intent.putExtra("VIDOE_STREAM_URL", videoUrl);
                                    intent.putExtra("VIDOE_AUTOSTART", true);
                                }else{
                                    //you tube
                                    String videoID = Uri.parse(videoUrl).getPath().split("/")[2];
                                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoID));
                                    intent.putExtra("VIDEO_ID", videoID);
                                }


                                // No ActivityNotFoundException handling here, so a device without
                                // a handler for the vnd.youtube scheme throws inside the callback.
                                context.startActivity(intent);

                            }
                        },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable e) {
                                // Any failure of the detail request, parsing included, ends in the
                                // same long "no data found" toast.
                                e.printStackTrace();
                                Toast.makeText(context, R.string.no_data_found, Toast.LENGTH_LONG).show();
                            }
                        }
                );
                // The cache observable may be null for configs built without one;
                // RequestObservable receives it as given.
                videoDetailReq.request(context, requestCacheObservable);
                return;
            } else if ((modType.equals("book") )&& uri.getQueryParameter("sku") != null) {
                // A book URL with an "sku" parameter opens the reader activity; the entry still
                // reaches it through the extras added at the end.
                activityClass = YLBookReaderActivity.class;

            } else if (majorType.equals("action")) {
                // getAction re-parses the same URL; action codes it returns other than the five
                // cases below leave the switch without effect and the method returns.
                int action = YLRouter.getAction(context, detailURL);

                switch (action) {
                    case ACTION_USE :

                        // The URL is converted again, fetched with a plain GET on the IO
                        // scheduler, and the result delivered on the main thread; the response
                        // body itself is ignored.
                        Observable<?> useReq = Observable.just(YLStringUtil.fixInnterPathToGlobalPath(context, url))
                                .subscribeOn(Schedulers.io())
                                .flatMap(new Function<String, Observable<?>>() {
                                    @Override
                                    public Observable<?> apply(String url) {
                                        return requestCacheObservable.create(context, new Request.Builder()
                                                .url(url)
                                                .method("GET", (RequestBody) null));
                                    }
                                })
                                .observeOn(AndroidSchedulers.mainThread())
                        ;

                        // On success, listeners are told twice: once through EventBus and once
                        // through a local broadcast that asks fragments to reload.
                        useReq.subscribe(new Consumer<Object>() {
                            @Override
                            public void accept(Object data) {
                                EventBus.getDefault().post(new YLRouterActionUseEvent(true));
                                LocalBroadcastManager.getInstance(context)
                                        .sendBroadcast(new Intent("YLReloadFragmentNotification"));
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable e) {
                                e.printStackTrace();
                                Toast.makeText(context, R.string.no_data_found, Toast.LENGTH_LONG).show();
                            }
                        })
                        ;
                        return;
                    case ACTION_CALLBACK:
                        // The callback URL is expected to return bio JSON, which is rendered as a
                        // free-layout dialog.
                        RequestObservable<YLBioJSON> bioReq = new RequestObservable<>(detailURL,
                                YLBioJSON.class,
                                new Consumer<YLBioJSON>() {
                                    @Override
                                    public void accept(YLBioJSON data) {

                                        // The dialog is shown only if the originating fragment is
                                        // still attached and the context can provide a support
                                        // FragmentManager; otherwise the response is dropped
                                        // silently.
                                        if (fragment != null && fragment.isAdded()) {
                                            YLFreeLayoutDialogFragment mFragment = YLFreeLayoutDialogFragment.newInstance(data.feed);
                                            if (context instanceof FragmentActivity) {
                                                FragmentActivity activity = (FragmentActivity) context;
                                                FragmentManager manager = activity.getSupportFragmentManager();
                                                // The lookup by bioDialogTag finds a dialog left
                                                // from an earlier callback.
                                                Fragment old = manager.findFragmentByTag(bioDialogTag);


                                                // commit is asynchronous, but both the removal and
                                                // the following show are queued on the same manager,
                                                // so they run in that order.
                                                if (old != null) {
                                                    manager.beginTransaction().remove(old).commit();
                                                }
                                                mFragment.show(manager, bioDialogTag);
                                            }
                                        }
                                    }
                                },
                                new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable e) {
                                        e.printStackTrace();
                                        Toast.makeText(context, R.string.no_data_found, Toast.LENGTH_LONG).show();
                                    }
                                }
                        );
                        bioReq.request(context, requestCacheObservable);
                        return;
                    case ACTION_FAVORITE:
                        // The favorite id comes from the "id" query parameter; without one nothing
                        // happens.
                        String id = uri.getQueryParameter("id");
                        if (id == null || id.isEmpty())
                            return;
                        // The YLFavorite instance is keyed by context and id; its consumers are
                        // set before save or delete so they are in place when those calls deliver
                        // results.
                        YLFavorite favorite = YLFavorite.getInstance(context, id);

                        // The local broadcast carries the id so screens showing that item can
                        // refresh their favorite state.
                        favorite.setConsumer(new Consumer<Object>() {
                            @Override
                            public void accept(Object o) {
                                Intent intent = new Intent();
                                intent.setAction("YLFavoriteSaveDone");
                                intent.putExtra("YLFavoriteSaveDoneID", id);
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            }
                        });
                        favorite.setErrorConsumer(new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable e) {
                                e.printStackTrace();
                                Toast.makeText(context, R.string.no_data_found, Toast.LENGTH_LONG).show();
                            }
                        });
                        // Toggles the favorite: an existing one is deleted, a missing one is
                        // saved; only a save is logged through Puree.
                        if (favorite.has())
                            favorite.delete(requestCacheObservable);
                        else {
                            favorite.save(requestCacheObservable);
                            // The page is the title of the screen in front, as the navigation bar shows it.
                            Puree.send(new YLFavoriteLog(context instanceof YLFragmentActivity ? ((YLFragmentActivity) context).getNavigationTitle() : null, id));
                        }
                        return;
                    case ACTION_COPY:
                        // The "text" query parameter becomes a plain-text clip labelled
                        // "text_data" and replaces the current clipboard content.
                        String str = uri.getQueryParameter("text");
                        ClipData.Item item = new ClipData.Item(str);
                        String[] clipDescription = {ClipDescription.MIMETYPE_TEXT_PLAIN};

                        ClipData clipData = new ClipData(new ClipDescription("text_data", clipDescription), item);

                        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

                        clipboard.setPrimaryClip(clipData);
                        Toast.makeText(context, R.string.copy_message, Toast.LENGTH_SHORT).show();
                        break;
                    case ACTION_RESTART:
                        // The stored activation code is passed to the splash activity so the app
                        // starts over with it.
                        String activationCode = YLActivationCodeManager.getInstance(context).getActivationCode();

                        Intent done_intent = new Intent(context, YLSplashActivity.class);
                        done_intent.putExtra("code", activationCode);
                        // CLEAR_TOP with NEW_TASK brings the splash to the top of the task, and
                        // the current activity is finished right after; context must be an
                        // Activity for the cast.
                        done_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(done_intent);
                        ((Activity) context).finish();
                        break;
                }
                // Every action URL ends routing here, whether or not its action was handled.
                return;
            } else if (majorType.equals("tab") && modType.equals("codereader")) {
                // "completion" is the callback the barcode reader uses after a scan; "codetype"
                // optionally narrows the accepted barcode formats.
                String barcodeCallback = uri.getQueryParameter("completion");
                String strBarcodeFormats = uri.getQueryParameter("codetype");

                // Without a completion callback the reader is not opened.
                if (barcodeCallback == null || barcodeCallback.isEmpty())
                    return;

                // An absent or empty "codetype" keeps the default set of formats; otherwise
                // YLBarcodeUtil turns the string into its format value.
                int barcodeFormats = YLBarcodeUtil.DEFAULT_CODES;
                if (strBarcodeFormats != null && !strBarcodeFormats.isEmpty()) {
                    barcodeFormats = YLBarcodeUtil.parseBarcodeType(strBarcodeFormats);
                } else {
                    barcodeFormats = YLBarcodeUtil.DEFAULT_CODES;
                }

                // The options go into the config's bundle, which buildArguments then extends with
                // the entry JSON before it becomes the intent extras.
                bundle.putString("EX_BARCODE_COMPLETION", barcodeCallback);
                bundle.putInt("EX_BARCODE_FORMATS", barcodeFormats);

                Intent barcode_intent = new Intent(context, YLBarcodeReaderActivity.class);

                barcode_intent.putExtras(buildArguments(context, entry, bundle));

                // Request code 2 sends the scan result back to the calling fragment if there is
                // one, else to a YLFragmentActivity; any other context starts the reader without
                // expecting a result.
                if(fragment != null) {
                    fragment.startActivityForResult(barcode_intent, 2);

                }else if (context instanceof YLFragmentActivity) {
                    ((YLFragmentActivity) context).startActivityForResult(barcode_intent, 2);
                }else {
                    context.startActivity(barcode_intent);
                }
                return;
            } else if (majorType.equals("subscribe") || majorType.equals("restore")) {

                // Subscribing and restoring share the contributor lookup and error path; only the
                // billing call and the completion dialog differ.
                boolean restore = majorType.equals("restore");

                // The module type, lowercased, is the product tag passed to the billing helper and
                // compared with contributor names.
                final String subscribeTag = modType.toLowerCase();
                // Handler() binds to the calling thread's Looper, so the delayed dialogs below run
                // on that thread, which must have a Looper.
                final Handler handler = new Handler();
                // context must be an Activity here; the cast throws for other contexts.
                final Activity activity = (Activity) context;

                // The tab bar JSON held by the application supplies the contributors that link
                // product tags to the page opened after purchase.
                YLTabbarJSON tabbarJson = ((YLApplication) activity.getApplication()).getTabbarJson();
                // find the contributor whose name matches the subscription tag
                String contributorURL = null;
                // Contributors with a null or empty uri are skipped; the first one whose
                // lowercased name equals the tag wins.
                if (tabbarJson.feed != null && tabbarJson.feed.contributor != null) {
                    for (YLContributor contributor : tabbarJson.feed.contributor) {
                        if (contributor.uri != null && !contributor.uri.isEmpty()) {
                            String candidateURL = contributor.uri;
                            String name = contributor.name;
                            if (candidateURL != null && name != null && subscribeTag.equals(name.toLowerCase())) {
                                contributorURL = candidateURL;
                                break;
                            }
                        }
                    }
                }
                // Copied into a final local so the dialog callbacks below can use it.
                final String publishURL = contributorURL;

                // With no contributor for the tag, the progress dialog is hidden and an alert is
                // shown 100 ms later instead of starting billing.
                if (publishURL == null || publishURL.isEmpty()) {

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            if (activity != null && activity instanceof YLFragmentActivity) {
                                ((YLFragmentActivity) activity).hideProgressDialog();
                            }
                            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                            dialog.setTitle("購入エラー");
                            dialog.setMessage("購入ができないコンテンツです");
                            dialog.setPositiveButton("OK", null);
                            dialog.setCancelable(true);
                            dialog.create().show();

                        }
                    }, 100);
                    return;
                }

                // A context that is not a YLFragmentActivity skips billing entirely and the method
                // just returns.
                if (context instanceof YLFragmentActivity) {
                    // One helper instance serves the whole flow and is closed when the billing
                    // observable ends.
                    final YLIabHelper helper = new YLIabHelper((YLFragmentActivity) context);

                    Observable<YLIabHelper.Product> observable;
                    Runnable onComplete;
                    // Each branch pairs the billing observable with the dialog to show on success;
                    // pressing OK in that dialog routes to the contributor's URL.
                    if (!restore) {
                        // The helper is asked to buy the subscription identified by the lowercased
                        // tag.
                        observable = helper.buySubscription(subscribeTag);
                        onComplete = new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                                dialog.setTitle("購入完了");
                                dialog.setMessage("購入が完了しました\nすでに購入されている場合、再度請求を行うことはありません");

                                // The dialog cannot be cancelled, so the user reaches the
                                // purchased content only through this button.
                                dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        // The contributor URL is routed through redirectToUrl as a
                                        // fake entry built on a copy of the current config.
                                        redirectToUrl(config.newBuilder().fakeEntry(publishURL).build());
                                    }
                                });
                                dialog.setCancelable(false);
                                dialog.create().show();

                            }
                        };
                    } else {
                        // Restore re-checks an existing subscription for the same tag instead of
                        // buying it.
                        observable = helper.restore(subscribeTag);
                        onComplete = new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                                dialog.setTitle("リストア");
                                dialog.setMessage("リストアが完了しました。");
                                dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        redirectToUrl(config.newBuilder().fakeEntry(publishURL).build());
                                    }
                                });
                                dialog.setCancelable(false);
                                dialog.create().show();
                            }
                        };
                    }

                    // In preview mode billing is skipped: the progress is hidden and the success
                    // dialog appears as if the purchase had succeeded.
                    if (((YLApplication) activity.getApplication()).isPreview()) {

                        if (activity != null && activity instanceof YLFragmentActivity) {
                            ((YLFragmentActivity) activity).hideProgressDialog();
                        }

                        // The helper created above is not used on this path.
                        handler.postDelayed(onComplete, 100);
                        return;
                    }

                    // Final copy of the chosen dialog runnable for use inside the subscriber.
                    final Runnable completeDialog = onComplete;
                    // Billing work runs on the IO scheduler and results are handled on the main
                    // thread, where the dialogs can be shown.
                    observable
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Consumer<YLIabHelper.Product>() {
                                @Override
                                public void accept(YLIabHelper.Product product) {
                                    if (activity != null && activity instanceof YLFragmentActivity) {
                                        ((YLFragmentActivity) activity).hideProgressDialog();
                                    }

                                    // Only a product marked success leads to the completion
                                    // dialog; any other result shows an alert straight away.
                                    if (product.success) {
                                        handler.postDelayed(completeDialog, 100);
                                    } else {
                                        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                                        dialog.setTitle("未購入");
                                        dialog.setMessage("購入ができない、または購入が完了しませんでした");
                                        dialog.setPositiveButton("OK", null);
                                        dialog.setCancelable(true);
                                        dialog.create().show();
                                    }
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) {
                                    // The helper is closed on both error and completion, and a
                                    // flow that ends without a product hides the progress. An
                                    // exception from close is ignored.
                                    ((YLFragmentActivity) activity).hideProgressDialog();
                                    try {
                                        if (helper != null) {
                                            helper.close();
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            }, new Action() {
                                @Override
                                public void run() {
                                    ((YLFragmentActivity) activity).hideProgressDialog();
                                    try {
                                        if (helper != null) {
                                            helper.close();
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            }, Functions.emptyConsumer())
                    ;

                }
                return;
            } else if (majorType.equals("purchase")) {

                // Both casts assume the context is a support fragment activity of these types;
                // other contexts throw here.
                final YLIabHelper helper = new YLIabHelper((YLFragmentActivity) context);
                final YLSupportFragmentActivity activity = (YLSupportFragmentActivity) context;


                // The product's contributors come from the tab bar JSON, looked up by the
                // lowercased module type.
                YLTabbarJSON tabbarJson = ((YLApplication) activity.getApplication()).getTabbarJson();

                String subscribeTag = modType.toLowerCase();
                // The list size decides whether a purchase is attempted at all; its first element
                // supplies the target URL.
                final List<YLContributor> contributors = tabbarJson.feed.contributorByName(subscribeTag);

                // One builder is prepared up front and used for both the "not purchased" result
                // and errors; create() is called anew for each show.
                final AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                dialog.setTitle("未購入");
                dialog.setMessage("購入ができない、または購入が完了しませんでした");
                dialog.setPositiveButton("OK", null);
                dialog.setCancelable(true);

                // Without a matching contributor, the only effect is hiding the progress dialog.
                if (contributors.size() > 0) {
                    // Already owning the item short-circuits to true; otherwise the purchase flow
                    // runs and its Boolean result decides what follows.
                    helper.isPurchased(activity, subscribeTag)
                            .flatMap(new Function<Boolean, Observable<Boolean>>() {
                                @Override
                                public Observable<Boolean> apply(Boolean hasItem) {
                                    // Example: isPurchased emitting false starts the purchase; if
                                    // it emits true, no purchase is attempted and the content
                                    // opens directly.
                                    if (hasItem) {
                                        return Observable.just(true);
                                    } else {
                                        return helper.purshase(activity, subscribeTag);
                                    }
                                }
                            })
                            .doFinally(new Action() {
                                @Override
                                public void run() {

                                    helper.close();
                                }
                            })
                            .doFinally(new Action() {
                                @Override
                                public void run() {
                                    activity.hideProgressDialog();
                                }
                            })
                            .subscribe(new Consumer<Boolean>() {
                                @Override
                                public void accept(Boolean hasItem) {

                                    // true means owned, either before or after the purchase; the
                                    // first contributor's uri is then opened via
                                    // redirectToFakeEntry.
                                    if (hasItem) {
                                        YLContributor contributor = contributors.get(0);

                                        YLRouter.redirectToFakeEntry(context, requestCacheObservable, contributor.uri);

                                    } else {
                                        dialog.create().show();
                                    }

                                }

                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) {
                                    throwable.printStackTrace();
                                    // Errors from either the ownership check or the purchase end
                                    // in the same alert as a refused purchase.
                                    dialog.create().show();
                                }
                            })
                    ;
                }else{
                    // Still hides the progress so the indicator shown by the caller does not stay
                    // on screen.
                    activity.hideProgressDialog();
                }
                return;
            }
        }


        // Final stage: an intent built earlier is reused; otherwise activityClass, an in-place
        // fragment swap, or YLFragmentBaseActivity is chosen, in that order.
        if (intent == null) {
            // activityClass comes from the config or from the book branch above.
            if (activityClass != null) {
                intent = new Intent(context, activityClass);

            } else {
                // Internal API or asset URLs opened from a YLFragmentActivity are shown by
                // replacing a fragment rather than starting a new activity.
                if (isFile && context instanceof YLFragmentActivity ) {


                    YLFragmentActivity activity = ((YLFragmentActivity)context);
                    FragmentTransaction transaction = null;
                    Bundle arguments = buildArguments(context, entry, bundle);
                    // YLRootFragment receives the serialized entry and navigation title through
                    // its arguments.
                    YLFragment mFragment = new YLRootFragment();
                    mFragment.setArguments(arguments);


                    // Unless the config asks to switch the activity-level root, the new fragment
                    // goes into the container nested in the calling fragment's parent.
                    if(!config.isSwitchGlobalRootFragment()) {
                        Fragment baseFragment = config.getFragment();

                        // Nesting needs the calling fragment and a parent that is either a
                        // YLRootFragment or a YLFragmentInFragment; any other case leaves
                        // transaction null.
                        if(baseFragment != null ) {
                            Fragment parent = baseFragment.getParentFragment();
                            if (parent != null) {
                                // A YLRootFragment parent hosts content in its own child container
                                // R.id.content_fragment.
                                if (parent instanceof YLRootFragment) {
                                    transaction = parent
                                            .getChildFragmentManager()
                                            .beginTransaction();

                                    transaction.replace(R.id.content_fragment, mFragment);
                                } else if (parent instanceof YLFragmentInFragment) {
                                    // A YLFragmentInFragment parent delegates to its content root
                                    // fragment; if that is null, the activity-level fallback below
                                    // is used.
                                    Fragment contentRootFragment = ((YLFragmentInFragment)parent).getContentRootFragment();
                                    if(contentRootFragment != null) {
                                        transaction = contentRootFragment
                                                .getChildFragmentManager()
                                                .beginTransaction();
                                        transaction.replace(R.id.content_fragment, mFragment);
                                    }
                                }
                            }
                        }
                    }

                    // Fallback: replace the activity's main R.id.content container.
                    if (transaction == null) {
                        transaction = activity
                                .getSupportFragmentManager()
                                .beginTransaction();
                        transaction.replace(R.id.content, mFragment);
                    }

                    // 0 equals FragmentTransaction.TRANSIT_NONE, so no transition animation is
                    // applied.
                    transaction.setTransition(0);
                    // Skipping the back stack means Back will not return to the replaced fragment.
                    if (!config.isSkipBackstack()) {
                        transaction.addToBackStack(null);
                    }
                    transaction.commit();

                    return;
                } else
                    intent = new Intent(context, YLFragmentBaseActivity.class);

            }
        }


        // The entry JSON and navigation title ride along as extras for whichever activity was
        // chosen.
        intent.putExtras(buildArguments(context, entry, bundle));
        context.startActivity(intent);
    }

    /**
     * Fills the given bundle in place, or a new one if null, so the caller's bundle object ends up
     * carrying these keys too.
     */
    private static Bundle buildArguments(Context context, YLCommonEntry entry, Bundle bundle) {
        if (bundle == null)
            bundle = new Bundle();

        // The whole entry is serialized with the shared Gson instance; the receiving screen reads
        // it back under the "entry" key.
        bundle.putString("entry", YLGsonUtil.gson().toJson(entry));

        // The current screen's navigation title is forwarded only when it is non-empty, so
        // receivers must handle its absence.
        if (context instanceof YLFragmentActivity) {
            String title = ((YLFragmentActivity) context).getNavigationTitle();
            if (title != null && !title.isEmpty()) {
                bundle.putString("navigationTitle", title);
            }
        }
        return bundle;
    }

    /**
     * Builds a fake entry from the URL; with sendExternalIntentOnHttp set, http and https links
     * open in an external viewer instead of returning false.
     */
    public static boolean redirectToUrl(YLBaseFragment fragment, String friendlyURL, boolean sendExternalIntentOnHttp) {
        return redirectToUrl(YLRedirectConfig.from(fragment).fakeEntry(friendlyURL).sendExternalIntentOnHttp(sendExternalIntentOnHttp).build());
    }

    /**
     * Same as above with the config's default for opening http links externally.
     */
    public static boolean redirectToUrl(YLBaseFragment fragment, String friendlyURL) {
        return redirectToUrl(YLRedirectConfig.from(fragment).fakeEntry(friendlyURL).build());
    }

    /**
     * Dispatches on URI scheme and returns false only when the caller should handle the link
     * itself: http(s) without external opening, or an intent: URI whose target activity is missing
     * and names no package.
     */
    protected static boolean redirectToUrl(YLRedirectConfig config) {

        YLCommonEntry entry = config.getEntry();

        String url = entry.getUrlLink();
        Context context = config.getContext();
        Uri uri = Uri.parse(url);

        String scheme = uri.getScheme();
        String pathName = uri.getPath();

        // Native URLs go back through the config's own redirect handling.
        if (scheme != null && (scheme.equals("") || scheme.equals("native"))) {

            config.redirect();
            return true;
        }

        // Returning false tells the caller to load the page itself, for example in a web view.
        if (scheme != null && (scheme.equals("http") || scheme.equals("https"))) {
            if (config.isSendExternalIntentOnHttp()) {
                final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(intent);
                return true;
            }
            return false;

        } else if (scheme != null && scheme.equals("mailto")) {
            // mailto

            final Intent intent = new Intent();
            // ACTION_SENDTO with the mailto URI lets mail apps open a compose screen for that
            // address.
            intent.setAction(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse(url));
            context.startActivity(intent);
            return true;

        } else if (scheme != null && scheme.equals("tel")) {
            // tel:
            final Intent intent = new Intent(Intent.ACTION_DIAL, uri);
            // ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
            context.startActivity(intent);
            return true;

        } else if (scheme != null && scheme.equals("intent")) {
            // intent:
            try {
                // Flag 0 parses the intent: URI without extra options; a malformed URI throws
                // URISyntaxException and falls to the generic view below.
                Intent intent = Intent.parseUri(url, 0);
                // Requiring BROWSABLE and clearing component and selector means only activities
                // that accept browsable implicit intents can receive it.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                // Removes every URI-permission grant flag the parsed URI may have set, so the
                // launched app gets no read, write, persistable or prefix grants.
                intent.setFlags(intent.getFlags()
                        & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {

                    // When nothing handles the intent, a package named in the intent: URI leads to
                    // its store page through a market: link.
                    String packageName = intent.getPackage();
                    //packageNameを直接埋め込まれてると
                    if (packageName != null && !packageName.isEmpty()) {
                        Intent goStore = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + packageName));
                        context.startActivity(goStore);
                    } else {
                        // With no package to fall back to, false lets the caller decide what to do
                        // with the link.
                        return false;
                    }

                }
                return true;
            } catch (URISyntaxException e) {
                // After logging, execution continues to the generic ACTION_VIEW attempt below.
                e.printStackTrace();
            }
        }

        // Any other scheme is offered to the system as a view request; the result is true whether
        // or not an activity was found.
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {

        }
        return true;
    }

    /**
     * Open a Google Maps route from the current location to the target
     */
    public static void redirectToRoute(Context context, LatLng target) {
        redirectToRoute(context, null, target);
    }

    public static void redirectToRoute(Context context, LatLng source, LatLng target) {

        String url = "http://maps.google.com/maps?dirflg=d";
        // A null source leaves out saddr, leaving the start point to the maps app.
        if (source != null) {
            url += "&saddr=" + source.latitude + "," + source.longitude;
        }
        url += "&daddr=" + target.latitude + "," + target.longitude;

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // The intent is pinned to the Google Maps activity; without that app installed the start
        // fails and is ignored.
        intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        intent.setData(Uri.parse(url));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {

        }
    }


    /**
     * redirect Router with no Link
     */
    public static void redirectToFakeEntry(YLBaseFragment fragment, String url) {
        // Wraps a bare URL in a link so it can be routed like an entry from a feed.
        YLLink convertedLink = new YLLink();

        convertedLink._href = url;
        //URLからTypeを割り出すため
        if (new YLUri(fragment.getContext(), url).isYappli()) {
            // The link type decides handling later: "application/json" when YLUri reports isYappli
            // for the URL, otherwise "text/html".
            convertedLink._type = "application/json";
        } else {
            convertedLink._type = "text/html";
        }
        // The deprecated link overload builds the config from the fragment and routes it.
        redirectToFakeEntry(fragment, convertedLink);
    }

    /**
     * Routes through the deprecated context overload of redirectToActivity with an entry made from
     * the URL.
     */
    public static void redirectToFakeEntry(Context context, RequestCacheObservable requestCacheObservable, String url) {
        redirectToActivity(context, requestCacheObservable, YLCommonEntry.makeFakeEntry(url));
    }

    /**
     * redirect Router with no Link
     */
    @Deprecated
    public static void redirectToFakeEntry(YLBaseFragment fragment, YLLink link) {
        // The fragment supplies context and cache; fakeEntry wraps the link into an entry.
        redirectToActivity(YLRedirectConfig.from(fragment).fakeEntry(link).build());
    }

    @Deprecated
    public static void redirectToFakeEntry(Context context, RequestCacheObservable requestCacheObservable, YLLink link) {
        // Same as above for callers without a fragment.
        redirectToActivity(context, requestCacheObservable, YLCommonEntry.makeFakeEntry(link));
    }

    /**
     * Maps an action URL to an ACTION_ code from its okhttp path segments (no empty leading
     * element). Example: ".../api/action/use" gives ["api", "action", "use"], so index 2 "use"
     * yields ACTION_USE.
     */
    public static int getAction(Context context, String url) {
        // Converted first so inner paths are checked in their global form, matching what
        // redirectToActivity does.
        url = YLStringUtil.fixInnterPathToGlobalPath(context, url);
        YLUri ylUri = new YLUri(context, url);
        // Non-action URLs, and action URLs with fewer than three segments, return ACTION_NONE.
        if (ylUri.isAction()) {
            List<String> paths = ylUri
                    .getHttpUrl().pathSegments();

            if (paths.size() > 2) {
                String modType = paths.get(2);
                String resultType = "";

                if (paths.size() > 3)
                    resultType = paths.get(3);

                // Index 3, when present, is a result qualifier; only registration reads it.
                if (modType.equals("close"))
                    return ACTION_CLOSE;
                // "registration" needs "ok" or "fail" after it; any other qualifier falls through
                // to ACTION_NOT_IMPLEMENTED.
                if (modType.equals("registration")) {
                    if (resultType.equals("ok"))
                        return ACTION_REGISTRATION_OK;
                    if (resultType.equals("fail"))
                        return ACTION_REGISTRATION_FAIL;
                } else if (modType.equals("browser")) {
                    return ACTION_BROWSER;
                } else if (modType.equals("callback")) {
                    return ACTION_CALLBACK;
                } else if (modType.equals("use")) {
                    return ACTION_USE;
                } else if (modType.equals("copy")) {
                    return ACTION_COPY;
                } else if (modType.equals("favorite")) {
                    return ACTION_FAVORITE;
                } else if (modType.equals("restart")) {
                    return ACTION_RESTART;
                }
                // Reached for unknown action names such as ".../api/action/other".
                return ACTION_NOT_IMPLEMENTED;
            }
        }
        return ACTION_NONE;
    }

    /**
     * Reads a transition request from an internal URL; only the path after "/api/transition/" is
     * inspected.
     */
    public static int getTransition(Context context, String url) {

        Uri uri = Uri.parse(YLStringUtil.fixInnterPathToGlobalPath(context, url));
        String host = uri.getHost();
        String pathName = uri.getPath();
        String scheme = uri.getScheme();
        boolean isFile = false;

        // Same internal-URL test as in redirectToActivity: the host must match and the first path
        // segment must be "api" or "asset".
        if (uri.getPath() != null) {
            String[] paths = uri.getPath().split("/");
            if (paths.length > 1) {
                // As in redirectToActivity, the app's own hosts and the configured endpoint host
                // count.
                YLAPIUtil.Endpoint endpoint = YLAPIUtil.endpoint(context);
                isFile = (host != null && (host.endsWith("yapp.li") || host.equals(endpoint.getHost())) && (paths[1].equals("api") || paths[1].equals("asset")));
            }
        }

        // Example: "/api/transition/flipfromleft" yields TRANSITION_FLIP_FROM_LEFT;
        // "/api/transition/other" falls through to TRANSITION_NOT_IMPLEMENTED.
        if (isFile && pathName.startsWith("/api/transition/")) {
            // The name is everything after the prefix, so any trailing segment or slash makes it
            // unknown.
            String action = pathName.substring("/api/transition/".length());
            if (action.equals("flipfromleft"))
                return TRANSITION_FLIP_FROM_LEFT;

        } else {
            // Non-internal URLs and internal ones outside the transition prefix both give
            // TRANSITION_NONE.
            return TRANSITION_NONE;
        }

        return TRANSITION_NOT_IMPLEMENTED;
    }

    /**
     * Makes names comparable regardless of slashes, underscores and case. Example:
     * "YLscroll_menuFragment" becomes "ylscrollmenufragment".
     */
    private static String normalizeName(String modType) {
        modType = modType.replace("/", "");
        modType = modType.replace("_", "");
        modType = modType.toLowerCase();

        return modType;
    }
}
