/*
 * Stand-in for the Marketing Cloud SDK (not served): an event of a cart's items.
 */
package com.salesforce.marketingcloud.analytics.events;

import com.salesforce.marketingcloud.analytics.PiCartItem;

import java.util.Date;
import java.util.List;

abstract class BaseCartEvent extends AnalyticsEvent {
    final String apiEndpoint;
    final Date timestamp;
    final List<PiCartItem> cartItems;

    BaseCartEvent(String apiEndpoint, Date timestamp, List<PiCartItem> cartItems) {
        this.apiEndpoint = apiEndpoint;
        this.timestamp = timestamp;
        this.cartItems = cartItems;
    }
}
