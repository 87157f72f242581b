/*
 * Handles Google Cloud Messaging callbacks. On registration, it builds a GET request to the app's
 * device-register API with the token and an optional referrer, then sends it through an injected
 * RequestCacheObservable. Incoming messages are either silent pushes, handed to the notifier, or
 * messages with an id, which are shown as notifications and logged as analytics events.
 */
package li.yapp;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import io.reactivex.functions.Consumer;

import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.config.YLDefaultManager;
import li.yapp.sdk.model.YLGoogleAnalytics;
import li.yapp.sdk.model.YLNotifier;
import li.yapp.sdk.module.DaggerAppComponent;
import li.yapp.sdk.module.OkHttpClientModule;
import li.yapp.sdk.module.RequestCacheObservableModule;
import li.yapp.sdk.rx.request.RequestCacheObservable;
import li.yapp.sdk.util.YLAPIUtil;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;

public class GCMIntentService extends GCMBaseIntentService {

  public GCMIntentService() {
    super("YOUR_GCM_SENDER_ID"); // senderID
    // Field initializers run after super() and before this body, so requestCache already holds the
    // instance that Dagger injects into.
    DaggerAppComponent.builder()
        .okHttpClientModule(new OkHttpClientModule(this, false))
        .requestCacheObservableModule(new RequestCacheObservableModule())
        .build()
        .inject(requestCache);
  }

  RequestCacheObservable requestCache =  new RequestCacheObservable();

  @Override
  public void onRegistered(Context context, String regId) {
    YLAPIUtil.Endpoint gcmEndpoint = YLAPIUtil.endpoint(context);
    String scheme = gcmEndpoint.getScheme();
    String host = gcmEndpoint.getHost();
    int port = gcmEndpoint.getPort();
    String referrer = YLDefaultManager.getInstance(context).getReferrer();

    String url = null;
    // The request is sent only when both the endpoint host and the registration token are
    // non-empty. Otherwise url stays null and the send below is skipped.
    if (host != null && !host.isEmpty()) {
      if (regId != null && !regId.isEmpty()) {
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder();
        // The result has the path api/device/register and a token query parameter. OkHttp's
        // HttpUrl leaves the port out of the string when it is the scheme's default.
        urlBuilder
            .host(host)
            .scheme(scheme)
            .port(port)
            .addPathSegment("api")
            .addPathSegment("device")
            .addPathSegment("register")
            .addQueryParameter("token", regId);

        // The referrer parameter is added only when a non-empty referrer is stored.
        if (referrer != null && !referrer.isEmpty()) {
          urlBuilder.addQueryParameter("referrer", referrer);
        }
        url = urlBuilder.build().toString();
      }
    } else {
      Log.e("gcm_host error", "undefined host");
    }
    if (url != null && !url.isEmpty()) {
      Request.Builder request = new Request.Builder()
          .url(url)
          .method("GET", (RequestBody) null);

      // The response is discarded and the error is logged. The error consumer stops RxJava from
      // routing failures to its global error handler.
      requestCache.create(context, request)
          .subscribe(new Consumer() {
            @Override
            public final void accept(Object o) {
            }
          }, new Consumer() {
            @Override
            public final void accept(Object o) {
              // RxJava passes the Throwable as an untyped Object here, so the cast is needed.
              Log.e("gcm_register error", "device registration failed", (Throwable) o);
            }
          });
    }
  }

  @Override
  public void onUnregistered(Context context, String regId) {
  }

  @Override
  public void onError(Context context, String errorId) {
  }

  @Override
  public void onMessage(Context context, Intent intent) {
    String text = intent.getStringExtra("message");
    String messageIdStr = intent.getStringExtra("id");
    String contentAvailable = intent.getStringExtra("content-available");
    // A silent push takes precedence over a message id.
    if (contentAvailable != null && contentAvailable.equals("1")) {
      YLNotifier.getInstance(context).notifyGCMSilent(requestCache);
    } else if (messageIdStr != null && !messageIdStr.isEmpty()) {
      final String title = "プッシュ通知";
      final String category = "開封";
      YLNotifier.getInstance(context).notifyGCMMessage(messageIdStr, text);
      // The two literals are sent as the analytics event's title and category, and the message
      // text is sent as its label.
      YLGoogleAnalytics.trackEvent((YLApplication)getApplication(), title, category, text);
    }
  }
}
