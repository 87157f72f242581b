/*
 * Declares the members-injection entry points of the app's dependency graph. Each inject method
 * fills the injected fields of one kind of object from the graph: the application, several
 * fragments and activities, the Glide module, the beacon manager and the request cache itself.
 * Callers pass an instance they already created, because these methods set fields and do not
 * construct anything.
 */
package li.yapp.sdk.module;

import li.yapp.sdk.YLDebugLogsActivity;
import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.fragment.YLBaseFragment;
import li.yapp.sdk.fragment.YLFreeLayoutDialogFragment;
import li.yapp.sdk.fragment.YLFullScreenMapFragment;
import li.yapp.sdk.fragment.YLNotificationDialogFragment;
import li.yapp.sdk.fragment.home.YLHomeHorizontalFragment;
import li.yapp.sdk.fragment.home.YLHomeVerticalFragment;
import li.yapp.sdk.model.YLBeaconManager;
import li.yapp.sdk.rx.request.RequestCacheObservable;
import li.yapp.sdk.view.YLSupportFragmentActivity;

public interface AppComponent {
    void inject(YLApplication application);

    void inject(YLBaseFragment fragment);

    void inject(RequestCacheObservable requestCacheObservable);

    void inject(MyGlideModule myGlideModule);

    void inject(YLSupportFragmentActivity activity);

    void inject(YLFreeLayoutDialogFragment fragment);

    void inject(YLFullScreenMapFragment fragment);

    void inject(YLDebugLogsActivity.RequestCacheFragment fragment);

    void inject(YLNotificationDialogFragment fragment);

    void inject(YLBeaconManager beaconManager);

    void inject(YLHomeHorizontalFragment fragment);

    void inject(YLHomeVerticalFragment fragment);
}
