/*
 * Stand-in for the Marketing Cloud SDK (not served): the push message that an intent carries.
 */
package com.salesforce.marketingcloud.notifications;

import android.content.Intent;

public final class NotificationManager {
    private NotificationManager() {
    }

    public static NotificationMessage extractMessage(Intent intent) {
        return intent == null ? null : (NotificationMessage) intent.getParcelableExtra("com.salesforce.marketingcloud.notifications.EXTRA_MESSAGE");
    }
}
