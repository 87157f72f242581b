/*
 * Stand-in for Puree's stored log records (not served).
 */
package com.cookpad.puree.storage;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

public class Records {
    final List<Long> ids = new ArrayList<>();
    private final JsonArray jsonLogs = new JsonArray();

    void add(long id, String jsonLog) {
        ids.add(id);
        jsonLogs.add(new JsonParser().parse(jsonLog));
    }

    public boolean isEmpty() {
        return ids.isEmpty();
    }

    public JsonArray getJsonLogs() {
        return jsonLogs;
    }
}
