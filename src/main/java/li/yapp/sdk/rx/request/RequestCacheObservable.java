/*
 * Wraps one blocking OkHttp call in a cold Observable. The client field is set by the members
 * injector, so injection has to happen before anyone subscribes. Each subscription builds a fresh
 * request from the shared builder and executes it synchronously on the subscribing thread. It
 * emits the response once and completes, or reports an error.
 */
package li.yapp.sdk.rx.request;

import android.content.Context;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class RequestCacheObservable {

    static final String TAG = RequestCacheObservable.class.getSimpleName();
    OkHttpClient client;
    String url;

    public void setUrl(String url) {
        this.url = url;
    }
    public RequestCacheObservable() {
    }

    public OkHttpClient getClient() {
return client;
    }
    public Observable<Response> create(final Context context, final Request.Builder builder ) {
        return Observable.create(
                new ObservableOnSubscribe<Response>() {
                    @Override
                    public void subscribe(ObservableEmitter<Response> emitter) {
                        // Avoids starting a network call for a subscriber that has already gone
                        // away.
                        if (emitter.isDisposed()) return;
                        Request request = builder.build();
                        try {
                            Call call = client.newCall(request);
                            Response response = call.execute();
                            // Success means a 2xx status. The emitted response stays open for
                            // downstream to read, while a failed one is closed here because nobody
                            // else receives it.
                            if (response.isSuccessful())  {
                                emitter.onNext(response);
                                emitter.onComplete();
                            } else {
                                response.close();
                                emitter.onError(new Throwable("Cant connect"));
                            }
                        }
                        catch (Exception e) {
                            // IOExceptions from execute and runtime errors are routed to the
                            // subscriber instead of escaping subscribe.
                            emitter.onError(e);

                        }
                    }
                }
        );
    }
}
