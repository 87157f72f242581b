/*
 * Defines attributes as key/value pairs, with BasicAttribute as the concrete type, ordered by key
 * without regard to case. The nested AttributeJson helper reads and writes lists of attributes as
 * JSON arrays of objects. parseAttributes builds one attribute per array item through
 * BasicAttribute.fromJson, and putAttributes writes each attribute's toJson output under a key.
 */
package com.salesforce.marketingcloud.registration;

import android.os.Parcelable;
import android.support.annotation.Keep;

import com.salesforce.marketingcloud.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Representation of a Marketing Cloud Attribute type.
 */
public abstract class Attribute implements Parcelable, Serializable, Comparable {

  @Keep public abstract String key();

  @Keep public abstract String value();

  @Override public int compareTo(Object o) {
    final Attribute other = (Attribute) o;
    // Returns 0 when this key, the other attribute or its key is null, so such attributes compare
    // as equal. "Color" and "color" also give 0.
    return key() != null && other != null && other.key() != null ? key().compareToIgnoreCase(other.key()) : 0;
  }

  public abstract JSONObject toJson();

  public static Attribute create(String key, String value) {
    return new BasicAttribute(key, value);
  }

  public static final class AttributeJson {

    private static final String TAG = Logger.forClass(AttributeJson.class);

    public static List<Attribute> parseAttributes(JSONObject json, String name) {
      // A missing array, a non-array value and a zero-length array all return this immutable empty
      // list, so callers must not add to the result.
      List<Attribute> attributes = Collections.emptyList();
      try {
        JSONArray jsonAttributes = json.getJSONArray(name);
        final int arrayLen = jsonAttributes.length();
        if (arrayLen > 0) {
          attributes = new ArrayList<>();
          for (int i = 0; i < arrayLen; i++) {
            try {
              JSONObject item = jsonAttributes.getJSONObject(i);
              Attribute attribute = BasicAttribute.fromJson(item);
              attributes.add(attribute);
            } catch (Exception pe) {
              Logger.error(TAG, pe, "Unable to parse key.");
            }
          }
        }
      } catch (JSONException e) {
        Logger.error(TAG, e, "Unable to read keys from json payload");
      }
      return attributes;
    }

    public static void putAttributes(JSONObject json, String key, List<Attribute> attributes) {
      try {
        JSONArray jsonAttributes = new JSONArray();
        if (!attributes.isEmpty()) {
          for (Attribute attribute : attributes) {
            jsonAttributes.put(attribute.toJson());
          }
        }
        // An empty list still writes an empty array under the key. A JSONException here is
        // swallowed, and the method returns normally.
        json.put(key, jsonAttributes);
      } catch (JSONException ignored) {
      }
    }
  }
}
