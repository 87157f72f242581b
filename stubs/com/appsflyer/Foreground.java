/*
 * Stand-in for the AppsFlyer SDK's foreground tracker (not served): it watches the activity
 * lifecycle and tells its listener when the app comes to the foreground.
 */
package com.appsflyer;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class Foreground implements Application.ActivityLifecycleCallbacks {
    public interface Listener {
        void onBecameForeground(Activity activity);
    }

    private static Foreground instance;

    /** The listener told of each return to the foreground. */
    public Listener a;
    private int started;

    /** Starts watching the application's activities. */
    public static Foreground a(Application application) {
        if (instance == null) {
            instance = new Foreground();
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    public static Foreground a() {
        return instance;
    }

    @Override public void onActivityStarted(Activity activity) {
        if (started++ == 0 && a != null) {
            a.onBecameForeground(activity);
        }
    }

    @Override public void onActivityStopped(Activity activity) {
        if (started > 0) started--;
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    @Override public void onActivityResumed(Activity activity) {}
    @Override public void onActivityPaused(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    @Override public void onActivityDestroyed(Activity activity) {}
}
