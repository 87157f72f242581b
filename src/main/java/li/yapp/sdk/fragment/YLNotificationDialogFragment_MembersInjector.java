/*
 * Dagger members injector for the notification dialog. It holds providers for the OkHttpClient and
 * the RequestCacheObservable, and injectMembers assigns each provider's get() result to the
 * fragment's matching field. The static helpers set one field at a time from a given provider.
 */
package li.yapp.sdk.fragment;

import dagger.MembersInjector;

import javax.inject.Provider;

import li.yapp.sdk.rx.request.RequestCacheObservable;

import okhttp3.OkHttpClient;

public final class YLNotificationDialogFragment_MembersInjector implements MembersInjector<YLNotificationDialogFragment> {
    private final Provider<OkHttpClient> httpClientProvider;
    private final Provider<RequestCacheObservable> requestCacheProvider;

    public YLNotificationDialogFragment_MembersInjector(Provider<OkHttpClient> httpClientProvider, Provider<RequestCacheObservable> requestCacheProvider) {
        // These asserts run only when assertions are enabled; otherwise a null provider fails
        // later, at get().
        assert httpClientProvider != null;
        this.httpClientProvider = httpClientProvider;
        assert requestCacheProvider != null;
        this.requestCacheProvider = requestCacheProvider;
    }

    @Override
    public void injectMembers(YLNotificationDialogFragment instance) {
        // A null instance is rejected with a NullPointerException before either provider is used.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // The fields are package-visible, which lets this class in the same package assign them
        // directly.
        instance.httpClient = httpClientProvider.get();
        instance.requestCache = requestCacheProvider.get();
    }

    public static MembersInjector<YLNotificationDialogFragment> create(Provider<OkHttpClient> httpClientProvider, Provider<RequestCacheObservable> requestCacheProvider) {
        return new YLNotificationDialogFragment_MembersInjector(httpClientProvider, requestCacheProvider);
    }

    public static void injectClient(YLNotificationDialogFragment instance, Provider<OkHttpClient> httpClientProvider) {
        instance.httpClient = httpClientProvider.get();
    }

    public static void injectRequestCacheObservable(YLNotificationDialogFragment instance, Provider<RequestCacheObservable> requestCacheProvider) {
        instance.requestCache = requestCacheProvider.get();
    }
}
