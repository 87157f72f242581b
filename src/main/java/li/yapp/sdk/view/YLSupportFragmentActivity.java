/*
 * Base activity that receives an HTTP client and a request cache through dependency injection and
 * shows at most one loading dialog at a time. It routes activity results to registered in-app
 * billing helpers before falling back to the default handling.
 */
package li.yapp.sdk.view;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import com.example.android.trivialdrivesample.util.IabHelper;

import java.util.ArrayList;
import java.util.List;

import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.fragment.YLLoadingDialogFragment;
import li.yapp.sdk.rx.request.RequestCacheObservable;

import okhttp3.OkHttpClient;

public class YLSupportFragmentActivity extends AppCompatActivity {
    private static final String TAG = YLSupportFragmentActivity.class.getSimpleName();
    /**
     * Package-private so the members injector in this package can assign it; it stays null until
     * onCreate runs.
     */
    OkHttpClient okHttpClient;

    private YLLoadingDialogFragment progressDialog;
    RequestCacheObservable requestCacheObservable;

    List<IabHelper> inAppBillingHelpers;

    public YLSupportFragmentActivity() {
        inAppBillingHelpers = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Injection runs after super.onCreate. The second call injects into the cache observable
        // that the first call has just assigned, so the two calls cannot be swapped.
        super.onCreate(savedInstanceState);

        ((YLApplication) getApplication()).getApplicationComponent().inject(this);
        ((YLApplication) getApplication()).getApplicationComponent().inject(requestCacheObservable);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public RequestCacheObservable getRequestCacheObservable() {
        return requestCacheObservable;
    }

    public OkHttpClient getOkHttpClient(){
        return this.okHttpClient;
    }

    /**
     * Dismisses any current dialog first, so repeated calls leave a single dialog on screen.
     */
    public synchronized void showProgressDialog(FragmentManager fragmentManager){
        hideProgressDialog();

        progressDialog = YLLoadingDialogFragment.newInstance();
        progressDialog.show(fragmentManager, TAG);
    }
    /**
     * A dialog fragment that is still attached is dismissed allowing state loss, so this also
     * works after state has been saved; a detached one has its underlying dialog closed directly.
     * The field is kept here, and only onSaveInstanceState clears it.
     */
    public synchronized void hideProgressDialog() {
        // クローズする
        if (progressDialog != null) {
            if (progressDialog.getFragmentManager() != null) {
                progressDialog.dismissAllowingStateLoss();
            } else {
                Dialog dialog = progressDialog.getDialog();
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        }
    }

    public void addInAppBillingHelper(IabHelper helper){
        // Duplicate registrations, judged by equals, are ignored.
        if(!inAppBillingHelpers.contains(helper)) inAppBillingHelpers.add(helper);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The dialog is dismissed and forgotten before the state is written.
        hideProgressDialog();
        progressDialog = null;
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 下位16ビットのみ見ることで同義にする
        int maskedRequestCode = requestCode & 0xffff;
        // Request codes from fragment-started requests carry extra high bits; for example, 0x10002
        // masks to 2, the code the helper was started with. The first helper that handles the
        // result is removed and the method returns at once, so the loop never continues after the
        // removal. Unhandled results fall through to super with the unmasked code.
        for (IabHelper helper : inAppBillingHelpers) {
            if(helper.handleActivityResult(maskedRequestCode, resultCode, data)){
                // リクエストが終了したら helper は破棄する
                inAppBillingHelpers.remove(helper);
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
