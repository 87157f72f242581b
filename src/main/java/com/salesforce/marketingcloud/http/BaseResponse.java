/*
 * Holds the immutable body, message, code and headers of a response and gives it value semantics;
 * its Builder collects those fields and produces a ParcelableResponse, requiring only the code.
 */
package com.salesforce.marketingcloud.http;

import java.util.List;
import java.util.Map;

abstract class BaseResponse extends Response2 {

    final String body;
    final String message;
    final int code;
    final Map<String, List<String>> headers;

    BaseResponse(String body, String message, int code, Map<String, List<String>> headers) {
        this.body = body;
        this.message = message;
        this.code = code;
        this.headers = headers;
    }

    @Override public final String getBody() {
        return body;
    }

    @Override public final String getMessage() {
        return message;
    }

    @Override public final int getCode() {
        return code;
    }

    @Override public final Map<String, List<String>> getHeaders() {
        return headers;
    }

    /**
     * Compares against any Response2 through its getters, not only BaseResponse subclasses, and
     * treats two null fields as equal.
     */
    @Override public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof Response2) {
            Response2 that = (Response2) o;
            return (this.body == null ? that.getBody() == null : this.body.equals(that.getBody()))
                   && (this.message == null ? that.getMessage() == null : this.message.equals(that.getMessage()))
                   && this.code == that.getCode()
                   && (this.headers == null ? that.getHeaders() == null : this.headers.equals(
                    that.getHeaders()));
        }
        return false;
    }

    /**
     * Multiplies by 1000003 and XORs in each field in turn, null fields counting as 0, so
     * responses equal under equals hash alike.
     */
    @Override public int hashCode() {
        int h = 1;
        h *= 1000003;
        h ^= (body == null) ? 0 : body.hashCode();
        h *= 1000003;
        h ^= (message == null) ? 0 : message.hashCode();
        h *= 1000003;
        h ^= code;
        h *= 1000003;
        h ^= (headers == null) ? 0 : headers.hashCode();
        return h;
    }

    @Override public String toString() {
        return "Response{"
               + "body=" + body + ", "
               + "message=" + message + ", "
               + "code=" + code + ", "
               + "headers=" + headers
               + "}";
    }

    /**
     * Mutable builder; setCode must be called before build.
     */
    static final class Builder extends Response2.ResponseBuilder {
        private String body;
        private String message;
        /**
         * Boxed so an unset code, null, can be told apart from a real 0.
         */
        private Integer code;
        private Map<String, List<String>> headers;

        @Override public final Response2.ResponseBuilder setCode(int code) {
            this.code = code;
            return this;
        }

        @Override public final Response2.ResponseBuilder setBody(String body) {
            this.body = body;
            return this;
        }

        @Override public final Response2.ResponseBuilder setHeaders(Map<String, List<String>> headers) {
            this.headers = headers;
            return this;
        }

        /**
         * Only code is required: building without setCode throws IllegalStateException with
         * "Missing required properties: code", while body, message and headers may stay null.
         */
        @Override public final Response2 build() {
            String missing = "";
            if (this.code == null) {
                missing += " code";
            }
            if (!missing.isEmpty()) {
                throw new IllegalStateException("Missing required properties:" + missing);
            }
            return new ParcelableResponse(body, message, code, headers);
        }

        @Override public final Response2.ResponseBuilder setMessage(String message) {
            this.message = message;
            return this;
        }
    }
}
