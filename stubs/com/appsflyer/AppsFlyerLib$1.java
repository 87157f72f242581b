/*
 * Stand-in for the AppsFlyer SDK (not served): the foreground listener that AppsFlyerLib installs,
 * named as YLApplication.setupAppsFlyer names it. A return to the foreground tracks a launch.
 */
package com.appsflyer;

import android.app.Activity;

public class AppsFlyerLib$1 implements Foreground.Listener {
    private final AppsFlyerLib lib;

    public AppsFlyerLib$1(AppsFlyerLib lib) {
        this.lib = lib;
    }

    @Override
    public void onBecameForeground(Activity activity) {
        lib.a(activity.getApplicationContext());
    }
}
