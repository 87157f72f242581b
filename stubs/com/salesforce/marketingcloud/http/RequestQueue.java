/*
 * Stand-in for the Marketing Cloud SDK (not served): the requests handed to its service, each with the listener of its response.
 */
package com.salesforce.marketingcloud.http;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class RequestQueue {
    public final Context context;
    public final Map<Request, ResponseListener> listeners = new HashMap<>();

    public RequestQueue(Context context) {
        this.context = context;
    }

    public interface ResponseListener {
        void onResponse(Response2 response);
    }
}
