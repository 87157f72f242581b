/*
 * Stand-in for the Marketing Cloud SDK (not served): a registration attribute, a key and its value.
 */
package com.salesforce.marketingcloud.registration;

import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;

final class BasicAttribute extends Attribute {
    private final String key;
    private final String value;

    BasicAttribute(String key, String value) {
        this.key = key;
        this.value = value;
    }

    static Attribute fromJson(JSONObject json) throws JSONException {
        return new BasicAttribute(json.getString("key"), json.optString("value", null));
    }

    @Override
    public String key() {
        return key;
    }

    @Override
    public String value() {
        return value;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("key", key).put("value", value);
        } catch (JSONException ignored) {
        }
        return json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(value);
    }
}
