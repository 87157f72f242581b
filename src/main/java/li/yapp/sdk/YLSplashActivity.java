/*
 * Splash screen that chooses an activation code, activates the app with it, and then opens the
 * welcome screen or the main screen, or waits for music data first. onResume looks for the code in
 * the "code" extra, then in a view intent's "code" query parameter, then in the stored code; a
 * code taken from the intent clears the HTTP cache and the notification log database. When the
 * code differs from a non-empty original code, the tabbar feed is fetched to decide whether
 * switching is allowed, which may need a purchase check; otherwise the code is activated directly.
 * Each activation callback ends in activationCenterDidFinishActivating.
 */
package li.yapp.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Window;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.google.common.collect.Collections2;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.config.YLActivationCodeManager;
import li.yapp.sdk.model.YLActivationCenter;
import li.yapp.sdk.model.YLIabHelper;
import li.yapp.sdk.model.gson.YLContributor;
import li.yapp.sdk.model.gson.YLLink;
import li.yapp.sdk.model.gson.fragmented.YLMusicJSON;
import li.yapp.sdk.model.gson.fragmented.YLTabbarJSON;
import li.yapp.sdk.rx.request.RequestObservable;
import li.yapp.sdk.util.YLAPIUtil;
import li.yapp.sdk.view.YLSupportFragmentActivity;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

public class YLSplashActivity extends YLSupportFragmentActivity {

