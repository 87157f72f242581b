/*
 * Assigns an activity's HTTP client and request cache from two providers, either both at once
 * through injectMembers or one field at a time through the static methods. It writes the
 * package-private fields directly, so it must stay in the activity's package.
 */
package li.yapp.sdk.view;

import dagger.MembersInjector;

import javax.inject.Provider;

import li.yapp.sdk.rx.request.RequestCacheObservable;

import okhttp3.OkHttpClient;

public final class YLSupportFragmentActivity_MembersInjector implements MembersInjector<YLSupportFragmentActivity> {
  private final Provider<OkHttpClient> okHttpClientProvider;
  private final Provider<RequestCacheObservable> requestCacheObservableProvider;

  public YLSupportFragmentActivity_MembersInjector(Provider<OkHttpClient> okHttpClientProvider, Provider<RequestCacheObservable> requestCacheObservableProvider) {  
    // The asserts run only when assertions are enabled; otherwise null providers are stored as
    // they are.
    assert okHttpClientProvider != null;
    this.okHttpClientProvider = okHttpClientProvider;
    assert requestCacheObservableProvider != null;
    this.requestCacheObservableProvider = requestCacheObservableProvider;
  }

  public static MembersInjector<YLSupportFragmentActivity> create(Provider<OkHttpClient> okHttpClientProvider, Provider<RequestCacheObservable> requestCacheObservableProvider) {  
      return new YLSupportFragmentActivity_MembersInjector(okHttpClientProvider, requestCacheObservableProvider);
  }

  @Override
  public final void injectMembers(YLSupportFragmentActivity instance) {  
    // A null target fails fast, and each call asks the providers anew for the values it assigns.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.okHttpClient = okHttpClientProvider.get();
    instance.requestCacheObservable = requestCacheObservableProvider.get();
  }

  /**
   * Unlike injectMembers, these static setters do not check the instance for null.
   */
  public static void injectClient(YLSupportFragmentActivity instance, Provider<OkHttpClient> okHttpClientProvider) {  
    instance.okHttpClient = okHttpClientProvider.get();
  }

  public static void injectRequestCacheObservable(YLSupportFragmentActivity instance, Provider<RequestCacheObservable> requestCacheObservableProvider) {  
    instance.requestCacheObservable = requestCacheObservableProvider.get();
  }
}
