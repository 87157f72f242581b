/*
 * Turns a cart event into a fresh JSONObject holding its endpoint, timestamp and cart items, using
 * static writers shared by all instances.
 */
package com.salesforce.marketingcloud.analytics.events;

import com.salesforce.marketingcloud.analytics.PiCartItem;
import com.salesforce.marketingcloud.util.json.JsonFieldWriter;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

final class CartEvent extends BaseCartEvent {

   private static final JsonFieldWriter jsonHelper = new JsonFieldWriter();
   private static final CartItemsJson.CartItemsWriter cartWriter = new CartItemsJson.CartItemsWriter();

   CartEvent(String apiEndpoint, Date timestamp, List<PiCartItem> cartItems) {
      super(apiEndpoint, timestamp, cartItems);
   }

   @Override public final JSONObject toJson() {
      JSONObject object = new JSONObject();
      // A rejected put is swallowed so the timestamp and cart are still written.
      try {
         object.put("api_endpoint", apiEndpoint);
      } catch (JSONException ignored) {
      }
      jsonHelper.write(object, "timestamp", timestamp);
      // The item list goes under "cart" through the shared cart-items writer.
      cartWriter.write(object, "cart", cartItems);
      return object;
   }
}
