/*
 * Stand-in for the Marketing Cloud SDK's entry point (a push and analytics service, not served):
 * init keeps the configuration, works out its status from the device's Play services and reports
 * it to the listener, logging the application id and the status.
 */
package com.salesforce.marketingcloud;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class MarketingCloudSdk {
    public interface InitializationListener {
        void complete(InitializationStatus status);
    }

    private static MarketingCloudSdk instance;
    private final MarketingCloudConfig config;

    private MarketingCloudSdk(MarketingCloudConfig config) {
        this.config = config;
    }

    public static void init(Context context, MarketingCloudConfig config, InitializationListener listener) {
        boolean configured = config.applicationId() != null && !config.applicationId().isEmpty()
                && config.accessToken() != null && !config.accessToken().isEmpty();
        int playServices = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        InitializationStatus status;
        if (!configured) {
            status = new InitializationStatus(InitializationStatus.Status.FAILED, playServices);
        } else if (playServices == ConnectionResult.SUCCESS) {
            status = new InitializationStatus(InitializationStatus.Status.COMPLETED, playServices);
        } else {
            status = new InitializationStatus(InitializationStatus.Status.COMPLETED_WITH_DEGRADED_FUNCTIONALITY, playServices);
        }
        if (status.isUsable()) {
            instance = new MarketingCloudSdk(config);
        }
        Logger.debug(Logger.forClass(MarketingCloudSdk.class), "init %s: %s", config.applicationId(), status);
        if (listener != null) {
            listener.complete(status);
        }
    }

    public static boolean isReady() {
        return instance != null;
    }
}
