/*
 * Dagger members injector that sets the fragment's client and requestCacheObservable fields from
 * two providers, calling each provider's get() at injection time.
 */
package li.yapp.sdk.fragment.home;

import dagger.MembersInjector;

import javax.inject.Provider;

import li.yapp.sdk.rx.request.RequestCacheObservable;

import okhttp3.OkHttpClient;

public final class YLHomeHorizontalFragment_MembersInjector implements MembersInjector<YLHomeHorizontalFragment> {
  private final Provider<OkHttpClient> clientProvider;

  private final Provider<RequestCacheObservable> requestCacheObservableProvider;

  public YLHomeHorizontalFragment_MembersInjector(
      Provider<OkHttpClient> clientProvider,
      Provider<RequestCacheObservable> requestCacheObservableProvider) {
    // These asserts only run when JVM assertions are enabled; otherwise a null provider fails
    // later, in get().
    assert clientProvider != null;
    this.clientProvider = clientProvider;
    assert requestCacheObservableProvider != null;
    this.requestCacheObservableProvider = requestCacheObservableProvider;
  }

  public static MembersInjector<YLHomeHorizontalFragment> create(
      Provider<OkHttpClient> clientProvider,
      Provider<RequestCacheObservable> requestCacheObservableProvider) {
    return new YLHomeHorizontalFragment_MembersInjector(
        clientProvider, requestCacheObservableProvider);
  }

  /**
   * Sets both fields, in the same order as the static helpers below.
   */
  @Override
  public final void injectMembers(YLHomeHorizontalFragment instance) {
    // A null instance fails here with a NullPointerException before either provider is asked for a
    // value.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.client = clientProvider.get();
    instance.requestCacheObservable = requestCacheObservableProvider.get();
  }

  /**
   * Sets one field on its own, skipping the null check that injectMembers performs.
   */
  public static void injectClient(
      YLHomeHorizontalFragment instance, Provider<OkHttpClient> clientProvider) {
    instance.client = clientProvider.get();
  }

  public static void injectRequestCacheObservable(
      YLHomeHorizontalFragment instance,
      Provider<RequestCacheObservable> requestCacheObservableProvider) {
    instance.requestCacheObservable = requestCacheObservableProvider.get();
  }
}
