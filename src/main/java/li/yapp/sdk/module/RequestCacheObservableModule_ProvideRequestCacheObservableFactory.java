/*
 * Dagger factory that supplies RequestCacheObservable by delegating each get to the wrapped
 * RequestCacheObservableModule; nothing is kept here, so every get calls
 * provideRequestCacheObservable again.
 */
package li.yapp.sdk.module;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import li.yapp.sdk.rx.request.RequestCacheObservable;

public final class RequestCacheObservableModule_ProvideRequestCacheObservableFactory implements Factory<RequestCacheObservable> {
    private final RequestCacheObservableModule module;

    public RequestCacheObservableModule_ProvideRequestCacheObservableFactory(RequestCacheObservableModule module) {
        // The assert is checked only when Java assertions are enabled.
        assert module != null;
        this.module = module;
    }

    @Override
    public final RequestCacheObservable get() {
        // A null from the module throws NullPointerException with this message rather than
        // reaching the injection site.
        return Preconditions.checkNotNull(
                module.provideRequestCacheObservable(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<RequestCacheObservable> create(RequestCacheObservableModule module) {
        return new RequestCacheObservableModule_ProvideRequestCacheObservableFactory(module);
    }
}
