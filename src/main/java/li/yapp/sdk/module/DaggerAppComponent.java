/*
 * Implements AppComponent by wiring two shared objects, an OkHttpClient and a
 * RequestCacheObservable, into one members injector per target. Each of the two is made by its
 * module's factory. Callers get a Builder from builder(), must supply an OkHttpClientModule (the
 * RequestCacheObservableModule is optional), and call build. The constructor then runs initialize
 * once, which creates the providers first and the injectors second. After that, each inject call
 * hands the given object to the matching injector, so objects injected from one component share
 * the same client and request cache instances.
 */
package li.yapp.sdk.module;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import li.yapp.sdk.YLDebugLogsActivity;
import li.yapp.sdk.YLDebugLogsActivity_RequestCacheFragment_MembersInjector;
import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.application.YLApplication_MembersInjector;
import li.yapp.sdk.fragment.YLBaseFragment;
import li.yapp.sdk.fragment.YLBaseFragment_MembersInjector;
import li.yapp.sdk.fragment.YLFreeLayoutDialogFragment;
import li.yapp.sdk.fragment.YLFreeLayoutDialogFragment_MembersInjector;
import li.yapp.sdk.fragment.YLFullScreenMapFragment;
import li.yapp.sdk.fragment.YLFullScreenMapFragment_MembersInjector;
import li.yapp.sdk.fragment.YLNotificationDialogFragment;
import li.yapp.sdk.fragment.YLNotificationDialogFragment_MembersInjector;
import li.yapp.sdk.fragment.home.YLHomeHorizontalFragment;
import li.yapp.sdk.fragment.home.YLHomeHorizontalFragment_MembersInjector;
import li.yapp.sdk.fragment.home.YLHomeVerticalFragment;
import li.yapp.sdk.fragment.home.YLHomeVerticalFragment_MembersInjector;
import li.yapp.sdk.model.YLBeaconManager;
import li.yapp.sdk.model.YLBeaconManager_MembersInjector;
import li.yapp.sdk.rx.request.RequestCacheObservable;
import li.yapp.sdk.rx.request.RequestCacheObservable_MembersInjector;
import li.yapp.sdk.view.YLSupportFragmentActivity;
import li.yapp.sdk.view.YLSupportFragmentActivity_MembersInjector;

import okhttp3.OkHttpClient;

public final class DaggerAppComponent implements AppComponent {
  /**
   * Both providers are wrapped by DoubleCheck, so each component instance builds at most one
   * OkHttpClient and one RequestCacheObservable, lazily on the first get. The injectors below all
   * draw from these two.
   */
  private Provider<OkHttpClient> okHttpClientProvider;
  private Provider<RequestCacheObservable> requestCacheObservableProvider;
  /**
   * There is one injector per AppComponent target, each holding the providers it needs, and none
   * is reassigned after initialize.
   */
  private MembersInjector<YLApplication> applicationMembersInjector;
  private MembersInjector<YLBaseFragment> baseFragmentMembersInjector;
  private MembersInjector<RequestCacheObservable> requestCacheObservableMembersInjector;
  private MembersInjector<MyGlideModule> myGlideModuleMembersInjector;
  private MembersInjector<YLSupportFragmentActivity> supportFragmentActivityMembersInjector;
  private MembersInjector<YLFreeLayoutDialogFragment> freeLayoutDialogFragmentMembersInjector;
  private MembersInjector<YLFullScreenMapFragment> fullScreenMapFragmentMembersInjector;
  private MembersInjector<YLDebugLogsActivity.RequestCacheFragment> requestCacheFragmentMembersInjector;
  private MembersInjector<YLNotificationDialogFragment> notificationDialogFragmentMembersInjector;
  private MembersInjector<YLBeaconManager> beaconManagerMembersInjector;
  private MembersInjector<YLHomeHorizontalFragment> homeHorizontalFragmentMembersInjector;
  private MembersInjector<YLHomeVerticalFragment> homeVerticalFragmentMembersInjector;

