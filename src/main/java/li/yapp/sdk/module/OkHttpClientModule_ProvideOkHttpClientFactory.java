/*
 * Dagger factory that supplies OkHttpClient by calling OkHttpClientModule.provideOkHttpClient on
 * each get, so every call builds a new client.
 */
package li.yapp.sdk.module;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import okhttp3.OkHttpClient;

public final class OkHttpClientModule_ProvideOkHttpClientFactory implements Factory<OkHttpClient> {
    private final OkHttpClientModule module;

    public OkHttpClientModule_ProvideOkHttpClientFactory(OkHttpClientModule module) {
        assert module != null;
        this.module = module;
    }

    @Override
    public final OkHttpClient get() {
        // A null from the module throws NullPointerException with this message instead of being
        // injected.
        return Preconditions.checkNotNull(
                module.provideOkHttpClient(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<OkHttpClient> create(OkHttpClientModule module) {
        return new OkHttpClientModule_ProvideOkHttpClientFactory(module);
    }
}
