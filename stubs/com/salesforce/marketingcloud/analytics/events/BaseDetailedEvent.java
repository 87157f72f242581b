/*
 * Stand-in for the Marketing Cloud SDK (not served): a named event with details.
 */
package com.salesforce.marketingcloud.analytics.events;

import java.util.Date;

abstract class BaseDetailedEvent extends AnalyticsEvent {
    final String apiEndpoint;
    final String eventName;
    final Date timestamp;
    final EventDetails.DetailsPayload details;

    BaseDetailedEvent(String apiEndpoint, String eventName, Date timestamp, EventDetails.DetailsPayload details) {
        this.apiEndpoint = apiEndpoint;
        this.eventName = eventName;
        this.timestamp = timestamp;
        this.details = details;
    }
}
