/*
 * Stand-in for the Marketing Cloud SDK (not served): an analytics event, as the JSON it is sent as.
 */
package com.salesforce.marketingcloud.analytics.events;

import org.json.JSONObject;

public abstract class AnalyticsEvent {
    public abstract JSONObject toJson();

    /** Events of a higher priority are sent first. */
    public int getPriority() {
        return 0;
    }
}
