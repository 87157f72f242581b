/*
 * Stand-in for Google Analytics' tracker (an analytics service, not served): each hit, with the
 * values set before it, goes to the Android log.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final Map<String, String> values = new HashMap<>();

    Tracker(String trackingId) {
        values.put("&tid", trackingId);
    }

    public void set(String key, String value) {
        values.put(key, value);
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        values.put("&aip", enabled ? "0" : "1");
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(values);
        hit.putAll(params);
        Log.i("GoogleAnalytics", hit.toString());
    }
}
