/*
 * Builds an analytics upload for one item with a listener that records each outcome as a string.
 * It parses the request body as a JSON array and checks the entry's UTC event date and object ids.
 * It then feeds a 200 answer and a 503 answer and expects, in order, a success carrying the item
 * count and then a failure.
 */
package com.salesforce.marketingcloud.analytics.upload;

import com.salesforce.marketingcloud.analytics.AnalyticItem;
import com.salesforce.marketingcloud.http.Response2;
import com.salesforce.marketingcloud.storage.Request2;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** A Marketing Cloud analytics upload: its request body and the answers to it. */
@RunWith(RobolectricTestRunner.class)
public class EtAnalyticsRequestTest {
    @Test
    public void theBodyListsEachItemAndTheAnswerReachesTheListener() throws Exception {
        List<String> heard = new ArrayList<>();
        // Date(0) is the epoch, so the body must give eventDate as 1970-01-01T00:00:00.000Z, which
        // checks UTC output with milliseconds.
        AnalyticItem item = new AnalyticItem(new Date(0), 1, Arrays.asList(2, 5), Collections.singletonList("message-1"));
        EtAnalyticsRequest request = new EtAnalyticsRequest(new Request2(null), "app-1", "device-1", Collections.singletonList(item),
                new EtAnalyticsRequest.EtAnalyticsListener() {
                    @Override
                    public void onFailure() {
                        heard.add("failure");
                    }

                    @Override
                    public void onSuccess(List<AnalyticItem> items) {
                        heard.add("success " + items.size());
                    }
                });
        JSONArray body = new JSONArray(request.getBody());
        assertEquals(1, body.length());
        assertEquals("1970-01-01T00:00:00.000Z", body.getJSONObject(0).getString("eventDate"));
        assertEquals("message-1", body.getJSONObject(0).getJSONArray("objectIds").getString(0));

        // Even built through Response2.error, code 200 must count as success, so the outcome
        // follows the status code.
        request.onResponse(Response2.error("OK", 200));
        request.onResponse(Response2.error("Service Unavailable", 503));
        // Each answer reaches the listener exactly once, and the success reports the one item
        // sent.
        assertEquals(Arrays.asList("success 1", "failure"), heard);
    }
}
