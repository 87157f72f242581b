/*
 * Stand-in for the Marketing Cloud SDK's entry point (a push and analytics service, not served):
 * init checks the configuration and reports its status to the listener.
 */
package com.salesforce.marketingcloud;

import android.content.Context;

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
        boolean usable = config.applicationId() != null && !config.applicationId().isEmpty()
                && config.accessToken() != null && !config.accessToken().isEmpty();
        if (usable) {
            instance = new MarketingCloudSdk(config);
        }
        if (listener != null) {
            listener.complete(new InitializationStatus(usable
                    ? InitializationStatus.Status.SUCCESS : InitializationStatus.Status.FAILED));
        }
    }

    public static boolean isReady() {
        return instance != null;
    }
}
