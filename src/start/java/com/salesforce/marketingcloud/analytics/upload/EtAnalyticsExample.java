/*
 * Shows a Marketing Cloud analytics upload end to end: builds an EtAnalyticsRequest for one
 * analytic item with a listener that prints the outcome, prints the request's method, URL and
 * body, and passes it to a RequestQueue through execute(). It then prints the number of listeners
 * on the queue and feeds the request an error response directly.
 */
package com.salesforce.marketingcloud.analytics.upload;

import android.content.Context;

import com.salesforce.marketingcloud.MarketingCloudConfig;
import com.salesforce.marketingcloud.analytics.AnalyticItem;
import com.salesforce.marketingcloud.http.RequestQueue;
import com.salesforce.marketingcloud.http.Response2;
import com.salesforce.marketingcloud.storage.Request2;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Part of the README's examples (li.yapp.sdk.Examples): an analytics upload of the Marketing Cloud
 * SDK, built by EtAnalyticsRequest (which only its own package reaches), handed to the SDK's
 * service, and answered.
 */
public final class EtAnalyticsExample {
    private EtAnalyticsExample() {
    }

    public static void run(Context context) {
        // One item stamped at the epoch, new Date(0), so the printed body does not depend on the
        // clock.
        AnalyticItem item = new AnalyticItem(new Date(0), 1, Arrays.asList(2, 5), Collections.singletonList("message-1"));
        EtAnalyticsRequest request = new EtAnalyticsRequest(new Request2(context.getSharedPreferences("marketingcloud", Context.MODE_PRIVATE)),
                "app-1", "device-1", Collections.singletonList(item), new EtAnalyticsRequest.EtAnalyticsListener() {
                    @Override
                    public void onFailure() {
                        System.out.println("upload failed");
                    }

                    @Override
                    public void onSuccess(List<AnalyticItem> items) {
                        System.out.println("uploaded: " + items.size());
                    }
                });
        System.out.println("request: " + request.getMethod() + " " + request.getBaseUrl() + request.getPath() + " " + request.getBody());
        RequestQueue queue = new RequestQueue(context);
        // Executes with a config holding only an access token; the line after it shows what
        // execute() left registered on the queue.
        request.execute(context, queue, MarketingCloudConfig.builder().setAccessToken("token-1").build());
        System.out.println("handed to the service: " + queue.listeners.size());
        // Answers the request with a 503 error response directly, without a network call; how it
        // reaches the listener above is up to EtAnalyticsRequest.
        request.onResponse(Response2.error("Service Unavailable", 503));
    }
}
