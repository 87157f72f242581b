/*
 * Stand-in for the Marketing Cloud SDK (not served): a stored record (name, tag, time, value, switch, source, items).
 */
package com.salesforce.marketingcloud.http;

import android.os.Parcelable;

import java.util.List;

public abstract class RecordBase implements Parcelable {
    final String name;
    final String tag;
    final long time;
    final String value;
    final boolean enabled;
    final String source;
    final List<String> items;

    RecordBase(String name, String tag, long time, String value, boolean enabled, String source, List<String> items) {
        this.name = name;
        this.tag = tag;
        this.time = time;
        this.value = value;
        this.enabled = enabled;
        this.source = source;
        this.items = items;
    }
}
