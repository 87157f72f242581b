/*
 * Builds the app's main screen once the application supplies a tab bar JSON, then keeps it in step
 * with the user's activation code. onCreate waits for that JSON and calls setupMain, which builds
 * the tab bar, action bar and custom assets and takes the launch intent's URI and notification
 * identifier only once. Each onResume checks the stored activation code; on success it may rebuild
 * the screen with a changed feed, shows the startup notification, and fetches notification JSON to
 * slide the main view aside for the first pull entry. The beacon service is bound on resume and
 * pause, and a local broadcast receiver runs only between them.
 */
package li.yapp.sdk;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import java.util.Iterator;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import li.yapp.sdk.animation.MarginAnimation;
import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.config.YLActivationCodeManager;
import li.yapp.sdk.config.YLRouter;
import li.yapp.sdk.fragment.YLRootFragment;
import li.yapp.sdk.model.YLActivationCenter;
import li.yapp.sdk.model.YLMusicPlayer;
import li.yapp.sdk.model.YLNotifier;
import li.yapp.sdk.model.YLRuntimePermission;
import li.yapp.sdk.model.gson.fragmented.YLNotifyNotificationJSON;
import li.yapp.sdk.model.gson.fragmented.YLTabbarJSON;
import li.yapp.sdk.service.YLBeaconService;
import li.yapp.sdk.util.YLGsonUtil;
import li.yapp.sdk.view.YLActionBar;
import li.yapp.sdk.view.YLCustomView;
import li.yapp.sdk.view.YLTabBar;

public class YLMainActivity extends YLFragmentActivity{

    /** 通知ID　バックグラウンド中に通知を受け取った場合の処理用*/
    String notificationIdentifier;
    /** The identifier last handed to the notifier, again once the location permission it may ask for is granted. */
    private String startupNotificationIdentifier;
    /** Whether setupMain has already taken the launch intent's URI and notification identifier. */
    private boolean launchIntentHandled;

    /** タブバーJson */
    YLTabbarJSON tabbarJSON;

    /** ビーコンサービスとの接続 */
    ServiceConnection beaconServiceConnection;

    /**
     * Registered in onResume and unregistered in onPause; plays track 0 only when a player exists,
     * is idle and still reports its first play, so broadcasts after playback has begun do nothing.
     */
    private BroadcastReceiver soundBallUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            YLMusicPlayer musicPlayer = ((YLApplication)getApplication()).getMusicPlayer();
            if(musicPlayer != null && !musicPlayer.isPlaying() && musicPlayer.getIsFirstMusicPlay()){
                musicPlayer.playAtIndex(0,false);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        YLApplication app = (YLApplication)getApplication();

        // タブバーJSONを取得し、メイン部分をセットアップする。
        app.getAndSetupTabbarJSON(new YLApplication.OnRetrieveTabbarJSONListener() {
            @Override
            public void onRetrieve(YLTabbarJSON json) {
                tabbarJSON = json;
                setupMain();
            }
        });
    }

    /**
     * タブバーなどメイン部分のセットアップ
     */
    protected void setupMain() {
        YLApplication app = (YLApplication) getApplication();
        // setupMain can run again from activationCenterDidFinishActivating, so this replaces the
        // whole content view and recreates both bars from the new JSON.
        setContentView(R.layout.activity_main);
        hasTabBar = true;

        // タブバー・ナビゲーションバーセットアップ
        app.tabBar = new YLTabBar(this);
        app.tabBar.draw(tabbarJSON);
        navigationBar = new YLActionBar(this, tabbarJSON);
        navigationBar.draw();
        // フォント・画像などのアセットを読み込む。
        YLCustomView.customActivityView(this);

        // 起動時にフェイクエントリーにリダイレクトされる可能性があるので処理する。
        Uri uri = launchIntentHandled ? null : this.getIntent().getData();
        if ( uri != null && uri.getQueryParameter("code") == null ) {
            YLRouter.redirectToFakeEntry(this, getRequestCacheObservable(), uri.toString());
        }
        // Same guard for the identifier: without it a rebuild would reload the identifier that
        // showStartupNotification already cleared and show it again.
        if (!launchIntentHandled) {
            notificationIdentifier = this.getIntent().getStringExtra("notificationIdentifier");
        }
        launchIntentHandled = true;

        setupAd();
    }

