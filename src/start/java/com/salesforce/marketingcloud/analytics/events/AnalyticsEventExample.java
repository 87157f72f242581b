package com.salesforce.marketingcloud.analytics.events;

import java.util.Date;

/**
 * Part of the README's examples (li.yapp.sdk.Examples): an app-close event of the Marketing Cloud
 * SDK (which only its own package reaches), as the JSON it is sent as.
 */
public final class AnalyticsEventExample {
    private AnalyticsEventExample() {
    }

    public static void run(Date timestamp) {
        AppCloseEvent event = AppCloseEvent.appClose(timestamp);
        System.out.println("event: " + event.toJson() + " priority " + event.getPriority());
    }
}
