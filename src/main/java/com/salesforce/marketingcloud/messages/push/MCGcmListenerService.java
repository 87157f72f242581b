/*
 * Receives GCM push messages, logs the sender, and forwards each message's data bundle to
 * MCService by starting the intent that MCService.pushMessageIntent builds.
 */
package com.salesforce.marketingcloud.messages.push;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.salesforce.marketingcloud.Logger;
import com.salesforce.marketingcloud.MCService;

public final class MCGcmListenerService extends GcmListenerService {
  private static final String TAG = Logger.forClass(MCGcmListenerService.class);

  public MCGcmListenerService() {
  }

  @Override public final void onMessageReceived(String from, Bundle data) {
    Logger.debug(TAG, "onMessageReceived - %s", from);
    startService(MCService.pushMessageIntent(this, data));
  }
}
