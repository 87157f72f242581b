/*
 * Runs the activation and email sign-in requests and turns their responses into parsed JSON. A
 * shared instance is bound to whichever activity was last passed to defaultCenter. Each request
 * method builds an Rx chain that sends a request through that activity's request-cache observable
 * on the io scheduler, parses the Response with Gsonizer, delivers the result on the main thread,
 * and sends a local broadcast when the chain ends.
 */
package li.yapp.sdk.model;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;

import li.yapp.sdk.config.YLActivationCodeManager;
import li.yapp.sdk.model.gson.fragmented.YLAppJSON;
import li.yapp.sdk.model.gson.fragmented.YLTabbarJSON;
import li.yapp.sdk.rx.Gsonizer;
import li.yapp.sdk.util.YLAPIUtil;
import li.yapp.sdk.view.YLSupportFragmentActivity;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class YLActivationCenter {

    /**
     * Shared instance; the constructor also overwrites it, so the most recently constructed object
     * is the one defaultCenter returns.
     */
    private static YLActivationCenter instance;

    private YLSupportFragmentActivity activity;

    public YLActivationCenter(){
        instance = this;
    }

    public static YLActivationCenter defaultCenter(YLSupportFragmentActivity activity){
        if(instance == null){
            instance = new YLActivationCenter();
        }
        // The activity is replaced on every call, so requests and broadcasts use the latest
        // activity passed in, not the first.
        instance.activity = activity;
        return instance;
    }

    /**
     * Sends an intent with the action string below through the activity's LocalBroadcastManager;
     * receivers must register for that action with the same local manager to receive it.
     */
    public void didFinishActivatingNotification() {
        final String YLActivationCenterDidFinishActivatingNotification = "YLActivationCenterDidFinishActivatingNotification";
        Intent intent = new Intent(YLActivationCenterDidFinishActivatingNotification);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    // 有効化リクエストを呼び出すために通信を行い、その結果をObservableとして返す
    public Observable<YLTabbarJSON> activateWithActivationCodeObservable(String activationCode){
        // The code is stored and the URL is built when this method is called, before any
        // subscription, so both happen even if the returned Observable is never subscribed.
        YLActivationCodeManager.getInstance(activity).setActivationCode(activationCode);
        final String url = YLAPIUtil.getAbsoluteUrl(activity, "api/tabbar");

        return Observable.just(url)
                         .subscribeOn(Schedulers.io())
                         .flatMap(new Function() {
                             @Override
                             public Object apply(Object o) {
                                 String realtimeUrl = (String) o;
                                 Request.Builder request = new Request.Builder()
                                         .url(realtimeUrl)
                                         .method("GET", (RequestBody) null);
                                 return activity.getRequestCacheObservable().create(activity, request);
                             }
                         })
                         .map(new Function<Object, Object>() {
                             @Override
                             public Object apply(@io.reactivex.annotations.NonNull Object o) throws IOException, IllegalAccessException, InstantiationException {
                                 Response response = (Response)o;
                                 // IOException or reflection exceptions thrown while parsing end
                                 // the chain through onError rather than being caught here.
                                 return new Gsonizer<>(YLTabbarJSON.class).apply(response);
                             }
                         })
                         .observeOn(AndroidSchedulers.mainThread())
                         .doOnTerminate(new Action() {
                             @Override
                             public void run() {
                                 didFinishActivatingNotification();
                             }
                         });
    }

    // email/password で認証リクエストを発行し、その結果をObservableとして返す
    public Observable<YLAppJSON> authorizeWithEmailObservable(final String email, final String password){
        // Null credentials give an Observable that fails with IllegalArgumentException when
        // subscribed; that path has no subscribeOn and sends no broadcast.
        if (email == null || password == null) {
            return Observable.just((Object) "")
                             .map(new Function() {
                                 @Override
                                 public Object apply(Object o) {
                                     throw new IllegalArgumentException("email or password is not found");
                                 }
                             });
        }
        final String url = YLAPIUtil.getAbsoluteUrl(activity, "api/app");
        return Observable.just(url)
                         .subscribeOn(Schedulers.io())
                         .flatMap(new Function() {
                             @Override
                             public Object apply(Object o) {
                                 String realtimeUrl = (String) o;
                                 // Credentials are sent as a form-encoded POST body.
                                 FormBody form = new FormBody.Builder()
                                         .add("email", email)
                                         .add("password", password)
                                         .build();

                                 Request.Builder request = new Request.Builder()
                                         .url(realtimeUrl)
                                         .method("POST", form);

                                 return activity.getRequestCacheObservable().create(activity, request);
                             }
                         })
                         .map(new Function<Object, Object>() {
                             @Override
                             public Object apply(@io.reactivex.annotations.NonNull Object o) throws IOException, IllegalAccessException, InstantiationException {
                                 Response response = (Response) o;
                                 return new Gsonizer<>(YLAppJSON.class).apply(response);
                             }
                         })
                         .observeOn(AndroidSchedulers.mainThread())
                         .doOnTerminate(new Action() {
                             @Override
                             public void run() {
                                 didFinishActivatingNotification();
                             }
                         });
    }
}
