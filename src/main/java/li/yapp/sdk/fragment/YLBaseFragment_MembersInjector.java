/*
 * Fills YLBaseFragment's two injected fields, the HTTP client and the request cache, from
 * providers held since construction. Each injectMembers call asks both providers again and assigns
 * the results in field order.
 */
package li.yapp.sdk.fragment;

import dagger.MembersInjector;

import javax.inject.Provider;

import li.yapp.sdk.rx.request.RequestCacheObservable;

import okhttp3.OkHttpClient;

public final class YLBaseFragment_MembersInjector implements MembersInjector<YLBaseFragment> {
  private final Provider<OkHttpClient> okHttpClientProvider;
  private final Provider<RequestCacheObservable> requestCacheObservableProvider;

  public YLBaseFragment_MembersInjector(
      Provider<OkHttpClient> okHttpClientProvider,
      Provider<RequestCacheObservable> requestCacheObservableProvider) {
    // These null checks run only when assertions are enabled. Without them, a null provider is
    // noticed only when injectMembers calls get on it.
    assert okHttpClientProvider != null;
    this.okHttpClientProvider = okHttpClientProvider;
    assert requestCacheObservableProvider != null;
    this.requestCacheObservableProvider = requestCacheObservableProvider;
  }

  public static MembersInjector<YLBaseFragment> create(
      Provider<OkHttpClient> okHttpClientProvider,
      Provider<RequestCacheObservable> requestCacheObservableProvider) {
    return new YLBaseFragment_MembersInjector(okHttpClientProvider, requestCacheObservableProvider);
  }

  @Override
  public void injectMembers(YLBaseFragment instance) {
    if (instance == null) {
      // A null target fails here, before either provider is asked for a value.
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.okHttpClient = okHttpClientProvider.get();
    instance.requestCacheObservable = requestCacheObservableProvider.get();
  }
}
