/*
 * Stand-in for the old GCM client library (not served): hands each GCM broadcast on to the app's
 * GCMIntentService, the service of the manifest whose class is named so.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

public class GCMBroadcastReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        String className = getGCMIntentServiceClassName(context);
        if (className != null) {
            intent.setComponent(new ComponentName(context.getPackageName(), className));
            context.startService(intent);
        }
    }

    protected String getGCMIntentServiceClassName(Context context) {
        try {
            ServiceInfo[] services = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services;
            if (services != null) {
                for (ServiceInfo service : services) {
                    if (service.name.endsWith(".GCMIntentService")) {
                        return service.name;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // no package: nothing to hand on to
        }
        return null;
    }
}
