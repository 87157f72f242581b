/*
 * Stand-in for the Marketing Cloud SDK's start-up status (not served). This host has no location
 * or messaging services to degrade, so those errors never occur.
 */
package com.salesforce.marketingcloud;

public class InitializationStatus {
    public enum Status { SUCCESS, COMPLETED_WITH_DEGRADED_FUNCTIONALITY, FAILED }

    private final Status status;

    InitializationStatus(Status status) {
        this.status = status;
    }

    public boolean isUsable() { return status != Status.FAILED; }
    public Status status() { return status; }
    public boolean locationsError() { return false; }
    public int locationPlayServicesStatus() { return 0; }
    public boolean messagingPermissionError() { return false; }
}
