/*
 * Keeps the last parsed result as a cache and builds a RequestObservable whose success callback
 * reports whether the new result differs from the cached one, compared by signature. bind must run
 * before call, because call reads url and onSuccess.
 */
package li.yapp.sdk.rx.request;

import io.reactivex.functions.Consumer;

import li.yapp.sdk.model.gson.YLCommonJSON;

public class RequestObservable2<T extends YLCommonJSON> {

    String url;
    Class<T> type;
    Consumer<StateCacheResponse<T>> onSuccess;
    Consumer<Throwable> onError;
    T cache=null;

    public RequestObservable2(Class<T> type) {
        this.type = type;
    }

    public void bind(String url,  Consumer<StateCacheResponse<T>> onSuccess, Consumer<Throwable> onError) {
        this.url      = url;
        this.onSuccess = onSuccess;
        this.onError   = onError;
    }

    public T getCache() {
        return cache;
    }

    public void setCache(T cache) {
        this.cache = cache;
    }

    public RequestObservable<T> call() {
//cacheがあるなら、cacheを消費する
        Consumer<T> onCheckedSuccess = result -> {
            // For example, on the first request the cache is null, so hasUpdate is true. If a
            // later result has the same signature, hasUpdate is false.
            boolean checked = cache ==null || !result.signature().equals(cache.signature());
            setCache(result);//この時点ではちゃんとしたリクエストということなのでcacheにセット
            onSuccess.accept(new StateCacheResponse(result,false,checked));
        };

        // Any cached value is delivered synchronously with isCache true, before the network
        // request starts. Exceptions thrown by that callback are discarded.
        if(cache!=null){
            try {
                onSuccess.accept(new StateCacheResponse(cache,true,false));
            }catch(Exception e){
            }
        }

        return new RequestObservable<T>(url, type, onCheckedSuccess , onError);

    }

}
