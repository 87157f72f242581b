/*
 * Sets up process-wide services when the app process starts and holds state shared by the whole
 * app. onCreate runs the third-party setup steps in order, sizes MAX_ZOOM_SIZE from the heap
 * limit, injects the HTTP client and request cache from a lazily built static Dagger component,
 * then hands that cache to the Puree logging setup. The tab-bar JSON is fetched once through the
 * same cache, stored, and turned into the string map read by getConfig. The static helpers measure
 * the screen, resolve icon paths, query installed activities and running services, and round
 * bitmap corners.
 */
package li.yapp.sdk.application;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.multidex.MultiDex;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;

import com.appsflyer.AFLogger;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerLib$1;
import com.appsflyer.AppsFlyerProperties;
import com.appsflyer.Foreground;
import com.appsflyer.LogMessages;
import com.appsflyer.RemoteDebuggingManager;
import com.cookpad.puree.Puree;
import com.cookpad.puree.PureeConfiguration;
import com.cookpad.puree.outputs.PureeOutput;
import com.cookpad.puree.storage.PureeSQLiteStorage;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.facebook.stetho.Stetho;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.Gson;
import com.salesforce.marketingcloud.InitializationStatus;
import com.salesforce.marketingcloud.MarketingCloudConfig;
import com.salesforce.marketingcloud.MarketingCloudSdk;

import io.fabric.sdk.android.Fabric;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;

import javax.inject.Inject;

import li.yapp.sdk.R;
import li.yapp.sdk.model.YLMusicPlayer;
import li.yapp.sdk.model.gson.YLCategory;
import li.yapp.sdk.model.gson.fragmented.YLTabbarJSON;
import li.yapp.sdk.model.puree.YLFavoriteLog;
import li.yapp.sdk.model.puree.YLOutApi;
import li.yapp.sdk.module.AppComponent;
import li.yapp.sdk.module.DaggerAppComponent;
import li.yapp.sdk.module.OkHttpClientModule;
import li.yapp.sdk.module.RequestCacheObservableModule;
import li.yapp.sdk.rx.Gsonizer;
import li.yapp.sdk.rx.request.RequestCacheObservable;
import li.yapp.sdk.util.YLAPIUtil;
import li.yapp.sdk.view.YLTabBar;

import net.danlew.android.joda.JodaTimeAndroid;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * アプリケーションの各種設定が可能
 * アプリケーション全体で共通の変数を設定可
 */
public class YLApplication extends Application {
    private static final String TAG = YLApplication.class.getSimpleName();
    /**
     * Built on first request and kept in a static field, so every caller in the process shares one
     * component whichever Context asked for it.
     */
    private static AppComponent applicationComponent;
    /**
     * Reset to false in onCreate and by clearMusicPlayer.
     */
    public boolean hasMusic;
    public boolean isMore;
    /**
     * Both injected fields are null until onCreate calls inject on the component.
     */
    @Inject
    OkHttpClient okHttpClient;
    @Inject
    RequestCacheObservable requestCacheObservable;
    private YLMusicPlayer musicPlayer;
    /**
     * Null until setTabbarJson runs; getAndSetupTabbarJSON treats a non-null value as already
     * loaded and skips the network.
     */
    private YLTabbarJSON tabbarJson;
    //設定や色を格納しておくMap
    private HashMap<String, String> config;

    public YLTabBar tabBar;
    /**
     * Created lazily by getTracker under its lock; stays null when no tracking id is configured.
     */
    Tracker tracker;

    /**
     * Created while the Application is constructed on the main thread, so it is bound to the main
     * looper and its posts run there.
     */
    Handler handler = new Handler();

    //ヒープサイズに応じて表示する ZoomView数を変える
    public static int MAX_ZOOM_SIZE = 1;

    /**
     * Cached display density; 0 means not yet measured, and the first Context passed to getDensity
     * sets it for the whole process.
     */
    static float density = 0;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Loads the secondary dex files before onCreate runs; it follows super.attachBaseContext
        // because it needs the base context.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Crash reporting starts first so Crashlytics is already active while the later setup
        // steps run.
        startCrashlytics();
        initJodaTime();
        setupAppsFlyer();
        setupMarketingCloud();
        setupStetho();
        setupRxJava2();

        // Before API 21 WebView cookies are synced through CookieSyncManager, whose instance must
        // exist before any getInstance call.
        if(Build.VERSION.SDK_INT<21)
            CookieSyncManager.createInstance(this);

