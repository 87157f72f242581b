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
}
