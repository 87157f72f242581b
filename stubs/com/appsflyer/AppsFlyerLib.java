/*
 * Stand-in for the AppsFlyer SDK's AppsFlyerLib (attribution service, not served): the members that
 * YLApplication.setupAppsFlyer reaches, by the names it uses. It tracks nothing remote.
 */
package com.appsflyer;

import android.content.Context;
import android.util.Log;

public class AppsFlyerLib {
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    /** The foreground listener; set once tracking of launches has started. */
    public Foreground.Listener f;

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    /** Sets a property. */
    public static void a(String key, String value) {
        AppsFlyerProperties.getInstance().a.put(key, value);
    }

    /** Tracks an app launch. */
    public void a(Context context) {
        Log.d("AppsFlyer", "launch of " + context.getPackageName());
    }
}
