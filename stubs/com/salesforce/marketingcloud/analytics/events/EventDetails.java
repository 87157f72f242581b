/*
 * Stand-in for the Marketing Cloud SDK (not served): the details of an event, written as a JSON object.
 */
package com.salesforce.marketingcloud.analytics.events;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

final class EventDetails {
    private EventDetails() {
    }

    static final class DetailsPayload {
        final Map<String, ?> values;

        DetailsPayload(Map<String, ?> values) {
            this.values = values;
        }
    }

    static final class DetailsWriter {
        void write(JSONObject object, String name, DetailsPayload details) {
            if (details == null) {
                return;
            }
            try {
                object.put(name, new JSONObject(details.values));
            } catch (JSONException ignored) {
            }
        }
    }
}
