/*
 * Serializes a detailed track event into a new JSONObject: endpoint and event name are put
 * directly, then the timestamp and the details payload go through static shared writers.
 */
package com.salesforce.marketingcloud.analytics.events;

import com.salesforce.marketingcloud.util.json.JsonFieldWriter;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

final class DetailedTrackEvent extends BaseDetailedEvent {

   private static final JsonFieldWriter jsonHelper = new JsonFieldWriter();
   private static final EventDetails.DetailsWriter detailsWriter = new EventDetails.DetailsWriter();

   DetailedTrackEvent(String apiEndpoint, String eventName, Date timestamp,
       EventDetails.DetailsPayload details) {
      super(apiEndpoint, eventName, timestamp, details);
   }

   @Override public final JSONObject toJson() {
      JSONObject obj = new JSONObject();

      // Each put has its own try, so one rejected field does not stop the others from being
      // written.
      try {
         obj.put("api_endpoint", apiEndpoint);
      } catch (JSONException ignored) {
      }
      try {
         obj.put("event_name", eventName);
      } catch (JSONException ignored) {
      }
      jsonHelper.write(obj, "timestamp", timestamp);
      detailsWriter.write(obj, "details", details);

      return obj;
   }
}
