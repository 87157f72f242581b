/*
 * Defines an app-close analytics event whose JSON form is left to subclasses, with a fixed
 * priority.
 */
package com.salesforce.marketingcloud.analytics.events;

import java.util.Date;

import org.json.JSONObject;

abstract class AppCloseEvent extends AnalyticsEvent {

   public static AppCloseEvent appClose(Date timestamp) {
      return new TrackEvent("track_event", "app_close", timestamp);
   }

   @Override public abstract JSONObject toJson();

   /**
    * Final, so every subclass reports priority 0.
    */
   @Override public final int getPriority() {
      return 0;
   }
}
