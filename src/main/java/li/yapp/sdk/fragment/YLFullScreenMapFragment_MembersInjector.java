/*
 * A Dagger member injector for YLFullScreenMapFragment: it holds providers for the HTTP client and
 * the request cache and assigns a value from each to the fragment's package-private fields.
 */
package li.yapp.sdk.fragment;

import dagger.MembersInjector;

import javax.inject.Provider;

import li.yapp.sdk.rx.request.RequestCacheObservable;

import okhttp3.OkHttpClient;

public final class YLFullScreenMapFragment_MembersInjector implements MembersInjector<YLFullScreenMapFragment> {
    public YLFullScreenMapFragment_MembersInjector(Provider<OkHttpClient> okHttpClientProvider, Provider<RequestCacheObservable> requestCacheObservableProvider) {
        // These asserts run only when Java assertions are enabled; otherwise a null provider fails
        // later, on get().
        assert okHttpClientProvider != null;
        this.okHttpClientProvider = okHttpClientProvider;
        assert requestCacheObservableProvider != null;
        this.requestCacheObservableProvider = requestCacheObservableProvider;
    }

    private final Provider<RequestCacheObservable> requestCacheObservableProvider;

    public static MembersInjector<YLFullScreenMapFragment> create(Provider<OkHttpClient> okHttpClientProvider, Provider<RequestCacheObservable> requestCacheObservableProvider) {
        return new YLFullScreenMapFragment_MembersInjector(okHttpClientProvider, requestCacheObservableProvider);
    }

    @Override
    public final void injectMembers(YLFullScreenMapFragment instance) {
        // A null fragment throws before any provider is asked for a value.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        instance.okHttpClient = okHttpClientProvider.get();
        // Each call asks the providers again, so what each injection receives depends on the
        // providers' scope.
        instance.requestCacheObservable = requestCacheObservableProvider.get();
    }

    /**
     * Sets only the client, for callers that inject one field at a time.
     */
    public static void injectClient(YLFullScreenMapFragment instance, Provider<OkHttpClient> okHttpClientProvider) {
        instance.okHttpClient = okHttpClientProvider.get();
    }

    public static void injectRequestCacheObservable(YLFullScreenMapFragment instance, Provider<RequestCacheObservable> requestCacheObservableProvider) {
        instance.requestCacheObservable = requestCacheObservableProvider.get();
    }

    private final Provider<OkHttpClient> okHttpClientProvider;
}
