/*
 * Sends a batch of stored analytic items to a remote collect endpoint and hands back the user and
 * session identifiers from the reply. The constructor checks its inputs and picks a host and path
 * from an environment string resource. requestBody parses each item's JSON and places the results
 * in an "events" array inside the caller's nested "payload" object. onResponse reads the reply and
 * passes success to the callback, while any failure goes through onError, which calls onFailure.
 */
package com.salesforce.marketingcloud.analytics.events;

import android.content.Context;

import com.salesforce.marketingcloud.R;
import com.salesforce.marketingcloud.Logger;
import com.salesforce.marketingcloud.analytics.AnalyticItem;
import com.salesforce.marketingcloud.http.ApiRequest;
import com.salesforce.marketingcloud.http.Response2;
import com.salesforce.marketingcloud.storage.Storage;
import com.salesforce.marketingcloud.util.Validate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PiAnalyticsRequest extends ApiRequest {

  private static final String tag = Logger.tag(PiAnalyticsRequest.class);

  private final List<AnalyticItem> items;
  private final JSONObject payload;
  private final PiAnalyticsCallback listener;
  private final String baseUrl;
  private final String path;

  @Override
  protected final String requestBody() {

    String jsonBody;
    // Without a nested "payload" object, the body is an empty JSON object and no items are sent.
    JSONObject payloadData = payload.optJSONObject("payload");

    if (payloadData == null) {
      jsonBody = "{}";
    } else {
      JSONArray events = new JSONArray();

      // An item whose json string fails to parse is logged and skipped, so the batch can hold
      // fewer events than items.
      for (AnalyticItem item : items) {
        try {
          events.put(new JSONObject(item.json));
        } catch (Exception e) {
          Logger.error(tag, e, "Failed to add the PI AnalyticItem Event to the event list.");
        }
      }

      // If no item parsed, the payload goes out as given, with no "events" key.
      if (events.length() > 0) {
        try {
          payloadData.put("events", events);
          payload.put("payload", payloadData);
        } catch (Exception e) {
          Logger.error(tag, e, "Failed to add the PI AnalyticItem Events to the payload.");
          return "{}";
        }
      }

      jsonBody = payload.toString();
    }

    return jsonBody;
  }

  PiAnalyticsRequest(Context context,
                     Storage requestParams,
                     List<AnalyticItem> items,
                     JSONObject payload,
                     PiAnalyticsCallback listener) {
    super(requestParams);

    Validate.notNull(context, "Context may not be null.");
    // Construction fails unless items is non-null and holds at least one entry.
    this.items = (List<AnalyticItem>) Validate.notEmpty(Validate.notNull(items, "The collection of AnalyticItem may not be null."), "The collection of AnalyticItem must contain at least 1 object.");
    this.payload = Validate.notNull(payload, "The JSONObject may not be null.");

    this.listener = listener;

    // Both QA values use the stage host with their own path segment. For example, "QA1S1" gives
    // "/api/v1/collect/qa/qa1s1/process_batch", and any other value gives
    // "/api/v1/collect/process_batch" on the plain host.
    switch (context.getString(R.string.com_salesforce_marketingcloud_ENV)) {
      case "QA1S1":
        baseUrl = "https://{ENV}app.analytics.example".replace("{ENV}", "stage.");
        path = "/api/v1/collect{ENV}process_batch".replace("{ENV}", "/qa/qa1s1/");
        break;
      case "QA3S1":
        baseUrl = "https://{ENV}app.analytics.example".replace("{ENV}", "stage.");
        path = "/api/v1/collect{ENV}process_batch".replace("{ENV}", "/qa/qa3s1/");
        break;
      default:
        baseUrl = "https://{ENV}app.analytics.example".replace("{ENV}", "");
        path = "/api/v1/collect{ENV}process_batch".replace("{ENV}", "/");
        break;
    }
  }

  //region ApiRequest
  @Override
  protected final String requestMethod() {
    return "POST";
  }

  @Override
  protected final void onError(int errorCode, String message) {
    Logger.debug(tag, "PI Analytics REST call failed, code: %s, message: %s", errorCode, message);

    if (listener != null) {
      listener.onFailure();
    }
  }

  @Override
  protected final void onResponse(Response2 response) {
    super.onResponse(response);

    // A successful response with no listener also falls into the else branch, so it is logged as a
    // failure.
    if (response.isSuccessful() && listener != null) {
      try {
        JSONObject data = new JSONObject(response.body());
        // optString yields empty strings for missing ids, so success is still reported when the
        // reply lacks them.
        listener.onSuccess(items, data.optString("user_id"), data.optString("session_id"));
      } catch (JSONException e) {
        // The code -1 marks failures found while handling the response, not an HTTP status.
        onError(-1, "Failed to get the user and/or session information from the response.");
      }
    } else {
      onError(-1, "An error occurred while processing the response.");
    }
  }

  @Override
  protected final String url() {
    return baseUrl;
  }

  @Override
  protected final String path() {
    return path;
  }

  @Override
  protected final String retryAfterKey() {
    // Names the stored retry-after time used by the base request for this route.
    return "et_piwama_route_retry_after_time_in_millis";
  }

  @Override
  protected final Map<String, String> headers() {
    final Map<String, String> headers = new HashMap<>();
    headers.put("Content-Type", "application/json; charset=utf-8");
    headers.put("Connection", "close");

    return headers;
  }
  //endregion

  /**
   * PI Analytics response callbacks
   */
  interface PiAnalyticsCallback {

    /**
     * Response for a successful request.
     */
    void onSuccess(List<AnalyticItem> items, String userId, String sessionId);

    /**
     * Response for an unsuccessful request.
     */
    void onFailure();
  }
}
