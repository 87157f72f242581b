/*
 * Stand-in for the Marketing Cloud SDK's service (not served; the SDK would show its push messages
 * as its own notifications): it logs each push message handed to it.
 */
package com.salesforce.marketingcloud;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class MCService extends IntentService {
    private static final String ACTION_PUSH = "com.salesforce.marketingcloud.PUSH";

    public MCService() {
        super("MCService");
    }

    public static Intent pushMessageIntent(Context context, Bundle data) {
        return new Intent(context, MCService.class).setAction(ACTION_PUSH).putExtras(data);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && ACTION_PUSH.equals(intent.getAction())) {
            Logger.debug(Logger.forClass(MCService.class), "push message %s", intent.getExtras());
        }
    }
}
