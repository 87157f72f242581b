/*
 * Stand-in for the Marketing Cloud SDK (not served): a named event of an API endpoint (sent like an app-close event).
 */
package com.salesforce.marketingcloud.analytics.events;

import java.util.Date;

abstract class BaseEvent extends AppCloseEvent {
    final String apiEndpoint;
    final String eventName;
    final Date timestamp;

    BaseEvent(String apiEndpoint, String eventName, Date timestamp) {
        this.apiEndpoint = apiEndpoint;
        this.eventName = eventName;
        this.timestamp = timestamp;
    }
}
