/*
 * Stand-in for Google Analytics' hit builders (an analytics service, not served).
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Builders here only collect raw key-value pairs; the library's EventBuilder also has setCategory
 * and setAction.
 */
public class HitBuilders {
    public static class HitBuilder<T extends HitBuilder> {
        private final Map<String, String> values = new HashMap<>();

        public T set(String key, String value) {
            values.put(key, value);
            return (T) this;
        }

        public Map<String, String> build() {
            return new HashMap<>(values);
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            set("&t", "event");
        }
    }

    public static class AppViewBuilder extends HitBuilder<AppViewBuilder> {
        public AppViewBuilder() {
            set("&t", "screenview");
        }
    }
}
