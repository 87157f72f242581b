/*
 * Builds an HTTP request from a subclass's base URL, path, method, body and headers, checks
 * several gates, then hands it to a service through the queue and receives the outcome as that
 * queue's listener. execute records the start time, then in order checks shouldExecute, a stored
 * retry-after deadline and network connectivity, and reports each refusal to onError with a
 * negative code. onResponse sends null and unsuccessful responses to onError and passes successful
 * ones to applyRetryAfter, which stores a new deadline in the storage preferences under
 * getStorageKey. That stored deadline is what the next execute with the same key compares against.
 */
package com.salesforce.marketingcloud.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.text.TextUtils;

import com.salesforce.marketingcloud.Logger;
import com.salesforce.marketingcloud.MCService;
import com.salesforce.marketingcloud.MarketingCloudConfig;
import com.salesforce.marketingcloud.storage.Request2;
import com.salesforce.marketingcloud.util.Preconditions2;
import com.salesforce.marketingcloud.util.SdkVersion;

import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * <p> Base class for HTTP requests executed through a {@link RequestQueue}. </p>
 */
public abstract class ApiRequest implements RequestQueue.ResponseListener {

    public static final String USER_AGENT = String.format(Locale.ENGLISH, "ETPushSDK/%s (Android)",
                                                          SdkVersion.getVersion());
    private static final String TAG = Logger.forClass(ApiRequest.class);

    /**
     * Checked non-null in the constructor; its preferences hold the retry-after deadline under
     * getStorageKey.
     */
    protected final Request2 storage;
    /**
     * Wall-clock start of the latest execute, used as the base of the stored retry-after deadline,
     * which must stay comparable after a reboot.
     */
    private long requestStartTime;
    /**
     * Monotonic start time, used only to log how long the request took.
     */
    private long startElapsedTime;

    protected ApiRequest(Request2 storage) {
        Preconditions2.checkNotNull(storage, "Storage cannot be null");
        this.storage = storage;
    }

    public abstract String getStorageKey();

    public abstract String getPath();

    public abstract String getMethod();

    public abstract String getBaseUrl();

    public String getBody() {
        return null;
    }

    public Map<String, String> getHeaders() {
        return Collections.emptyMap();
    }

    public boolean shouldExecute() {
        return true;
    }

    /**
     * Final so every response is routed the same way: a null response becomes code -1, a
     * successful one only updates the retry-after deadline, and any other reports its own code and
     * message.
     */
    @Override public final void onResponse(Response2 response) {
        Logger.debug(TAG, "%s request took %dms", getClass().getName(),
                 SystemClock.elapsedRealtime() - startElapsedTime);

        if (response == null) {
            onError(-1, "Response was null");
        } else if (response.isSuccessful()) {
            applyRetryAfter(response);
        } else {
            onError(response.getCode(), response.getMessage());
        }
    }

    public abstract void onError(int code, String reason);

    public void applyRetryAfter(Response2 response) {
        Map<String, List<String>> headers = response.getHeaders();
        if (headers == null) {
            return;
        }
        List<String> retryAfter = headers.get("Retry-After");
        // Only the first Retry-After value is read; without headers, that header or preferences
        // nothing is stored and the old deadline remains.
        if (retryAfter == null || retryAfter.isEmpty() || storage == null
            || storage.preferences == null) {
            return;
        }
        String retryAfterValue = retryAfter.get(0);
        if (TextUtils.isEmpty(retryAfterValue)) {
            Logger.warn(TAG, "Expected a digits-only value for %s", retryAfterValue);
            return;
        }
        try {
            // time interval is sent in seconds, we need to convert it to milliseconds.
            long milliseconds = Long.parseLong(retryAfterValue) * 1000;
            // Capped at one day: 90000 seconds gives 90,000,000 ms, above 86,400,000, so the
            // deadline becomes start plus one day.
            if (milliseconds > TimeUnit.DAYS.toMillis(1)) {
                milliseconds = TimeUnit.DAYS.toMillis(1);
            }
            // The deadline counts from when execute started, not from when the response arrived;
            // Retry-After 120 on a request started at T stores T + 120000.
            storage.preferences.edit().putLong(getStorageKey(), requestStartTime + milliseconds).apply();
        } catch (NumberFormatException e) {
            // A value that is not a plain integer, such as an HTTP date, is logged and leaves the
            // old deadline in place.
            Logger.warn(TAG, e, "Unable to get retry after value.");
        }
    }

