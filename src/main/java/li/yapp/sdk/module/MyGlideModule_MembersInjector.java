/*
 * Dagger members injector for MyGlideModule: it holds a provider of the OkHttpClient and writes
 * that provider's value into the module's field when asked.
 */
package li.yapp.sdk.module;

import dagger.MembersInjector;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class MyGlideModule_MembersInjector implements MembersInjector<MyGlideModule> {
  private final Provider<OkHttpClient> okHttpClientProvider;

  public MyGlideModule_MembersInjector(Provider<OkHttpClient> okHttpClientProvider) {
    assert okHttpClientProvider != null;
    this.okHttpClientProvider = okHttpClientProvider;
  }

  public static MembersInjector<MyGlideModule> create(Provider<OkHttpClient> okHttpClientProvider) {
    return new MyGlideModule_MembersInjector(okHttpClientProvider);
  }

  /**
   * Asks the provider anew on each call, so every injected instance gets whatever the provider
   * yields at that moment; a null instance fails at once instead of at the field write.
   */
  @Override
  public void injectMembers(MyGlideModule instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.okHttpClient = okHttpClientProvider.get();
  }
}
