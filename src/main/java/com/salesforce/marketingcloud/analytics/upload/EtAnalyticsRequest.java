/*
 * Builds a POST request that uploads a batch of analytic items as a JSON array and reports the
 * outcome to an optional listener. The constructor checks the ids and the batch. getBody turns
 * each item into an object that carries the shared app and device ids. applyRetryAfter then routes
 * the response either to onSuccess with the same item list or to onError, which calls onFailure.
 */
package com.salesforce.marketingcloud.analytics.upload;

import com.salesforce.marketingcloud.Logger;
import com.salesforce.marketingcloud.analytics.AnalyticItem;
import com.salesforce.marketingcloud.http.ApiRequest;
import com.salesforce.marketingcloud.http.Response2;
import com.salesforce.marketingcloud.storage.Request2;
import com.salesforce.marketingcloud.util.JsonFieldWriter;
import com.salesforce.marketingcloud.util.Preconditions2;

import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class EtAnalyticsRequest extends ApiRequest {
    private static final String TAG = Logger.forClass(EtAnalyticsRequest.class);
    private final String applicationId;
    private final String deviceId;
    private final List<AnalyticItem> items;
    private final EtAnalyticsListener listener;

    interface EtAnalyticsListener {
        void onFailure();

        void onSuccess(List<AnalyticItem> list);
    }

    @Override // com.salesforce.marketingcloud.http.ApiRequest
    public final String getBaseUrl() {
        return "https://consumer.exacttargetapis.com";
    }

    @Override // com.salesforce.marketingcloud.http.ApiRequest
    public final String getMethod() {
        return "POST";
    }

    @Override // com.salesforce.marketingcloud.http.ApiRequest
    public final String getPath() {
        return "/device/v1/event/analytic";
    }

    @Override // com.salesforce.marketingcloud.http.ApiRequest
    public final String getStorageKey() {
        return "et_etanalytic_route_retry_after_time_in_millis";
    }

    @Override // com.salesforce.marketingcloud.http.ApiRequest
    public final void onError(int i, String str) {
        Logger.warn(TAG, "EtAnalytics REST call failed, code: %s, message: %s", Integer.valueOf(i), str);
        EtAnalyticsListener etAnalyticsListener = this.listener;
        // The listener is optional, so without one a failure is only logged.
        if (etAnalyticsListener != null) {
            etAnalyticsListener.onFailure();
        }
    }

    @Override // com.salesforce.marketingcloud.http.ApiRequest
    public final void applyRetryAfter(Response2 response2) {
        // Base handling runs before the listener is told the outcome.
        super.applyRetryAfter(response2);
        // A successful response with no listener also takes this branch, so it is logged as a
        // failure. onError then skips the callback because the listener is null.
        if (!response2.isSuccessful() || this.listener == null) {
            onError(-1, "An error occurred while processing the response.");
        } else {
            // The listener gets the full list that was passed in, including any items that getBody
            // dropped after a conversion error.
            this.listener.onSuccess(this.items);
        }
    }

    @Override // com.salesforce.marketingcloud.http.ApiRequest
    public final String getBody() {
        JSONArray jSONArray = new JSONArray();
        for (AnalyticItem analyticItem : this.items) {
            // Each item is converted on its own, so one bad item is logged and left out while the
            // rest are still sent. If every item fails, the body is an empty array.
            try {
                JSONObject jSONObject = new JSONObject();
                jSONObject.put("etAppId", this.applicationId);
                jSONObject.put("deviceId", this.deviceId);
                jSONObject.put("eventDate", JsonFieldWriter.formatDate(analyticItem.eventDate));
                jSONObject.put("value", analyticItem.value);
                jSONObject.put("analyticTypes", new JSONArray(analyticItem.analyticTypes));
                jSONObject.put("objectIds", new JSONArray(analyticItem.getObjectIds()));
                jSONArray.put(jSONObject);
            } catch (Exception e) {
                Logger.error(TAG, e, "Failed to update EtAnalyticItem or convert it to JSON for transmission.");
            }
        }
        return jSONArray.toString();
    }

    EtAnalyticsRequest(Request2 request2, String str, String str2, List<AnalyticItem> list, EtAnalyticsListener etAnalyticsListener) {
        super(request2);
        this.applicationId = Preconditions2.notEmpty(str, "Application ID may not be empty or null.");
        this.deviceId = Preconditions2.notEmpty(str2, "Device ID may not be empty or null.");
        // notNull runs first, so a null list gets its own message before the emptiness check. A
        // list with zero items is rejected, which means getBody always has at least one item to
        // convert.
        this.items = (List) Preconditions2.notEmptyCollection((Collection<AnalyticItem>) Preconditions2.notNull((Object) list, "Collection of AnalyticItem may not be null."), "Collection of AnalyticItem must contain at least 1 item.");
        this.listener = etAnalyticsListener;
    }
}
