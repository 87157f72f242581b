/*
 * Stand-in for the Marketing Cloud SDK's service (not served; the SDK would show its push messages
 * as its own notifications, and send its requests to the Marketing Cloud servers): it logs each push
 * message and each request handed to it.
 */
package com.salesforce.marketingcloud;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.salesforce.marketingcloud.http.Request;

public class MCService extends IntentService {
    private static final String ACTION_PUSH = "com.salesforce.marketingcloud.PUSH";
    private static final String ACTION_REQUEST = "com.salesforce.marketingcloud.REQUEST";

    public MCService() {
        super("MCService");
    }

    public static Intent pushMessageIntent(Context context, Bundle data) {
        return new Intent(context, MCService.class).setAction(ACTION_PUSH).putExtras(data);
    }

    public static Intent createRequestIntent(Context context, Request request) {
        return new Intent(context, MCService.class).setAction(ACTION_REQUEST)
                .putExtra("method", request.method).putExtra("url", request.url).putExtra("body", request.body);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && ACTION_REQUEST.equals(intent.getAction())) {
            Logger.debug(Logger.forClass(MCService.class), "request %s %s %s", intent.getStringExtra("method"),
                    intent.getStringExtra("url"), intent.getStringExtra("body"));
        }
        if (intent != null && ACTION_PUSH.equals(intent.getAction())) {
            Logger.debug(Logger.forClass(MCService.class), "push message %s", intent.getExtras());
        }
    }
}
