/*
 * Checks that the package jp.co.valvilio.appmarket is installed and that the SHA-1 fingerprint of
 * its first signing certificate matches a fixed colon-separated hex string, and only then binds to
 * that package's billing service. The caller learns the result only through the listener passed to
 * startSetup. A failed check answers at once, while a successful bind answers later from
 * onServiceConnected, after the in-app and subscription support queries. Setup state lives in
 * inherited fields (mSetupDone, mService, mServiceConn, mDisposed) that dispose resets.
 */
package jp.co.valvilio.appmarket.billing.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.IBinder;
import android.os.RemoteException;

import com.example.android.trivialdrivesample.util.IabResult;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 *
 * 楽天IAB 楽天アプリマーケットアプリの有無と署名を確認し、
 * 問題なければ楽天アプリマーケットの課金サービスにバインドします。
 *
 * In-app Billing v3 running on Rakuten App Market
 */
public class IabHelper extends com.example.android.trivialdrivesample.util.IabHelper
{
    public IabHelper(Context ctx, String base64PublicKey)
    {
        super(ctx, base64PublicKey);
    }

    @Override
    public final void startSetup(final com.example.android.trivialdrivesample.util.IabHelper.OnIabSetupFinishedListener listener)
    {
        checkNotDisposed();
        // mSetupDone becomes true only inside onServiceConnected after both support queries, so a
        // setup that failed leaves it false and startSetup can be called again.
        if (mSetupDone) {
            throw new IllegalStateException("IAB helper is already set up.");
        }

        /*
         * インストールの有無、証明書の検査を行い、正しければ課金サービスにバインドする
        */

        // Is Rakuten App Market installed ?
        if (!this.isAppInstalled()) {
            // Code 100 is used for a missing package, for a fingerprint mismatch and for a
            // not-logged-in answer, so only the message text tells these apart.
            listener.onIabSetupFinished(new IabResult(100, "Rakuten App Market is not installed"));
            return;
        }
        // Is Rakuten App Market signature ?
        else if (!"3D:46:57:62:8D:E0:CC:C5:10:F6:1C:D9:E1:2B:02:BA:76:FE:12:36".equals(getAppSignature())) {
            // getAppSignature returns null on any lookup, parse or digest failure, and null never
            // equals the expected string, so those failures also end up here.
            listener.onIabSetupFinished(new IabResult(100, "Rakuten App Market is not properly installed"));
            return;
        }

        // The connection is built before binding so that bindService has something to call back;
        // the listener is reached from these callbacks only after startSetup has returned.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Drops the binder wrapper when the service goes away, leaving mService null
                // afterwards.
                if (mService != null) {
                    mService.clearService();
                    mService = null;
                }
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A connection that arrives after dispose is ignored, and the listener is not
                // called.
                if (mDisposed) {
                    return;
                }
                mService.createWithService(service);
                String packageName = mContext.getPackageName();
                try {
                    // Queries API version 3 for type "inapp"; any non-zero answer ends setup with
                    // mSetupDone still false.
                    int response = mService.isBillingSupported(3, packageName, "inapp");
                    if (response != 0) {
                        if (listener != null) {
                            if (response == 100) {
                                listener.onIabSetupFinished(new IabResult(response, "Rakuten App Market is not logged in"));
                            } else {
                                listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
                            }
                        }
                        mSubscriptionsSupported = false;
                        return;
                    }

                    // check for v3 subscriptions support
                    if (mService.isBillingSupported(3, packageName, "subs") == 0) {
                        mSubscriptionsSupported = true;
                    }
                    mSetupDone = true;
                } catch (RemoteException e) {
                    if (listener != null) {
                        // -1001 marks a failed remote call rather than a service answer;
                        // mSetupDone stays false because it is set only after both queries.
                        listener.onIabSetupFinished(new IabResult(-1001, "RemoteException while setting up in-app billing."));
                    }
                    e.printStackTrace();
                    return;
                }

                if (listener != null) {
                    listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
                }
            }
        };

        // The explicit package keeps the action from resolving to a service in any other app.
        Intent serviceIntent = new Intent("jp.co.valvilio.appmarket.billing.BIND");
        serviceIntent.setPackage("jp.co.valvilio.appmarket");

        try
        {
            // queryIntentServices returns an empty list when no matching service is declared; code
            // 3 is then reported and nothing is bound.
            if (!mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
                mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
            } else {
                // if billing is not supported, tell the consumer
                listener.onIabSetupFinished(new IabResult(3, "Billing service unavailable on device."));
            }
        }
        catch (NullPointerException e)
        {
            // Check Rakuten App Market is installed ?
            listener.onIabSetupFinished(new IabResult(100, "Rakuten App Market is not installed"));
        }
    }

    @Override
    public final void dispose() 
    {
        mSetupDone = false;
        if (mServiceConn != null) {
            try {
                if (mContext != null) {
                    // Unbinding has to happen before mContext is cleared because it needs the
                    // context. unbindService throws IllegalArgumentException for a connection that
                    // is not bound, and the empty catch absorbs it so dispose can finish.
                    mContext.unbindService(mServiceConn);
                }
            }
            catch (IllegalArgumentException e) {
            }
        }

        // With mDisposed set, a late onServiceConnected returns before it touches the now-null
        // mService.
        this.mDisposed = true;
        mContext = null;
        mServiceConn = null;
        if (mService != null) {
            mService.clearService();
            mService = null;
        }
        mPurchaseListener = null;
    }

    private boolean isAppInstalled() {

        PackageManager pm = mContext.getPackageManager();
        boolean installed = false;

        try {
            // Only the success of the lookup matters here; NameNotFoundException is the only
            // signal that the package is missing.
            pm.getPackageInfo("jp.co.valvilio.appmarket", PackageManager.GET_SIGNATURES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            logError("Rakuten App Market is not installed");
            installed = false;
        }

        return installed;
    }

    private String getAppSignature() {
        PackageManager pm = mContext.getPackageManager();
        PackageInfo appInfo = null;

        try {
            appInfo = pm.getPackageInfo("jp.co.valvilio.appmarket",
                    PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            logError(e.getMessage());
            return null;
        }

        Signature[] signatures = appInfo.signatures;
        // Only the first signature is checked, and any further entries are ignored.
        byte[] bytes = signatures[0].toByteArray();
        InputStream is = new ByteArrayInputStream(bytes);
        X509Certificate cert = null;
        String appCertSignature = null;

        try
        {
            CertificateFactory factory = CertificateFactory.getInstance("X509");
            cert = (X509Certificate) factory.generateCertificate(is);
        }
        catch (CertificateException e) 
        {
            logError(e.getMessage());
            return null;
        }

        try 
        {
            // SHA-1 over the encoded certificate yields 20 bytes, which bytesToHex turns into 20
            // two-digit groups joined by 19 colons, the form of the fixed string in startSetup.
            MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
            byte[] publicKey = messageDigest.digest(cert.getEncoded());
            appCertSignature = bytesToHex(publicKey);
        } 
        catch (NoSuchAlgorithmException e) 
        {
            logError(e.getMessage());
            appCertSignature = null;
        } 
        catch (CertificateEncodingException e) 
        {
            logError(e.getMessage());
            appCertSignature = null;
        }

        return appCertSignature;
    }

    /**
     * Formats bytes as uppercase hex pairs separated by colons; an empty array yields an empty
     * string.
     */
    private static String bytesToHex(byte[] data) 
    {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (int i = 0; i < data.length; i++) 
        {
            // Integer.toHexString sign-extends negative bytes, so byte -1 gives "ffffffff", of
            // which the last two digits are kept. Byte 10 gives "a", which is padded to "0a". For
            // {10, -1} the result is "0A:FF".
            String str = Integer.toHexString(data[i]);
            int length = str.length();

            if (length == 1) 
            {
                str = "0" + str;
            }

            if (length > 2) 
            {
                str = str.substring(length - 2, length);
            }

            sb.append(str.toUpperCase());
            if (i < data.length - 1) {
                sb.append(':');
            }
        }

        return sb.toString();
    }
}
