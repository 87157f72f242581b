/*
 * Stand-in for the old GCM client library (a push service that no longer exists): register hands
 * the app a registration id, kept per install, in the broadcast that GCM would send.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public final class GCMRegistrar {
    static final String PREFERENCES = "com.google.android.gcm";
    static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    public static void register(Context context, String... senderIds) {
        String regId = getRegistrationId(context);
        if (regId.isEmpty()) {
            regId = UUID.randomUUID().toString();
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                    .putString(PROPERTY_REG_ID, regId).apply();
        }
        Intent intent = new Intent(GCMConstants.INTENT_FROM_GCM_REGISTRATION_CALLBACK);
        intent.setClass(context, GCMBroadcastReceiver.class);
        intent.putExtra(GCMConstants.EXTRA_REGISTRATION_ID, regId);
        context.sendBroadcast(intent);
    }

    public static String getRegistrationId(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(PROPERTY_REG_ID, "");
    }
}
