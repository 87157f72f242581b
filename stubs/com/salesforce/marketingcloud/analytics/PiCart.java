/*
 * Stand-in for the Marketing Cloud SDK (not served): a shopping cart.
 */
package com.salesforce.marketingcloud.analytics;

import java.util.List;

public class PiCart {
    public final List<PiCartItem> items;

    public PiCart(List<PiCartItem> items) {
        this.items = items;
    }
}
