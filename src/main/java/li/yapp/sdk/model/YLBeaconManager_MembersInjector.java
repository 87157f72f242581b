/*
 * Dagger members injector that sets YLBeaconManager's requestCacheObservable from a provider.
 * create() wraps the provider, and injectMembers takes a fresh value from it on each call,
 * throwing NullPointerException for a null instance. The static helper does the same assignment
 * for a given instance and provider.
 */
package li.yapp.sdk.model;

import dagger.MembersInjector;

import javax.inject.Provider;

import li.yapp.sdk.rx.request.RequestCacheObservable;

public final class YLBeaconManager_MembersInjector implements MembersInjector<YLBeaconManager> {
  private final Provider<RequestCacheObservable> requestCacheObservableProvider;

  public YLBeaconManager_MembersInjector(Provider<RequestCacheObservable> requestCacheObservableProvider) {  
    // The assert only runs when the JVM has assertions enabled.
    assert requestCacheObservableProvider != null;
    this.requestCacheObservableProvider = requestCacheObservableProvider;
  }

  public static MembersInjector<YLBeaconManager> create(Provider<RequestCacheObservable> requestCacheObservableProvider) {  
      return new YLBeaconManager_MembersInjector(requestCacheObservableProvider);
  }

  @Override
  public final void injectMembers(YLBeaconManager instance) {  
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.requestCacheObservable = requestCacheObservableProvider.get();
  }

  public static void injectRequestCacheObservable(YLBeaconManager instance, Provider<RequestCacheObservable> requestCacheObservableProvider) {  
    instance.requestCacheObservable = requestCacheObservableProvider.get();
  }
}