  private DaggerAppComponent(Builder builder) {
    // This check runs only when assertions are enabled. The private constructor is reached only
    // through Builder.build, which always passes itself.
    assert builder != null;
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  private void initialize(final Builder builder) {

    // The providers must be assigned before the injectors, because each injector's create call
    // captures the provider references and would capture null if the order were swapped.
    this.okHttpClientProvider =
        DoubleCheck.provider(OkHttpClientModule_ProvideOkHttpClientFactory.create(builder.okHttpClientModule));

    // The module's factory is asked for the instance only once, when DoubleCheck first resolves
    // it.
    this.requestCacheObservableProvider =
        DoubleCheck.provider(
            RequestCacheObservableModule_ProvideRequestCacheObservableFactory.create(
                builder.requestCacheObservableModule));

    this.applicationMembersInjector =
        YLApplication_MembersInjector.create(okHttpClientProvider, requestCacheObservableProvider);

    this.baseFragmentMembersInjector =
        YLBaseFragment_MembersInjector.create(okHttpClientProvider, requestCacheObservableProvider);

    // This injector gets only the OkHttpClient provider, as does the MyGlideModule injector below.
    this.requestCacheObservableMembersInjector =
        RequestCacheObservable_MembersInjector.create(okHttpClientProvider);

    this.myGlideModuleMembersInjector =
        MyGlideModule_MembersInjector.create(okHttpClientProvider);

    this.supportFragmentActivityMembersInjector =
        YLSupportFragmentActivity_MembersInjector.create(
            okHttpClientProvider, requestCacheObservableProvider);

    this.freeLayoutDialogFragmentMembersInjector =
        YLFreeLayoutDialogFragment_MembersInjector.create(
            okHttpClientProvider, requestCacheObservableProvider);

    this.fullScreenMapFragmentMembersInjector =
        YLFullScreenMapFragment_MembersInjector.create(
            okHttpClientProvider, requestCacheObservableProvider);

    // The debug request-cache fragment, and below it the beacon manager, get only the
    // RequestCacheObservable provider.
    this.requestCacheFragmentMembersInjector =
        YLDebugLogsActivity_RequestCacheFragment_MembersInjector.create(requestCacheObservableProvider);

    this.notificationDialogFragmentMembersInjector =
        YLNotificationDialogFragment_MembersInjector.create(
            okHttpClientProvider, requestCacheObservableProvider);

    this.beaconManagerMembersInjector =
        YLBeaconManager_MembersInjector.create(requestCacheObservableProvider);

    this.homeHorizontalFragmentMembersInjector =
        YLHomeHorizontalFragment_MembersInjector.create(
            okHttpClientProvider, requestCacheObservableProvider);

    this.homeVerticalFragmentMembersInjector =
        YLHomeVerticalFragment_MembersInjector.create(
            okHttpClientProvider, requestCacheObservableProvider);
  }

  @Override
  public void inject(YLApplication application) {
    // Each inject method only delegates to its prebuilt injector, which fills the target's fields
    // from the shared providers. Calling it twice sets the fields again with the same singleton
    // instances.
    applicationMembersInjector.injectMembers(application);
  }

  @Override
  public void inject(YLBaseFragment fragment) {
    baseFragmentMembersInjector.injectMembers(fragment);
  }

  @Override
  public void inject(RequestCacheObservable requestCacheObservable) {
    requestCacheObservableMembersInjector.injectMembers(requestCacheObservable);
  }

  @Override
  public void inject(MyGlideModule myGlideModule) {
    myGlideModuleMembersInjector.injectMembers(myGlideModule);
  }

  @Override
  public void inject(YLSupportFragmentActivity activity) {
    supportFragmentActivityMembersInjector.injectMembers(activity);
  }

  @Override
  public void inject(YLFreeLayoutDialogFragment fragment) {
    freeLayoutDialogFragmentMembersInjector.injectMembers(fragment);
  }

  @Override
  public void inject(YLFullScreenMapFragment fragment) {
    fullScreenMapFragmentMembersInjector.injectMembers(fragment);
  }

  @Override
  public void inject(YLDebugLogsActivity.RequestCacheFragment fragment) {
    requestCacheFragmentMembersInjector.injectMembers(fragment);
  }

  @Override
  public void inject(YLNotificationDialogFragment fragment) {
    notificationDialogFragmentMembersInjector.injectMembers(fragment);
  }

  @Override
  public void inject(YLBeaconManager beaconManager) {
    beaconManagerMembersInjector.injectMembers(beaconManager);
  }

  @Override
  public void inject(YLHomeHorizontalFragment fragment) {
    homeHorizontalFragmentMembersInjector.injectMembers(fragment);
  }

  @Override
  public void inject(YLHomeVerticalFragment fragment) {
    homeVerticalFragmentMembersInjector.injectMembers(fragment);
  }

  /**
   * Collects the modules before the graph is built, and is obtained only through
   * DaggerAppComponent.builder().
   */
  public static final class Builder {
    private OkHttpClientModule okHttpClientModule;
    private RequestCacheObservableModule requestCacheObservableModule;

    private Builder() {}

    public AppComponent build() {
      // OkHttpClientModule has no default and must be supplied through okHttpClientModule(...);
      // otherwise build throws IllegalStateException naming the module class.
      if (okHttpClientModule == null) {
        throw new IllegalStateException(OkHttpClientModule.class.getCanonicalName() + " must be set");
      }
      if (requestCacheObservableModule == null) {
        // RequestCacheObservableModule falls back to its no-argument constructor when it was not
        // set.
        this.requestCacheObservableModule = new RequestCacheObservableModule();
      }
      return new DaggerAppComponent(this);
    }

    public Builder okHttpClientModule(OkHttpClientModule okHttpClientModule) {
      // checkNotNull rejects null here, so build never receives a module that was explicitly
      // passed as null.
      this.okHttpClientModule = Preconditions.checkNotNull(okHttpClientModule);
      return this;
    }

    public Builder requestCacheObservableModule(RequestCacheObservableModule requestCacheObservableModule) {
      // If this setter is called more than once, only the last module is kept.
      this.requestCacheObservableModule = Preconditions.checkNotNull(requestCacheObservableModule);
      return this;
    }
  }
}
