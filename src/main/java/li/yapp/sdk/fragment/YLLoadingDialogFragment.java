/*
 * Shows an indeterminate spinner with a loading message. It keeps one ProgressDialog that
 * onCreateDialog builds once and reuses until onDestroy drops it, and getDialog returns that same
 * instance.
 */
package li.yapp.sdk.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;

import li.yapp.sdk.R;

public class YLLoadingDialogFragment extends DialogFragment {
    private static final String TAG = YLLoadingDialogFragment.class.getSimpleName();
    private ProgressDialog progressDialog;

    public static YLLoadingDialogFragment newInstance() {
        return new YLLoadingDialogFragment();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // A repeat call before onDestroy returns the dialog that already exists instead of
        // building a second one.
        if(progressDialog != null) {
            return progressDialog;
        }

        progressDialog = new ProgressDialog(getActivity(), ProgressDialog.THEME_HOLO_LIGHT);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        return progressDialog;
    }

    @Override
    public Dialog getDialog() {
        // Returns null before the first onCreateDialog and after onDestroy.
        return progressDialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the field makes the next onCreateDialog build a fresh dialog for the current
        // activity.
        progressDialog = null;
    }
}
