/*
 * Stand-in for the Marketing Cloud SDK (not served): an event of push messages opened.
 */
package com.salesforce.marketingcloud.analytics.events;

import org.json.JSONObject;

import java.util.List;

abstract class BasePushEvent extends AnalyticsEvent {
    final boolean openFromPush;
    final List<String> messageIds;

    BasePushEvent(boolean openFromPush, List<String> messageIds) {
        this.openFromPush = openFromPush;
        this.messageIds = messageIds;
    }

    abstract JSONObject buildJson();

    @Override
    public JSONObject toJson() {
        return buildJson();
    }
}
