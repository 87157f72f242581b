/*
 * Fills the HTTP client and request cache fields of a YLFreeLayoutDialogFragment from the two
 * providers given to create or the constructor. Every injectMembers call fetches both values again
 * and assigns them to the fields.
 */
package li.yapp.sdk.fragment;

import dagger.MembersInjector;

import javax.inject.Provider;

import li.yapp.sdk.rx.request.RequestCacheObservable;

import okhttp3.OkHttpClient;

public final class YLFreeLayoutDialogFragment_MembersInjector implements MembersInjector<YLFreeLayoutDialogFragment> {
  private final Provider<OkHttpClient> okHttpClientProvider;

  private final Provider<RequestCacheObservable> requestCacheObservableProvider;

  public YLFreeLayoutDialogFragment_MembersInjector(
      Provider<OkHttpClient> okHttpClientProvider,
      Provider<RequestCacheObservable> requestCacheObservableProvider) {
    // Enforced only when assertions are enabled. Otherwise a null provider shows up as a
    // NullPointerException during injection.
    assert okHttpClientProvider != null;
    this.okHttpClientProvider = okHttpClientProvider;
    assert requestCacheObservableProvider != null;
    this.requestCacheObservableProvider = requestCacheObservableProvider;
  }

  public static MembersInjector<YLFreeLayoutDialogFragment> create(
      Provider<OkHttpClient> okHttpClientProvider,
      Provider<RequestCacheObservable> requestCacheObservableProvider) {
    return new YLFreeLayoutDialogFragment_MembersInjector(
        okHttpClientProvider, requestCacheObservableProvider);
  }

  @Override
  public final void injectMembers(YLFreeLayoutDialogFragment instance) {
    // A null fragment is rejected before either provider is used.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.okHttpClient = okHttpClientProvider.get();
    instance.requestCacheObservable = requestCacheObservableProvider.get();
  }
}
