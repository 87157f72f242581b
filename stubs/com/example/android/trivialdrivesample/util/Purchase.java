/*
 * Stand-in for the billing sample's purchase record (not served).
 */
package com.example.android.trivialdrivesample.util;

public class Purchase {
    private final String mItemType;
    private final String mSku;
    private final String mDeveloperPayload;

    /**
     * Takes the fields directly; the sample's class parses purchase JSON.
     */
    public Purchase(String itemType, String sku, String developerPayload) {
        mItemType = itemType;
        mSku = sku;
        mDeveloperPayload = developerPayload;
    }

    public String getItemType() { return mItemType; }
    public String getSku() { return mSku; }
    public String getDeveloperPayload() { return mDeveloperPayload; }
}
