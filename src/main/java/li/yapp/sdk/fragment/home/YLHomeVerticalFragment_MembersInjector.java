/*
 * Dagger members injector for YLHomeVerticalFragment. It holds one provider per injected field,
 * and injectMembers takes a value from each provider and writes it into the fragment's
 * package-visible fields. create is a static factory that wraps the constructor; the constructor's
 * asserts run only when JVM assertions are enabled.
 */
package li.yapp.sdk.fragment.home;

import dagger.MembersInjector;

import javax.inject.Provider;

import li.yapp.sdk.rx.request.RequestCacheObservable;

import okhttp3.OkHttpClient;

public final class YLHomeVerticalFragment_MembersInjector implements MembersInjector<YLHomeVerticalFragment> {
  private final Provider<OkHttpClient> clientProvider;

  private final Provider<RequestCacheObservable> requestCacheObservableProvider;

  public YLHomeVerticalFragment_MembersInjector(
      Provider<OkHttpClient> clientProvider,
      Provider<RequestCacheObservable> requestCacheObservableProvider) {
    assert clientProvider != null;
    this.clientProvider = clientProvider;
    assert requestCacheObservableProvider != null;
    this.requestCacheObservableProvider = requestCacheObservableProvider;
  }

  public static MembersInjector<YLHomeVerticalFragment> create(
      Provider<OkHttpClient> clientProvider,
      Provider<RequestCacheObservable> requestCacheObservableProvider) {
    return new YLHomeVerticalFragment_MembersInjector(
        clientProvider, requestCacheObservableProvider);
  }

  @Override
  public final void injectMembers(YLHomeVerticalFragment instance) {
    // A null instance fails with an explicit NullPointerException before any provider is asked.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Direct field assignment is why the fragment's injected fields cannot be private.
    instance.client = clientProvider.get();
    instance.requestCacheObservable = requestCacheObservableProvider.get();
  }
}
