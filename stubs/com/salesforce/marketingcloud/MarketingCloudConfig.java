/*
 * Stand-in for the Marketing Cloud SDK's configuration (not served).
 */
package com.salesforce.marketingcloud;

public class MarketingCloudConfig {
    private final String applicationId;
    private final String accessToken;
    private final String gcmSenderId;

    private MarketingCloudConfig(Builder builder) {
        applicationId = builder.applicationId;
        accessToken = builder.accessToken;
        gcmSenderId = builder.gcmSenderId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String applicationId() { return applicationId; }
    public String accessToken() { return accessToken; }
    public String gcmSenderId() { return gcmSenderId; }

    public static class Builder {
        private String applicationId;
        private String accessToken;
        private String gcmSenderId;

        public Builder setApplicationId(String applicationId) { this.applicationId = applicationId; return this; }
        public Builder setAccessToken(String accessToken) { this.accessToken = accessToken; return this; }
        public Builder setGcmSenderId(String gcmSenderId) { this.gcmSenderId = gcmSenderId; return this; }

        public MarketingCloudConfig build() {
            return new MarketingCloudConfig(this);
        }
    }
}
