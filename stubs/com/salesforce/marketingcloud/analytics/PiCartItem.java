/*
 * Stand-in for the Marketing Cloud SDK (not served): an item of a shopping cart.
 */
package com.salesforce.marketingcloud.analytics;

public class PiCartItem {
    public final String item;
    public final int quantity;
    public final double price;

    public PiCartItem(String item, int quantity, double price) {
        this.item = item;
        this.quantity = quantity;
        this.price = price;
    }
}
