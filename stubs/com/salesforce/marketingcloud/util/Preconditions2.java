/*
 * Stand-in for the Marketing Cloud SDK (not served): argument checks.
 */
package com.salesforce.marketingcloud.util;

import java.util.Collection;

public final class Preconditions2 {
    private Preconditions2() {
    }

    public static <T> T checkNotNull(T value, String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
        return value;
    }

    public static <T> T notNull(T value, String message) {
        return checkNotNull(value, message);
    }

    public static String notEmpty(String value, String message) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }

    public static <T> Collection<T> notEmptyCollection(Collection<T> values, String message) {
        if (values.isEmpty()) {
            throw new IllegalArgumentException(message);
        }
        return values;
    }
}
