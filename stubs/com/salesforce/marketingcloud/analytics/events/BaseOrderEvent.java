/*
 * Stand-in for the Marketing Cloud SDK (not served): an event of an order.
 */
package com.salesforce.marketingcloud.analytics.events;

import com.salesforce.marketingcloud.analytics.PiCart;

import java.util.Date;

abstract class BaseOrderEvent extends AnalyticsEvent {
    final String apiEndpoint;
    final Date timestamp;
    final PiCart cart;
    final String orderNumber;
    final double shipping;
    final double discount;

    BaseOrderEvent(String apiEndpoint, Date timestamp, PiCart cart, String orderNumber, double shipping, double discount) {
        this.apiEndpoint = apiEndpoint;
        this.timestamp = timestamp;
        this.cart = cart;
        this.orderNumber = orderNumber;
        this.shipping = shipping;
        this.discount = discount;
    }
}
