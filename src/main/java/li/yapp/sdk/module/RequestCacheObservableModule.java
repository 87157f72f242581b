package li.yapp.sdk.module;

import li.yapp.sdk.rx.request.RequestCacheObservable;

/**
 * Dagger module that provides the request cache observable. Its client is injected separately,
 * through AppComponent.inject(RequestCacheObservable).
 */
public class RequestCacheObservableModule {
    public RequestCacheObservableModule() {
    }

    public RequestCacheObservable provideRequestCacheObservable() {
        return new RequestCacheObservable();
    }
}
