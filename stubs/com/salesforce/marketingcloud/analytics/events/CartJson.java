/*
 * Stand-in for the Marketing Cloud SDK (not served): a cart, written as a JSON object of its items.
 */
package com.salesforce.marketingcloud.analytics.events;

import com.salesforce.marketingcloud.analytics.PiCart;

import org.json.JSONException;
import org.json.JSONObject;

final class CartJson {
    private CartJson() {
    }

    static final class CartWriter {
        void write(JSONObject object, String name, PiCart cart) {
            if (cart == null) {
                return;
            }
            try {
                object.put(name, new JSONObject().put("cart_items", CartItemsJson.toJson(cart.items)));
            } catch (JSONException ignored) {
            }
        }
    }
}