    final static String TAG = YLSplashActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, because Android rejects window
        // features once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash);
    }


    @Override
    protected void onResume() {
        super.onResume();

        final YLActivationCenter center = YLActivationCenter.defaultCenter(this);

        Intent intent     = getIntent();
        final YLActivationCodeManager manager = YLActivationCodeManager.getInstance(this);
        // The original code is read before any new code is stored, so it can be compared with the
        // new one later and activated again if switching is refused.
        final String originalActivationCode = manager.getOriginalActivationCode();

        String activationCode = intent.getStringExtra("code");

        // An empty extra counts as no extra, which lets the custom URL scheme below supply the
        // code instead.
        if(activationCode != null && !activationCode.isEmpty()){
            clearCache(this, getOkHttpClient());
        }else {
            activationCode = null;
        }

        // カスタムURLスキーム対応
        if(activationCode == null && Intent.ACTION_VIEW.equals(intent.getAction())){
            Uri data = intent.getData();
            if(data != null) {
                // getQueryParameter gives null when the URI has no "code" parameter; the cache is
                // still cleared in that case, and the stored code is then used as the fallback.
                activationCode = data.getQueryParameter("code");
                clearCache(this, getOkHttpClient());
            }
        }

        if(activationCode == null || activationCode.isEmpty()) {
            activationCode = manager.getActivationCode();
        }

        // アクティベーションコードがなく、プレビューモードの場合はログイン画面へ
        if(activationCode == null || activationCode.isEmpty()){
            // Without any code, a preview build opens the activation screen for a result, while
            // other builds just stay on the splash screen.
            if(YLApplication.isPreview(this)) {
                startActivityForResult(new Intent(this, YLActivationActivity.class), 0);
            }
            return;
        }

        // GCMレジストレーション
        GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");

        // The switching check runs only when a stored original exists and differs from the new
        // code. For example, original "A" and new "B" go through the tabbar check, while an empty
        // original or a repeat of "A" goes to the direct activation in the else branch.
        if(!originalActivationCode.equals(activationCode) && !originalActivationCode.isEmpty()) {

            // 切り替え制限チェック
            final String target = YLAPIUtil.getAbsoluteUrl(this, "api/tabbar");

            // Effectively final copy of the code, so the lambdas below can capture it.
            final String finalActivationCode = activationCode;

            // アクティベーションコードをセット
            manager.setActivationCode(activationCode);
            // The new code is saved and the cache cleared before the request is sent, so the new
            // code is already stored even when a branch below activates the original code again.
            clearCache(this, getOkHttpClient());

            final RequestObservable<YLTabbarJSON> tabbarObservable = new RequestObservable<>(target, YLTabbarJSON.class,
                    json -> {

                        // disposable is set only when the purchase check starts; if it is still
                        // null at the end, no branch has taken charge and the original code is
                        // activated again.
                        Disposable disposable = null;
                        if(json != null && json.feed != null && json.feed.contributor != null) {
                            // ジャンルを切り替え無し・ありで分別
                            Collection<YLContributor> allDontSwitchIDs = Collections2.filter(json.feed.contributor,
                                    input -> input.switching_restriction == 1 && input.hasActivationCode(finalActivationCode));
                            Collection<YLContributor> onlyIDs = Collections2.filter(json.feed.contributor,
                                    input -> input.switching_restriction == 0 && input.hasActivationCode(finalActivationCode));

                            // A free match wins even when restricted matches also exist, and the
                            // return skips the fallback activation at the end of the callback.
                            if(onlyIDs.size() > 0) {
                                // アクティベート
                                center.activateWithActivationCodeObservable(finalActivationCode)
                                        .subscribe(tabbarJSON -> activationCenterDidFinishActivating(tabbarJSON), error -> {
                                    error.printStackTrace();
                                    Toast.makeText(YLSplashActivity.this, R.string.no_data_found, Toast.LENGTH_LONG).show();
                                });
                                return;
                            }
                            else if(allDontSwitchIDs.size() > 0){
                                // GooglePlay スイッチング対応ジャンルなら課金処理
                                final YLIabHelper helper = new YLIabHelper(YLSplashActivity.this);
                                // any() emits true as soon as one successful product's id equals,
                                // ignoring case, the name of a restricted contributor; for
                                // example, product "Genre1" matches contributor name "genre1". It
                                // emits false when the products run out with no match.
                                disposable = helper.check()
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .any(product -> product.success && Collections2.transform(allDontSwitchIDs, input -> input.name.toLowerCase()).contains(product.id.toLowerCase()))
                                        .subscribeOn(Schedulers.io())
                                        .subscribe(isPurchase -> {
                                            try {
                                                // The billing helper is closed before the result is
                                                // acted on, whether or not a purchase was found.
                                                helper.close();
                                            } catch (Exception e) {
                                                // 終了時の例外は無視する
                                            }
                                            if(isPurchase){
                                                // 購入済みコード
                                                // tabbarを取得
                                                center.activateWithActivationCodeObservable(finalActivationCode)
                                                        .subscribe(tabbarJSON -> activationCenterDidFinishActivating(tabbarJSON), error -> {
                                                    error.printStackTrace();
                                                    Toast.makeText(YLSplashActivity.this, R.string.no_data_found, Toast.LENGTH_LONG).show();
                                                });

                                            } else {
                                                // 無料ジャンルのコードかどうかの判定
                                                Collection<YLContributor> onlyIDsFree = Collections2.filter(json.feed.contributor, input -> input.switching_restriction == 0 && input.hasActivationCode(finalActivationCode));
                                                // 無料ジャンルのコードを使う
                                                if(!onlyIDsFree.isEmpty()) {
                                                    center.activateWithActivationCodeObservable(finalActivationCode)
                                                            .subscribe(tabbarJSON -> activationCenterDidFinishActivating(tabbarJSON), error -> {
                                                        error.printStackTrace();
                                                        Toast.makeText(YLSplashActivity.this, R.string.no_data_found, Toast.LENGTH_LONG).show();
                                                    });
                                                    // 購入済ジャンルのコードがない場合は元にもどす
                                                } else {
                                                    // With no purchase and no free match, the app is
                                                    // activated with the original code again.
                                                    center.activateWithActivationCodeObservable(originalActivationCode)
                                                            .subscribe(tabbarJSON -> activationCenterDidFinishActivating(tabbarJSON), error -> {
                                                        error.printStackTrace();
                                                        Toast.makeText(YLSplashActivity.this, R.string.no_data_found, Toast.LENGTH_LONG).show();
                                                    });
                                                }
                                            }

                                        }, error -> {
                                            // For error types other than the four checked, the
                                            // message stays empty and the dialog shows only its OK
                                            // button; no activation is started on this path.
                                            String message = "";
                                            if (error instanceof YLIabHelper.ConnectionError) {
                                                message = "エラーが発生しました。しばらくして再度お試しください";
                                            } else if (error instanceof YLIabHelper.QueryInventoryFinshedError) {
                                                message = "エラーが発生しました。しばらくして再度お試しください";
                                            } else if (error instanceof YLIabHelper.PurchaceFinishResultError) {
                                                message = "エラーが発生しました。: " + ((YLIabHelper.PurchaceFinishResultError) error).getResult().getMessage();
                                            } else if (error instanceof YLIabHelper.PayloadError) {
                                                message = "エラーが発生しました。ログインエラーです";
                                            }
                                            // アラートの表示
                                            AlertDialog.Builder alert = new AlertDialog.Builder(YLSplashActivity.this);
                                            alert.setMessage(message);
                                            alert.setPositiveButton("OK", null);
                                            alert.create().show();
                                        });

                            }
                        }

                        // 上記以外の場合は元のアクティベーションコードで再アクティベート
                        if (disposable == null) {
                            // Reached when the feed has no contributors or no contributor holds
                            // the new code, so the switch is refused and the original code is
                            // activated again.
                            center.activateWithActivationCodeObservable(originalActivationCode)
                                    .subscribe(tabbarJSON -> activationCenterDidFinishActivating(tabbarJSON), error -> {
                                error.printStackTrace();
                                Toast.makeText(YLSplashActivity.this, R.string.no_data_found, Toast.LENGTH_LONG).show();
                            });
                        }
                    },
                    error -> {
                        // A failed tabbar request is only logged; no activation follows, so the
                        // splash screen remains.
                        error.printStackTrace();
                    });

            // リクエスト送信
            tabbarObservable.request(this, getRequestCacheObservable());

        } else { // 元のコードと同じ、または元のコードがない場合
            // 取得してあるアプリ情報を更新
            center.activateWithActivationCodeObservable(activationCode).subscribe(tabbarJSON -> activationCenterDidFinishActivating(tabbarJSON), error -> {
                error.printStackTrace();
                Toast.makeText(YLSplashActivity.this, R.string.no_data_found, Toast.LENGTH_LONG).show();
            });
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * Builds the main-screen intent, passing on the notification identifier and data URI. NEW_TASK
     * and CLEAR_TASK are separate bits, so adding them equals OR-ing them, and the main screen
     * starts as the only activity in a new task.
     */
    public static Intent getNextIntent(Context context, Intent intent) {
        Intent nextIntent = new Intent(context, YLMainActivity.class);
        nextIntent.putExtra("notificationIdentifier", intent.getStringExtra("notificationIdentifier"));
        nextIntent.setData(intent.getData());
        nextIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return nextIntent;
    }

    public void activationCenterDidFinishActivating(YLTabbarJSON tabbarJSON) {
        // A null tabbar means activation failed: the stored code is cleared and the splash screen
        // closes.
        if (tabbarJSON == null) {
            YLActivationCodeManager.getInstance(this).clear();
            finish();
        } else {
            ((YLApplication) getApplication()).setTabbarJson(tabbarJSON);
            if (YLWelcomeActivity.hasWelcome(this, tabbarJSON)) {
                // go to welcome page
                Intent intent = getIntent();
                Intent nextIntent = new Intent(this, YLWelcomeActivity.class);
                nextIntent.putExtra("skipLoadedLink", true);
                nextIntent.putExtra("notificationIdentifier", intent.getStringExtra("notificationIdentifier"));
                nextIntent.setData(intent.getData());
                startActivity(nextIntent);
                finish();
            } else {
                Intent intent = getIntent();
                Intent nextIntent = getNextIntent(this, intent);

                // checkForMusic sets hasMusic; when it becomes true, the main screen is started
                // later from getMusicDetail's response instead of here.
                checkForMusic(tabbarJSON, nextIntent);

                if (!((YLApplication) getApplication()).hasMusic) {
                    startActivity(nextIntent);
                    finish();
                }
            }
        }
    }

    /**
     * Only the first link whose fourth path piece is "music" is fetched. "/api/x/music/1" splits
     * into ["", "api", "x", "music", "1"], so index 3 is "music". Shorter paths are no music
     * links.
     */
    private void checkForMusic(YLTabbarJSON finalTabbarJSON, Intent intent) {
        YLApplication application = (YLApplication)getApplication();
        List<YLTabbarJSON.Entry> entries = finalTabbarJSON.feed.entry;
        // Reset first, so a value left over from an earlier activation cannot keep the main screen
        // from starting.
        application.hasMusic = false;
        for(YLTabbarJSON.Entry entry : entries) {
            for(YLLink link : entry.link) {
                String path = Uri.parse(link._href).getPath();
                // A link with no path yields an empty array and so can never match.
                String[] linkToCheck = path == null ? new String[0] : path.split("/");
                if(linkToCheck.length > 3 && "music".equals(linkToCheck[3])) {
                    application.hasMusic = true;
                    RequestObservable<YLMusicJSON> musicObservable = new RequestObservable<>(link._href, YLMusicJSON.class,
                            musicJSON -> getMusicDetail(musicJSON, intent),
                            error -> {
                        error.printStackTrace();
                        Toast.makeText(this, R.string.no_data_found, Toast.LENGTH_LONG).show();
                    });

                    // リクエスト送信
                    musicObservable.request(this, getRequestCacheObservable());
                    break;
                }
            }

            // Breaks the outer loop too, so that across all entries only one music request is
            // sent.
            if (application.hasMusic) {
                break;
            }
        }
    }

    protected void getMusicDetail(YLMusicJSON musicJSON,Intent intent) {

        // Only the first link of the first music entry is requested, and its response is used only
        // as a signal to start the main screen. If the entry list is empty, nothing is started and
        // the splash screen remains.
        Iterator<YLMusicJSON.Entry> it = musicJSON.feed.entry.iterator();
        while (it.hasNext()) {
            YLMusicJSON.Entry entry = it.next();
            YLLink link = entry.link.get(0);
            RequestObservable<YLMusicJSON> musicInfoObservable = new RequestObservable<>(link._href, YLMusicJSON.class,
                    json -> {
                // intent here is the main-screen intent built by getNextIntent.
                startActivity(intent);
                finish();
            }, error -> {
                error.printStackTrace();
                Toast.makeText(this, R.string.no_data_found, Toast.LENGTH_LONG).show();
            });

            musicInfoObservable.request(this, getRequestCacheObservable());
            break;
        }
    }

    /**
     * Evicts every response in the OkHttp cache, if there is one, and only logs an IOException.
     * The notification log database is then deleted even when the client is null.
     */
    protected void clearCache(Context context, OkHttpClient okHttpClient) {
        // okhttpCacheの削除
        if (okHttpClient != null) {
            try {
                Cache cache = okHttpClient.cache();
                if (cache != null) {
                    cache.evictAll();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // DBファイル削除
        context.deleteDatabase("notification_log.sqlite");
    }
}
