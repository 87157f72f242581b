/*
 * Serializes a plain track event, one with a name and timestamp but no details, into a new
 * JSONObject.
 */
package com.salesforce.marketingcloud.analytics.events;

import com.salesforce.marketingcloud.util.json.JsonFieldWriter;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

final class TrackEvent extends BaseEvent {

   private static final JsonFieldWriter jsonHelper = new JsonFieldWriter();

   TrackEvent(String apiEndpoint, String eventName, Date timestamp) {
      super(apiEndpoint, eventName, timestamp);
   }

   @Override public final JSONObject toJson() {
      JSONObject obj = new JSONObject();
      // Endpoint and name are put in separate try blocks, so a rejected endpoint does not keep the
      // name out.
      try {
         obj.put("api_endpoint", apiEndpoint);
      } catch (JSONException ignored) {
      }
      try {
         obj.put("event_name", eventName);
      } catch (JSONException ignored) {
      }
      jsonHelper.write(obj, "timestamp", timestamp);
      return obj;
   }
}
