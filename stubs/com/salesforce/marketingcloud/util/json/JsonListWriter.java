/*
 * Stand-in for the Marketing Cloud SDK (not served): writes a list field of a JSON object (left out when null).
 */
package com.salesforce.marketingcloud.util.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class JsonListWriter {
    public void write(JSONObject object, String name, List<String> values) {
        if (values == null) {
            return;
        }
        try {
            object.put(name, new JSONArray(values));
        } catch (JSONException ignored) {
        }
    }
}