    /**
     * ビーコン判定開始、領域判定の有無をフラグで受け取り指定をする
     * @param detectRegion 領域判定の有無
     */
    private void bindBeaconService(final boolean detectRegion){
        final Intent intent = new Intent(this, YLBeaconService.class);

        // Each call makes a new connection and overwrites the field, so only the newest binding is
        // reachable from onDestroy.
        beaconServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // Sends the beacon update and region flag, then unbinds itself so each binding
                // lasts one exchange; a RemoteException is only printed and unbinding still
                // happens.
                IYLBeaconService service = IYLBeaconService.Stub.asInterface(iBinder);
                try {
                    service.updateBeacons();
                    service.canDetectRegion(detectRegion);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                // The field is cleared only if it still points at this connection; a newer call
                // may already have replaced it, and that one must stay for onDestroy.
                if (beaconServiceConnection == this) {
                    beaconServiceConnection = null;
                }
                unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {

            }
        };

        bindService(intent, beaconServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onResume() {
        super.onResume();

        // ユーザーが利用中のアクティベーションコードの取得
        YLActivationCodeManager codeManager = YLActivationCodeManager.getInstance(this);
        String activationCode = codeManager.getActivationCode();

        // アクティベーションコードからチェック
        Observable<YLTabbarJSON> observable = YLActivationCenter.defaultCenter(this).activateWithActivationCodeObservable(activationCode);
        observable.subscribe(new Consumer<YLTabbarJSON>() {
            @Override
            public void accept(YLTabbarJSON value) {
                activationCenterDidFinishActivating(value);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable value) {
                //アクティベーション失敗
            }
        });

        // GoogleAPIが使えるかどうかの判定
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        // Only a user-resolvable Play services error produces a notification; any other failure is
        // passed over and startup continues.
        if(result != ConnectionResult.SUCCESS) {
            if(googleAPI.isUserResolvableError(result)) {
                googleAPI.showErrorNotification(this, result);
            }
        }
        // Resume binds with region detection on and onPause binds with it off, so the service
        // learns the flag each time the screen gains or loses the foreground.
        bindBeaconService(true);
        LocalBroadcastManager.getInstance(this).registerReceiver(soundBallUpdateReceiver, new IntentFilter("YLSoundBallDidUpdateReceiver"));
    }

    @Override
    public void onPause(){
        super.onPause();
        bindBeaconService(false);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(soundBallUpdateReceiver);
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        YLApplication app = (YLApplication) getApplication();
        // The player is destroyed and removed from the application only when hasMusic is set and a
        // player exists.
        if(app.hasMusic){
            //アプリ内の音声再生
            YLMusicPlayer player = app.getMusicPlayer();
            if(player != null){
                player.destroy();
                app.clearMusicPlayer();
            }
        }
        if(beaconServiceConnection != null){
            // Unbinds a connection whose onServiceConnected has not run yet, since that callback
            // would otherwise have cleared the field.
            unbindService(beaconServiceConnection);
            beaconServiceConnection = null;
        }
    }

    private void showStartupNotification() {
        // 起動時に捕まえた通知があれば処理。
        YLNotifier.getInstance(this).notifyMessageOnStartup(notificationIdentifier, this.getRequestCacheObservable(), this);
        startupNotificationIdentifier = notificationIdentifier;
        notificationIdentifier = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        YLRuntimePermission runtimePermission = new YLRuntimePermission(this, requestCode);
        if(runtimePermission.checkGranted(permissions, grantResults)){
            //許可された場合
            switch(requestCode){
                // For a granted request 100 the saved identifier is restored and handed to the
                // notifier again; any other code skips the switch but still reaches
                // beforePermissionGranted.
                case 100:
                    notificationIdentifier = startupNotificationIdentifier;
                    showStartupNotification();
                    break;

            }
            runtimePermission.beforePermissionGranted();
        }
    }

    /**
     * ユーザーのアクティベーションコードのチェック結果を受けるコールバック
     * @param json アクティベーション結果のタブバーJSON
     */
    public void activationCenterDidFinishActivating(YLTabbarJSON json) {
        // タブバーJSONに更新があれば反映させる。
        if ( this.tabbarJSON != null && this.tabbarJSON.feed.updateComparison(json.feed) ) {
            ((YLApplication) getApplication()).setTabbarJson(json);
            tabbarJSON = json;
            setupMain();
        }
        // Runs after every successful activation, whether or not the screen was rebuilt.
        this.showStartupNotification();
        // インセットプッシュ判定
        YLNotifier.getInstance(this).retrieveNotificationJSON(this.getRequestCacheObservable(), new YLNotifier.OnRetrieveNotificationListener() {
            @Override
            public void onRetrieve(YLNotifyNotificationJSON notificationJson) {

                // Keeps entries whose parsed category is marked pull; only the first match is
                // shown, and with none nothing on screen changes.
                Iterator<YLNotifyNotificationJSON.Entry> filtered =
                        Collections2.filter(notificationJson.feed.entry, new Predicate<YLNotifyNotificationJSON.Entry>() {
                    @Override
                    public boolean apply(YLNotifyNotificationJSON.Entry item) {
                        boolean ret = false;
                        YLNotifyNotificationJSON.Entry.ParsedCategory parsedCategory = item.getParsedCategory(YLMainActivity.this);
                        ret = parsedCategory.isPull;
                        return ret;
                    }
                }).iterator();

                if (filtered.hasNext()) {

                    YLNotifyNotificationJSON.Entry entry = filtered.next();

                    YLNotifyNotificationJSON.Entry.ParsedCategory parsedCategory =
                            entry.getParsedCategory(YLMainActivity.this);

                    // Elements 4 and 5 of transform are the target margins; the animation moves
                    // the main view from margin 0 to them over 300 ms.
                    int twoThirdsX = parsedCategory.transform[4];
                    int twoThirdsY = parsedCategory.transform[5];

                    final View mainView = findViewById(R.id.main);
                    // If the main layout is not present the method returns before any pull views
                    // are looked up or touched.
                    if (mainView == null) {
                        return;
                    }
                    final View pullView = findViewById(R.id.pull_view);

                    final View pullViewCover = findViewById(R.id.pull_view_cover);

                    final MarginAnimation animation = new MarginAnimation(mainView, 0, twoThirdsX, 0, twoThirdsY);
                    animation.setDuration(300);

                    mainView.startAnimation(animation);
                    final View overlayForPull = findViewById(R.id.overlay_for_pull);
                    overlayForPull.setVisibility(View.VISIBLE);
                    // Tapping the overlay plays the reversed animation and hides the overlay,
                    // bringing the main view back.
                    overlayForPull.setOnClickListener(new View.OnClickListener() {

                        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                        @Override
                        public void onClick(View v) {
                            mainView.startAnimation(animation.reverse());
                            overlayForPull.setVisibility(View.GONE);
                        }
                    });

                    YLRootFragment rootFragment = new YLRootFragment();
                    Bundle args = new Bundle();
                    // The entry is serialized with Gson under "entry" for the fragment, and
                    // replace drops whatever fragment pull_view held before.
                    args.putString("entry", YLGsonUtil.gson().toJson(entry));
                    rootFragment.setArguments(args);

                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.pull_view, rootFragment)
                            .commit();

                    pullViewCover.setOnTouchListener(new View.OnTouchListener() {
                        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // Only ACTION_DOWN closes the panel, and returning false leaves the
                            // event unconsumed so it still reaches other handlers.
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                mainView.startAnimation(animation.reverse());
                                overlayForPull.setVisibility(View.GONE);
                            }
                            return false;
                        }
                    });
                }
            }
        });
    }



}
