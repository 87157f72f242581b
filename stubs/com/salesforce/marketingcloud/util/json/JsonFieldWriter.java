/*
 * Stand-in for the Marketing Cloud SDK (not served): writes a date field of a JSON object (left out when null).
 */
package com.salesforce.marketingcloud.util.json;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

public class JsonFieldWriter {
    public void write(JSONObject object, String name, Date date) {
        if (date == null) {
            return;
        }
        try {
            object.put(name, com.salesforce.marketingcloud.util.JsonFieldWriter.formatDate(date));
        } catch (JSONException ignored) {
        }
    }
}
