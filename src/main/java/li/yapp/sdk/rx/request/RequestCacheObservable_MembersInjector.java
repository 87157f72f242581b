/*
 * Dagger-style injector that fills the package-private client field of a RequestCacheObservable
 * from a provider. The provider is asked for a client on every injection, so its scoping decides
 * whether instances share one client.
 */
package li.yapp.sdk.rx.request;

import dagger.MembersInjector;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class RequestCacheObservable_MembersInjector implements MembersInjector<RequestCacheObservable> {
    private final Provider<OkHttpClient> clientProvider;

    public RequestCacheObservable_MembersInjector(Provider<OkHttpClient> clientProvider) {
        // Checked only when JVM assertions are enabled.
        assert clientProvider != null;
        this.clientProvider = clientProvider;
    }

    public static MembersInjector<RequestCacheObservable> create(Provider<OkHttpClient> clientProvider) {
        return new RequestCacheObservable_MembersInjector(clientProvider);
    }

    @Override
    public final void injectMembers(RequestCacheObservable instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        } else {
            instance.client = clientProvider.get();
        }
    }

    /**
     * Unlike injectMembers this has no null check, so a null instance fails when the field is
     * written.
     */
    public static void injectClient(RequestCacheObservable instance, Provider<OkHttpClient> clientProvider) {
        instance.client = clientProvider.get();
    }
}
