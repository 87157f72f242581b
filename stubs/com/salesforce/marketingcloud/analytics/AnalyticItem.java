/*
 * Stand-in for the Marketing Cloud SDK (not served): an analytics item waiting for upload.
 */
package com.salesforce.marketingcloud.analytics;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AnalyticItem {
    public final Date eventDate;
    public final int value;
    public final List<Integer> analyticTypes;
    private final List<String> objectIds;

    public AnalyticItem(Date eventDate, int value, List<Integer> analyticTypes, List<String> objectIds) {
        this.eventDate = eventDate;
        this.value = value;
        this.analyticTypes = analyticTypes;
        this.objectIds = objectIds;
    }

    public List<String> getObjectIds() {
        return new ArrayList<>(objectIds);
    }
}