    public final void execute(Context context, RequestQueue queue,
                              MarketingCloudConfig config) {
        try {
            String baseUrl = getBaseUrl();
            String path = getPath();

            if (baseUrl.endsWith("/")) {
                baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
            }

            // charAt(0) throws on an empty path, which the catch turns into onError(-1);
            // replaceFirst removes only the first slash, so //x becomes /x.
            if (path.charAt(0) == '/') {
                path = path.replaceFirst("/", "");
            }

            URL url = new URL(String.format(Locale.ENGLISH, "%s/%s", baseUrl, path));

            Logger.debug(TAG, "Executing %s request ...", url.toString());
            requestStartTime = System.currentTimeMillis();
            startElapsedTime = SystemClock.elapsedRealtime();
            if (!shouldExecute()) {
                onError(-2, "Should not execute.");
                return;
            }

            // Refused with -5 while now is before the stored deadline; with no stored key the
            // deadline is 0 and the check passes.
            if (requestStartTime < getRetryAfter()) {
                onError(-5, "Too many requests.");
                return;
            }

            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing ConnectivityManager and a missing active network both count as offline.
            boolean connected = cm != null &&
                                cm.getActiveNetworkInfo() != null &&
                                cm.getActiveNetworkInfo().isConnectedOrConnecting();
            if (!connected) {
                onError(-3, "No connectivity.");
                return;
            }

            Request.Builder builder =
                    Request.builder().setMethod(getMethod()).setContentType("application/json").setBody(getBody()).setUrl(
                            url.toString());
            // Default headers go first; entries from getHeaders are added after them.
            builder.addHeader("User-Agent", USER_AGENT);
            builder.addHeader("Authorization", String.format(Locale.ENGLISH, "Bearer %s",
                                                     config.accessToken()));
            builder.addHeader("Accept", "application/json");

            Map<String, String> headers = getHeaders();
            if (headers != null && !headers.isEmpty()) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    builder.addHeader(header.getKey(), header.getValue());
                }
            }

            Request request = builder.build();
            Preconditions2.checkNotNull(request, "request is null");
            Preconditions2.checkNotNull(this, "listener is null");
            // Hand the request to the service and remember which listener awaits its response.
            synchronized (queue.listeners) {
                // startService returns null when the service cannot be started; then no listener
                // is registered and the failure, code -4, goes through onResponse. Starting and
                // registering under the listeners lock means code synchronizing on that map sees
                // both steps or neither.
                if (queue.context.startService(MCService.createRequestIntent(queue.context, request)) != null) {
                    queue.listeners.put(request, this);
                } else {
                    onResponse(Response2.error("Unable to start service for request", -4));
                }
            }
        } catch (Exception e) {
            // Any exception while building or sending, including a malformed URL, ends as
            // onError(-1).
            Logger.error(TAG, e, "Failed to execute request.");
            onError(-1, "Failed to execute request.");
        }
    }

    /**
     * Returns the stored wall-clock deadline, or 0 when nothing has been stored.
     */
    private long getRetryAfter() {
        long millisBeforeNextRequest = 0;
        if (storage != null) {
            SharedPreferences prefs = storage.preferences;
            if (prefs != null) {
                millisBeforeNextRequest = prefs.getLong(getStorageKey(), 0);
            }
        }
        return millisBeforeNextRequest;
    }
}