        // Starts empty, so getConfig returns null for every key until setTabbarJson fills it.
        config = new HashMap<String, String>();
        this.hasMusic = false;
        //最大ヒープサイズに応じて MAX_ZOOM_SIZE を決める
        long heapSize = Runtime.getRuntime().maxMemory();
        // Thresholds are decimal megabytes and the largest, 1,024,000,000, still fits in an int.
        // Example: a 192 MiB limit is 201,326,592 bytes, below 256,000,000, so MAX_ZOOM_SIZE
        // becomes 2.
        if (heapSize < 64*1000* 1000) {
            MAX_ZOOM_SIZE = 1;
        } else if (heapSize < 256*1000 * 1000) {
            MAX_ZOOM_SIZE = 2;
        } else if (heapSize < 1024*1000 * 1000) {
            MAX_ZOOM_SIZE = 3;
        } else {
            MAX_ZOOM_SIZE = 4;
        }

        // Injection must precede setupPuree, since requestCacheObservable is null until this call
        // fills it; the second call then runs the component's inject overload on that injected
        // instance.
        getApplicationComponent().inject(this);
        getApplicationComponent().inject(requestCacheObservable);
        setupPuree(this, requestCacheObservable);
        isMore = false;
    }

    protected void initJodaTime() {
        JodaTimeAndroid.init(this);
    }

    // AppsFlyer のトラッキング開始処理
    protected void setupAppsFlyer() {
        AppsFlyerLib mAppsFlyerLib = AppsFlyerLib.getInstance();
        String appsFlyerKey = getString(R.string.appsflyer_dev_key);
        RemoteDebuggingManager.a().a("public_api_call", "startTracking", appsFlyerKey);
        AFLogger.a("Build Number: 314");
        AppsFlyerLib.a("AppsFlyerKey", appsFlyerKey);
        LogMessages.a(appsFlyerKey);

        // The block runs only while mAppsFlyerLib.f is null; on API 14 and above it assigns f, so
        // a later call skips it.
        if (mAppsFlyerLib.f == null) {
            AppsFlyerProperties properties = AppsFlyerProperties.getInstance();
            Context applicationContext = getApplicationContext();
            // 保存済みのプロパティを読み込む
            if (!properties.e) {
                // Saved properties are read only while properties.e is false; each stored key
                // whose entry in properties.a is null is copied, so values already set win over
                // saved ones.
                String savedProperties = applicationContext.getSharedPreferences("appsflyer-data", 0)
                        .getString("savedProperties", null);
                if (savedProperties != null) {
                    AFLogger.b("Loading properties..");
                    try {
                        JSONObject object = new JSONObject(savedProperties);
                        Iterator<String> keys = object.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            if (properties.a.get(key) == null) {
                                properties.a.put(key, object.getString(key));
                            }
                        }
                        // Set only after every key is parsed; on JSONException it stays false,
                        // keys copied before the failure remain, and the next run retries the
                        // load.
                        properties.e = true;
                    } catch (JSONException e) {
                        AFLogger.a(e);
                    }
                    AFLogger.b("Done loading properties: " + properties.e);
                }
            }

            // Below API 14 the Foreground path is skipped, f stays null, and mAppsFlyerLib.a is
            // called directly with the application context.
            if (Build.VERSION.SDK_INT >= 14) {
                Foreground.a(this);
                mAppsFlyerLib.f = new AppsFlyerLib$1(mAppsFlyerLib);
                Foreground.a().a = mAppsFlyerLib.f;
            } else {
                AFLogger.c("SDK<14 call trackAppLaunch manually");
                mAppsFlyerLib.a(getApplicationContext());
            }
        }
    }

    protected void setupMarketingCloud() {
        String marketingCloudAccessToken = getString(R.string.marketing_cloud_access_token);
        String marketingCloudAppId = getString(R.string.marketing_cloud_app_id);
        String gcmSenderId =  "YOUR_GCM_SENDER_ID";
        // marketing cloud accessToken check
        if( marketingCloudAccessToken.isEmpty() || marketingCloudAppId.isEmpty() ) {
            // Reached when either the access token or the app id resource is empty; the SDK is
            // then never initialized.
            return;
        }

        // Marketing Cloud Settings
        MarketingCloudSdk.init(this,
                MarketingCloudConfig.builder()
                        .setApplicationId(marketingCloudAppId)
                        .setAccessToken(marketingCloudAccessToken)
                        .setGcmSenderId(gcmSenderId)
                        .build(),
                new MarketingCloudSdk.InitializationListener() {
                    @Override
                    public void complete(InitializationStatus status) {
                        // Only a usable status that completed with degraded functionality and
                        // reports a location error shows a Google Play services error
                        // notification, passing the reported Play services status code.
                        if(status.isUsable()) {
                        if(status.status() == InitializationStatus.Status.COMPLETED_WITH_DEGRADED_FUNCTIONALITY) {
                            if (status.locationsError()) {
                                GoogleApiAvailability.getInstance()
                                        .showErrorNotification(
                                                YLApplication.this,
                                                status.locationPlayServicesStatus()
                                        );
                            } else if (status.messagingPermissionError()) {
                            }
                        }
                    }
                }
        });
    }

    protected void setupStetho() {
        // Stetho is enabled only when the installed build carries FLAG_DEBUGGABLE.
        if(isDebuggable()) {
            Stetho.initializeWithDefaults(this);
        }
    }

    protected void setupRxJava2() {
        // Replacing the global handler stops RxJava from passing undeliverable errors to the
        // thread's uncaught-exception handler, which would otherwise crash the app.
        RxJavaPlugins.setErrorHandler(new Consumer() {
            @Override
            public final void accept(Object e) {
                if(e instanceof UndeliverableException)
                    e = ((UndeliverableException)e).getCause();

                // 配信できなかった例外は握りつぶしてクラッシュさせない
            }
        });
    }

    public boolean isDebuggable() {
        return isDebuggable(this);
    }

    public static boolean isDebuggable(final Application activity) {
        // True when FLAG_DEBUGGABLE is set in the app's ApplicationInfo flags.
        return (0 != (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
    }

    public static boolean isDebuggable(final Activity activity) {
        return isDebuggable(activity.getApplication());
    }

    //シングルトン生成しにくい...
    public AppComponent getApplicationComponent() {
        return getApplicationComponent(this);
    }

    public static AppComponent getApplicationComponent(final Context context) {
        // The Context given on the first call is the one passed to OkHttpClientModule; contexts
        // given on later calls are ignored.
        if (null == applicationComponent) {
            applicationComponent = createApplicationComponent(context);
        }
        return applicationComponent;
    }

    public static AppComponent createApplicationComponent(final Context context) {
        // Returns a fresh component on each call; getApplicationComponent is the caching path.
        return DaggerAppComponent.builder()
                .okHttpClientModule(new OkHttpClientModule(context))
                .requestCacheObservableModule(new RequestCacheObservableModule())
                .build();
    }

    protected void startCrashlytics() {
        // Crashlytics core is disabled when isPreview finds the activation code resource empty.
        Fabric.with(this,
                new Crashlytics.Builder()
                        .core(new CrashlyticsCore.Builder()
                                .disabled(isPreview())
                                .build())
                        .build());
    }

    protected void setupPuree(final Context context, final RequestCacheObservable requestCacheObservable) {
        PureeConfiguration.Builder builder = new PureeConfiguration.Builder(context);
        // Puree work is scheduled on this single-thread pool.
        builder.executor = Executors.newScheduledThreadPool(1);

        // Puree outputs
        PureeOutput YLOutApi = new YLOutApi(this, requestCacheObservable);

        // Outputs already registered for YLFavoriteLog are kept and YLOutApi is appended, so an
        // existing list gains this output instead of being replaced.
        List<PureeOutput> logOutputs = builder.sourceOutputMap.get(YLFavoriteLog.class);

        if (logOutputs == null) {
            logOutputs = new ArrayList<PureeOutput>();
        }

        logOutputs.add(YLOutApi);
        builder.sourceOutputMap.put(YLFavoriteLog.class, logOutputs);

        PureeConfiguration config;

        // 以下 puree.PureeConfiguration のコードを利用し、改造
        if (builder.gson == null) {
            builder.gson = new Gson();
        }

        if (builder.storage == null) {
            builder.storage = new PureeSQLiteStorage(builder.context);
        }

        if (builder.executor == null) {
            builder.executor = PureeConfiguration.newExecutor();
        }
        // Builds the configuration straight from the builder's fields, with gson and storage
        // defaulted above to a plain Gson and SQLite storage when unset.
        config = new PureeConfiguration(builder.context, builder.gson, builder.sourceOutputMap, builder.storage, builder.executor);

        Puree.initialize(config);
    }

    public YLMusicPlayer getMusicPlayer() {
        // Created lazily with the application context, so the player does not hold an Activity.
        if (musicPlayer == null) {
            musicPlayer = new YLMusicPlayer(getApplicationContext());
        }
        return musicPlayer;
    }

    public void clearMusicPlayer() {
        // Only drops the reference and clears hasMusic; the next getMusicPlayer call builds a new
        // player.
        hasMusic = false;
        musicPlayer = null;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    public Boolean isPreview() {
        return isPreview(this);
    }

    public static boolean isPreview(final Context context) {
        String activationCode = context.getString(R.string.activation_code);
        // An empty activation_code resource marks a preview build.
        return activationCode.isEmpty();
    }

    /**
     * TabbarJSONの設定
     * appearance のカテゴリを設定として config に格納する
     */
    public void setTabbarJson(YLTabbarJSON json) {
        // The map is replaced, not merged, so keys from an earlier tab-bar JSON vanish;
        // json.feed.category must be non-null.
        tabbarJson = json;
        config = new HashMap<String, String>();

        for (final YLCategory tag : tabbarJson.feed.category) {
            Uri uri = Uri.parse(tag._scheme);
            // getFragment returns the decoded part after '#'. Example: a scheme ending in
            // #!/appearance?tint stores key tint with the category's _term as value.
            String fragment = uri.getFragment();

            // Categories whose scheme has no fragment or another prefix are skipped.
            if (fragment != null && fragment.startsWith("!/appearance?")) {
                String key = fragment.substring("!/appearance?".length());
                String value = tag._term;
                config.put(key, value);
            }
        }
    }

    /**
     * Receives the tab-bar JSON, either at once from the stored copy or, after a fetch, on the
     * main thread.
     */
    public interface OnRetrieveTabbarJSONListener {
        void onRetrieve(YLTabbarJSON tabbarJSON);
    }

    public void getAndSetupTabbarJSON(final OnRetrieveTabbarJSONListener listener) {
        // A stored JSON is delivered synchronously on the caller's thread and no request is made.
        if (tabbarJson != null) {
            listener.onRetrieve(tabbarJson);
            return;
        }

        // The URL is fetched through the request cache and parsed on the io scheduler; only the
        // result reaches the main thread. Calls made while a fetch is running each start their own
        // request.
        Observable.just(YLAPIUtil.getAbsoluteUrl(this, "api/tabbar"))
                .subscribeOn(Schedulers.io())
                .flatMap(new Function<String, Observable<Response>>() {
                    @Override public Observable<Response> apply(String s) {
                        Request.Builder req = new Request.Builder().url(s).method("GET", (RequestBody) null);
                        return requestCacheObservable.create(YLApplication.this, req);
                    }
                })
                .map(new Function<Response, YLTabbarJSON>() {
                    @Override
                    public YLTabbarJSON apply(Response response) throws IOException, IllegalAccessException, InstantiationException {
                        return new Gsonizer<>(YLTabbarJSON.class).apply(response);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<YLTabbarJSON>() {
                    @Override public void accept(final YLTabbarJSON json) {
                        // Stores the JSON and rebuilds config before the listener is posted, so
                        // the listener can already read getConfig values.
                        setTabbarJson(json);
                        // Posting defers the listener to a later main-loop pass instead of running
                        // it inside the subscriber.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onRetrieve(json);
                            }
                        });
                    }
                }, new Consumer<Throwable>() {
                    // The listener is never called and tabbarJson stays null, so the next call
                    // retries the request.
                    @Override public void accept(Throwable throwable) {
                        // 取得失敗時は何もしない
                    }
                });
    }

    @Deprecated
    public YLTabbarJSON getTabbarJson() {
        // Null until a tab-bar JSON has been set.
        return tabbarJson;
    }

    /**
     * getConfig()
     * 色など設定取得用
     */
    public String getConfig(String key) {
        // Null for a key with no appearance entry; config itself is null before onCreate runs.
        return config.get(key);
    }

    /**
     * getIconPath
     * iconがUrl形式でない時はstatic/2x/icon内の物を参照させる
     * if http or https, return input
     * else http://icons.example/static/2x/icon/<input>
     */
    public static String getIconPath(String input) {
        String res = "";
        // The check is case-sensitive, so an input starting with HTTPS: is prefixed; a null input
        // throws NullPointerException.
        if (input.startsWith("http:") || input.startsWith("https:")) {
            res = input;
        } else {
            res = "http://icons.example/static/2x/icon/" + input;
        }
        return res;
    }

    public static boolean isIntentAvailable(Context context, String action) {
        Intent intent = new Intent(action);

        // MATCH_DEFAULT_ONLY limits the query to activities declaring CATEGORY_DEFAULT, the ones
        // startActivity can resolve an implicit intent to.
        List<ResolveInfo> resolves = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return resolves.size() > 0;
    }

    @SuppressLint("NewApi")
    public static int getDisplayWidth(Context context) {
        // Returns -1 when context is null; API 13 and above read Display.getSize, older versions
        // getWidth.
        int width = -1;
        if (context == null) {
            width = -1;

        } else {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (Build.VERSION.SDK_INT >= 13) {
                Point size = new Point();
                wm.getDefaultDisplay().getSize(size);
                width = size.x;
            } else {
                width = wm.getDefaultDisplay().getWidth();
            }
        }
        return width;
    }

    @SuppressLint("NewApi")
    public static int getDisplayHeight(Context context) {
        int height = -1;
        int navBarHeight = 0;
        //タブバーの高さ 44 を差し引く
        int tabBarHeight = 44;
        // context must be non-null here.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (Build.VERSION.SDK_INT >= 13) {
            Point size = new Point();
            wm.getDefaultDisplay().getSize(size);
            height = size.y;
        } else {
            height = wm.getDefaultDisplay().getHeight();
        }
        // Density is floored before scaling. Example: density 2.625 floors to 2, giving 88 px for
        // the tab bar, so a 1920 px height yields 1832 on API 11 and above.
        tabBarHeight = (int) Math.floor(getDensity(context)) * tabBarHeight;
        //API 11 未満ではさらに 22 を差し引く
        if (Build.VERSION.SDK_INT < 11) {
            navBarHeight = (int) Math.floor(getDensity(context)) * 22;
        }
        return height - tabBarHeight - navBarHeight;
    }

    public static float getDensity(Context context) {
        // Measured once from the default display; later calls return the cached value whatever
        // context they pass.
        if (density <= 0) {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            density = metrics.density;
        }
        return density;
    }

    public static int getAdditionalPadding(Context context) {
        // Rounded up, so density 1.5 gives 2 and 3.0 gives 3.
        return (int) Math.ceil(getDensity(context));
    }

    @Deprecated
    /**
     * 引数で与えられたビットマップをCornerRadius の角丸にして返します。
     */
    public static Bitmap getRoundedCornerBitmap(final Bitmap input, final int round) {
        // Output is a new ARGB_8888 bitmap of the input's size; the input is not modified.
        Bitmap output = Bitmap.createBitmap(input.getWidth(), input.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0,
                input.getWidth(), input.getHeight());
        final RectF r_f = new RectF(rect);
        final float roundPc = round;

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        // round serves as both x and y corner radius in pixels; only this shape's alpha matters
        // for the next step.
        canvas.drawRoundRect(r_f, roundPc, roundPc, paint);

        // SRC_IN keeps source pixels only where the destination is opaque, so the input shows
        // inside the rounded rectangle and the corners stay transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(input, rect, rect, paint);
        return output;
    }

    /**
     * Synchronized so concurrent callers build at most one tracker; returns null when the tracking
     * id resource is empty, so callers must check.
     */
    public synchronized Tracker getTracker() {
        // AnalyticsTrackingIdがない場合はGoogleAnalyticsを使用しない
        if( getString(R.string.ga_trackingId).isEmpty() ) {
            return null;
        }
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            tracker = analytics.newTracker(getString(R.string.ga_trackingId));
            tracker.enableAdvertisingIdCollection(true);
        }
        return tracker;
    }

    public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE removes the cap on listed services; the first entry matching both this
        // package and the class name decides the result.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (context.getPackageName().equals(service.service.getPackageName()) && serviceClass.getName().equals(service.service.getClassName())) {
                // started is true only for a service that was started, so one that is merely bound
                // yields false.
                return service.started;
            }
        }
        return false;
    }
}
