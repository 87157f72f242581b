/*
 * Stand-in for the AppsFlyer SDK's logger (not served): writes to the Android log.
 */
package com.appsflyer;

import android.util.Log;

public class AFLogger {
    private static final String TAG = "AppsFlyer";

    /** Info. */
    public static void a(String message) { Log.i(TAG, message); }
    /** Error. */
    public static void a(Throwable throwable) { Log.e(TAG, throwable.toString(), throwable); }
    /** Debug. */
    public static void b(String message) { Log.d(TAG, message); }
    /** Warning. */
    public static void c(String message) { Log.w(TAG, message); }
}
