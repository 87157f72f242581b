/*
 * Stand-in for the Marketing Cloud SDK (not served): an HTTP request that its service runs.
 */
package com.salesforce.marketingcloud.http;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Request {
    public final String method;
    public final String contentType;
    public final String body;
    public final String url;
    public final Map<String, String> headers;

    private Request(Builder builder) {
        method = builder.method;
        contentType = builder.contentType;
        body = builder.body;
        url = builder.url;
        headers = builder.headers;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String method;
        private String contentType;
        private String body;
        private String url;
        private final Map<String, String> headers = new LinkedHashMap<>();

        public Builder setMethod(String method) {
            this.method = method;
            return this;
        }

        public Builder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder setBody(String body) {
            this.body = body;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder addHeader(String name, String value) {
            headers.put(name, value);
            return this;
        }

        public Request build() {
            return new Request(this);
        }
    }
}
