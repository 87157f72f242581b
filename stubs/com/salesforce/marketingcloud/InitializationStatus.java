/*
 * Stand-in for the Marketing Cloud SDK's start-up status (not served): usable, and degraded with a
 * locations error where the device has no usable Play services.
 */
package com.salesforce.marketingcloud;

public class InitializationStatus {
    public enum Status { COMPLETED, COMPLETED_WITH_DEGRADED_FUNCTIONALITY, FAILED }

    private final Status status;
    private final int locationPlayServicesStatus;

    InitializationStatus(Status status, int locationPlayServicesStatus) {
        this.status = status;
        this.locationPlayServicesStatus = locationPlayServicesStatus;
    }

    public boolean isUsable() { return status != Status.FAILED; }
    public Status status() { return status; }
    public boolean locationsError() { return status == Status.COMPLETED_WITH_DEGRADED_FUNCTIONALITY; }
    public int locationPlayServicesStatus() { return locationPlayServicesStatus; }
    public boolean messagingPermissionError() { return false; }

    @Override
    public String toString() {
        return status + (locationsError() ? " (Play services status " + locationPlayServicesStatus + ")" : "");
    }
}
