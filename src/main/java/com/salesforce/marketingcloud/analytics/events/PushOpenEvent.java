/*
 * Builds the JSON body of a push-open event: the open-from-push flag plus the list of message ids,
 * written through a static shared list writer.
 */
package com.salesforce.marketingcloud.analytics.events;

import com.salesforce.marketingcloud.util.json.JsonListWriter;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

final class PushOpenEvent extends BasePushEvent {

   private static final JsonListWriter listWriter = new JsonListWriter();

   PushOpenEvent(boolean openFromPush, List<String> messageIds) {
      super(openFromPush, messageIds);
   }

   /**
    * Package-private override that returns a new object on each call.
    */
   @Override final JSONObject buildJson() {
      JSONObject obj = new JSONObject();
      try {
         obj.put("open_from_push", openFromPush);
      } catch (JSONException ignored) {
      }
      listWriter.write(obj, "message_ids", messageIds);
      return obj;
   }
}
