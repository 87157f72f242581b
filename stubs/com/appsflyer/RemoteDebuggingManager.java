/*
 * Stand-in for the AppsFlyer SDK (not served): records the public API calls for debugging, in the
 * Android log.
 */
package com.appsflyer;

import java.util.Arrays;

public class RemoteDebuggingManager {
    private static final RemoteDebuggingManager INSTANCE = new RemoteDebuggingManager();

    public static RemoteDebuggingManager a() {
        return INSTANCE;
    }

    public void a(String kind, String name, String... args) {
        AFLogger.b(kind + " " + name + " " + Arrays.toString(args));
    }
}
