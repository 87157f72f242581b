/*
 * Stand-in for the Marketing Cloud SDK (not served): the stored settings that a request reads (its retry-after times).
 */
package com.salesforce.marketingcloud.storage;

import android.content.SharedPreferences;

public class Request2 {
    public final SharedPreferences preferences;

    public Request2(SharedPreferences preferences) {
        this.preferences = preferences;
    }
}
