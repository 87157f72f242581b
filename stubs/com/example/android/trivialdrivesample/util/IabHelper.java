/*
 * Stand-in for the in-app billing helper of Google's billing sample (Play billing, not served):
 * the store it talks to answers unpaid. Setup succeeds, the inventory holds only what STORE owns
 * (nothing, outside the tests), and every purchase flow ends cancelled by the user.
 */
package com.example.android.trivialdrivesample.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.util.Log;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    /** The items this store holds as bought. */
    static final Inventory STORE = new Inventory();

    protected boolean mDebugLog = false;
    protected boolean mSetupDone = false;
    protected boolean mDisposed = false;
    protected boolean mSubscriptionsSupported = false;
    protected Context mContext;
    protected ServiceConnection mServiceConn;
    protected BillingService mService;
    protected OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    /**
     * Ignores the key that the sample's helper verifies purchases with.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mService = new BillingService();
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Succeeds at once and assumes subscriptions, unlike the sample's helper, which binds to the
     * Play billing service asynchronously.
     */
    public void startSetup(OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        if (mSetupDone) {
            throw new IllegalStateException("IAB helper is already set up.");
        }
        mSetupDone = true;
        mSubscriptionsSupported = true;
        if (listener != null) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
        }
    }

    public void dispose() {
        mSetupDone = false;
        mDisposed = true;
        mContext = null;
        mService = null;
        mPurchaseListener = null;
    }

    protected void checkNotDisposed() {
        if (mDisposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
    }

    /**
     * Answers synchronously and skips the setup check, unlike the sample's helper, which requires
     * setup and answers later on the UI thread.
     */
    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        checkNotDisposed();
        Inventory inventory = new Inventory();
        for (Purchase purchase : STORE.getAllPurchases()) {
            inventory.addPurchase(purchase);
        }
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
    }

    /**
     * Shows no purchase screen: the listener hears user-cancelled at once, where the sample's flow
     * launches Play's purchase intent.
     */
    public void launchPurchaseFlow(Activity act, String sku, String itemType, OnIabPurchaseFinishedListener listener, String extraData) {
        checkNotDisposed();
        logDebug("Purchase of " + sku + " (" + itemType + ") cancelled.");
        if (listener != null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        }
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, listener, extraData);
    }

    /** No purchase flow leaves this helper waiting for a result, so none is handled here. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    protected void logDebug(String msg) {
        if (mDebugLog) Log.d("IabHelper", msg);
    }

    protected void logError(String msg) {
        Log.e("IabHelper", "In-app billing error: " + msg);
    }

    /** The connection to the store's billing service. */
    public static class BillingService {
        public void createWithService(android.os.IBinder service) {
        }

        public void clearService() {
        }

        public int isBillingSupported(int apiVersion, String packageName, String type) throws android.os.RemoteException {
            return BILLING_RESPONSE_RESULT_OK;
        }
    }
}
