package com.example.android.trivialdrivesample.util;

/** Tests only: the stand-in store holds an item as bought. */
public final class PaidStore {
    private PaidStore() {
    }

    public static void own(String sku) {
        IabHelper.STORE.addPurchase(new Purchase(IabHelper.ITEM_TYPE_SUBS, sku, "adgfhiapduhfpi"));
    }
}
