/*
 * Serializes an order event into a new JSONObject holding endpoint, timestamp, cart, order number,
 * shipping and discount. Each direct put is guarded separately, so a rejected field is skipped
 * while later ones are still written.
 */
package com.salesforce.marketingcloud.analytics.events;

import com.salesforce.marketingcloud.analytics.PiCart;
import com.salesforce.marketingcloud.util.json.JsonFieldWriter;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

final class OrderEvent extends BaseOrderEvent {

   private static final JsonFieldWriter jsonHelper = new JsonFieldWriter();
   private static final CartJson.CartWriter cartWriter = new CartJson.CartWriter();

   OrderEvent(String apiEndpoint, Date timestamp, PiCart cart, String orderNumber, double shipping,
       double discount) {
      super(apiEndpoint, timestamp, cart, orderNumber, shipping, discount);
   }

   @Override public final JSONObject toJson() {
      JSONObject obj = new JSONObject();
      try {
         obj.put("api_endpoint", apiEndpoint);
      } catch (JSONException ignored) {
      }
      jsonHelper.write(obj, "timestamp", timestamp);
      cartWriter.write(obj, "cart", cart);
      try {
         obj.put("order_number", orderNumber);
      } catch (JSONException ignored) {
      }
      // org.json rejects non-finite doubles, so a shipping of NaN or infinity throws here and the
      // field is left out, while discount is still tried.
      try {
         obj.put("shipping", shipping);
      } catch (JSONException ignored) {
      }
      try {
         obj.put("discount", discount);
      } catch (JSONException ignored) {
      }
      return obj;
   }
}
