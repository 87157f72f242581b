/*
 * Stand-in for the Marketing Cloud SDK (not served): a cart's items, written as a JSON array.
 */
package com.salesforce.marketingcloud.analytics.events;

import com.salesforce.marketingcloud.analytics.PiCartItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

final class CartItemsJson {
    private CartItemsJson() {
    }

    static JSONArray toJson(List<PiCartItem> items) throws JSONException {
        JSONArray array = new JSONArray();
        for (PiCartItem item : items) {
            array.put(new JSONObject().put("item", item.item).put("quantity", item.quantity).put("price", item.price));
        }
        return array;
    }

    static final class CartItemsWriter {
        void write(JSONObject object, String name, List<PiCartItem> items) {
            if (items == null) {
                return;
            }
            try {
                object.put(name, toJson(items));
            } catch (JSONException ignored) {
            }
        }
    }
}
