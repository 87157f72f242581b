/*
 * Sends a request built from a builder, parses the response with Gsonizer and hands the result to
 * callbacks. request shows a progress dialog on the main thread and has the dialog object execute
 * the request on an IO thread, where the response is also parsed. It then switches back to the
 * main thread, hides the dialog when the stream ends, and delivers the value to onSuccess or any
 * error to onError. The returned Disposable cancels delivery.
 */
package li.yapp.sdk.rx.request;

import android.content.Context;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import li.yapp.sdk.interfaces.YLProgressDialogInterface;
import li.yapp.sdk.interfaces.YLSimpleProgressDialogInterface;
import li.yapp.sdk.rx.Gsonizer;

import okhttp3.Request;

public class RequestObservable<T> {

    Request.Builder builder;
    Class<T> type;
    Consumer<? super T> onSuccess;
    Consumer<Throwable> onError;


    public RequestObservable(String url, Class<T> type, Consumer<? super T> onSuccess, Consumer<Throwable> onError)  {
        // The body is null because OkHttp rejects a request body for GET.
        this(new Request.Builder().url(url).method("GET",null),type,onSuccess,onError);
    }
    public RequestObservable(Request.Builder builder, Class<T> type, Consumer<? super T> onSuccess, Consumer<Throwable> onError) {
        this.builder = builder;
        this.type = type;
        this.onSuccess = onSuccess;
        this.onError = onError;
    }

    public Disposable request(final YLProgressDialogInterface progressDialog){
        return
                Observable.just(builder)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnEach(notification -> progressDialog.showProgressDialog())
                .observeOn(Schedulers.io())
                .flatMap(progressDialog::callRequestCache)
                .map(new Gsonizer<T>(type))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(AndroidSchedulers.mainThread())
                .doOnTerminate(progressDialog::hideProgressDialog)
                .flatMap((o) -> Observable.create(
                        new ObservableOnSubscribe<T>() {
                            @Override
                            public void subscribe(ObservableEmitter<T> emitter) {
                                if (emitter.isDisposed()) return;
                                emitter.onNext(o);
                                emitter.onComplete();

                            }
                        }
                )
        ).subscribe(onSuccess, onError);
    }

    /**
     * Builds the simple dialog interface from the context and the cache observable, then runs the
     * same pipeline.
     */
    public Disposable request(Context context,RequestCacheObservable requestCacheObservable){
return request(YLSimpleProgressDialogInterface.createInstance(context,requestCacheObservable));
    }
}
