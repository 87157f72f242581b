/*
 * Sets the injected requestCache field of a YLDebugLogsActivity.RequestCacheFragment. create or
 * the constructor keeps the provider, and each injectMembers call asks it for a value and assigns
 * it.
 */
package li.yapp.sdk;

import dagger.MembersInjector;

import javax.inject.Provider;

import li.yapp.sdk.rx.request.RequestCacheObservable;

public final class YLDebugLogsActivity_RequestCacheFragment_MembersInjector implements MembersInjector<YLDebugLogsActivity.RequestCacheFragment> {
  private final Provider<RequestCacheObservable> requestCacheProvider;

  public YLDebugLogsActivity_RequestCacheFragment_MembersInjector(Provider<RequestCacheObservable> requestCacheProvider) {
    // Checked only when assertions are enabled. Otherwise a null provider fails later, with a
    // NullPointerException in injectMembers.
    assert requestCacheProvider != null;
    this.requestCacheProvider = requestCacheProvider;
  }

  public static MembersInjector<YLDebugLogsActivity.RequestCacheFragment> create(Provider<RequestCacheObservable> requestCacheProvider) {
    return new YLDebugLogsActivity_RequestCacheFragment_MembersInjector(requestCacheProvider);
  }

  @Override
  public void injectMembers(YLDebugLogsActivity.RequestCacheFragment instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.requestCache = requestCacheProvider.get();
  }
}
