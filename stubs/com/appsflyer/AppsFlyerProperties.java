/*
 * Stand-in for the AppsFlyer SDK's property store (not served), with the fields that
 * YLApplication.setupAppsFlyer reads and writes.
 */
package com.appsflyer;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyerProperties {
    private static final AppsFlyerProperties INSTANCE = new AppsFlyerProperties();

    /** The properties by key. */
    public final Map<String, Object> a = new HashMap<>();
    /** Whether the saved properties have been loaded. */
    public boolean e;

    public static AppsFlyerProperties getInstance() {
        return INSTANCE;
    }
}
