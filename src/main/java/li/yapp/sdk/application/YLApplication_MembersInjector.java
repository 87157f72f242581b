/*
 * Fills YLApplication's okHttpClient and requestCacheObservable fields from their Dagger
 * providers. The component calls injectMembers with the application, while the static methods set
 * one field each from a given provider.
 */
package li.yapp.sdk.application;

import dagger.MembersInjector;

import javax.inject.Provider;

import li.yapp.sdk.rx.request.RequestCacheObservable;

import okhttp3.OkHttpClient;

public final class YLApplication_MembersInjector implements MembersInjector<YLApplication> {
  private final Provider<OkHttpClient> okHttpClientProvider;
  private final Provider<RequestCacheObservable> requestCacheObservableProvider;

  public YLApplication_MembersInjector(
      Provider<OkHttpClient> okHttpClientProvider,
      Provider<RequestCacheObservable> requestCacheObservableProvider) {
    // These checks run only with assertions enabled; otherwise a null provider is stored and
    // throws once injection calls get.
    assert okHttpClientProvider != null;
    this.okHttpClientProvider = okHttpClientProvider;
    assert requestCacheObservableProvider != null;
    this.requestCacheObservableProvider = requestCacheObservableProvider;
  }

  public static MembersInjector<YLApplication> create(
      Provider<OkHttpClient> okHttpClientProvider,
      Provider<RequestCacheObservable> requestCacheObservableProvider) {
    return new YLApplication_MembersInjector(okHttpClientProvider, requestCacheObservableProvider);
  }

  @Override
  public final void injectMembers(YLApplication instance) {
    if (instance == null) {
      // A null instance is rejected before either provider is asked for a value.
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // get is called on every injection, so whether instances are shared depends on how each
    // provider is scoped.
    instance.okHttpClient = okHttpClientProvider.get();
    instance.requestCacheObservable = requestCacheObservableProvider.get();
  }

  public static void injectClient(
      YLApplication instance, Provider<OkHttpClient> okHttpClientProvider) {
    instance.okHttpClient = okHttpClientProvider.get();
  }

  public static void injectRequestCacheObservable(
      YLApplication instance, Provider<RequestCacheObservable> requestCacheObservableProvider) {
    instance.requestCacheObservable = requestCacheObservableProvider.get();
  }
}
