/*
 * Stand-in for the Marketing Cloud SDK's logger (not served): tags by class, writes to the
 * Android log.
 */
package com.salesforce.marketingcloud;

import android.util.Log;

public final class Logger {
    private Logger() {
    }

    public static String forClass(Class<?> type) {
        return "MC~" + type.getSimpleName();
    }

    public static void debug(String tag, String format, Object... args) {
        Log.d(tag, String.format(format, args));
    }

    public static void warn(String tag, String format, Object... args) {
        Log.w(tag, String.format(format, args));
    }

    public static void warn(String tag, Throwable error, String format, Object... args) {
        Log.w(tag, String.format(format, args), error);
    }

    public static void error(String tag, Throwable error, String format, Object... args) {
        Log.e(tag, String.format(format, args), error);
    }
}
