/*
 * Stand-in for the Marketing Cloud SDK (not served): an HTTP response (made by the SDK's own BaseResponse.Builder).
 */
package com.salesforce.marketingcloud.http;

import android.os.Parcelable;

import java.util.List;
import java.util.Map;

public abstract class Response2 implements Parcelable {
    public abstract String getBody();

    public abstract String getMessage();

    public abstract int getCode();

    public abstract Map<String, List<String>> getHeaders();

    public boolean isSuccessful() {
        return getCode() >= 200 && getCode() < 300;
    }

    public static Response2 error(String message, int code) {
        return new BaseResponse.Builder().setMessage(message).setCode(code).build();
    }

    public abstract static class ResponseBuilder {
        public abstract ResponseBuilder setCode(int code);

        public abstract ResponseBuilder setBody(String body);

        public abstract ResponseBuilder setHeaders(Map<String, List<String>> headers);

        public abstract ResponseBuilder setMessage(String message);

        public abstract Response2 build();
    }
}
