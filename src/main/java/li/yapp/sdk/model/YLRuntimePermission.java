/*
 * Maps a request type to the Android runtime permissions it needs, checks them, requests them and
 * shows notices about them. The constructor fixes context, activity and type, and every method
 * derives its permission list from the type through getPermissionsForType, so an unknown type
 * makes checks return false and requests or dialogs do nothing. Requests go through the activity
 * with the type as request code, so the answer arrives later in that activity's permission
 * callback, whose arrays checkGranted can read. showPermissionAlert explains a missing permission
 * and its button re-requests through forceShowPermissionDialog.
 */
package li.yapp.sdk.model;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import li.yapp.sdk.R;

public class YLRuntimePermission {
    /**
     * Each TYPE_ value picks a permission set in getPermissionsForType and is also the request
     * code given to requestPermissions, so the activity's result callback can tell which request
     * answered.
     */
    public static final int TYPE_FINE_LOCATION = 100;
    public static final int TYPE_SHARE = 101;
    public static final int TYPE_WEBVIEW_DOWNLOAD = 102;
    public static final int TYPE_COUPON = 103;
    public static final int TYPE_MUSIC = 104;
    public static final int TYPE_WEBVIEW_UPLOAD = 105;

    /**
     * Used for the alert dialogs, string lookups and hasPermission, so those work with any
     * Context.
     */
    private Context context;
    /**
     * Needed by the request methods; it stays null when the object is built from a Context that is
     * not an Activity.
     */
    private Activity activity;
    private int type;

    /**
     * Builds a new list on each call. An unknown type yields an empty list, which callers treat as
     * nothing to check or request; TYPE_WEBVIEW_UPLOAD is the only type with two entries.
     */
    private static List<String> getPermissionsForType(int type) {
        List<String> list = new ArrayList<>();

        switch (type) {
            case TYPE_FINE_LOCATION:
                list.add(Manifest.permission.ACCESS_FINE_LOCATION);
                break;
            case TYPE_SHARE:
                list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                break;
            case TYPE_WEBVIEW_DOWNLOAD:
                list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                break;
            case TYPE_COUPON:
                list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                break;
            case TYPE_MUSIC:
                list.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                break;
            case TYPE_WEBVIEW_UPLOAD:
                list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                list.add(Manifest.permission.CAMERA);
                break;
        }

        return list;
    }


    public YLRuntimePermission(Activity activity, int type) {
        // The Context constructor already stores the activity because it passes the instanceof
        // check, so the next line sets the same value again.
        this((Context) activity, type);
        this.activity = activity;
    }

    public YLRuntimePermission(Context context, int type) {
        this.context = context;
        // activity is left null for a plain Context, and only the request methods depend on it.
        if (context instanceof Activity) this.activity = (Activity) context;
        this.type = type;
    }

    public boolean showPermissionDialog() {
        // Without force, permissions the user has already been asked about and denied are not
        // requested again.
        return this.showPermissionDialog(false);
    }

    /**
     * @param force true=毎回表示する false=一度ダイアログを表示した場合以降は表示しない
     * @return true=ダイアログを表示した false=既に権限で許可されているまたは以前にダイアログを表示している
     */
    public boolean showPermissionDialog(boolean force) {
        boolean ret = false;

        List<String> permissions = getPermissionsForType(this.type);

        // An unknown type has nothing to request, so no dialog is reported.
        if (permissions.isEmpty()) return false;

        List<String> list = new ArrayList<>();

        // Collects only permissions that are not granted and, unless forced, for which Android
        // does not want a rationale shown; the rationale flag is true after an earlier denial, so
        // those are skipped. Example: upload type with storage granted and camera denied once
        // gives an empty list and returns false; with force it requests camera only.
        for (String permission : permissions) {
            // すでに許可されている場合は次へ
            if (ContextCompat.checkSelfPermission(this.activity, permission) == PackageManager.PERMISSION_GRANTED) continue;

            // 一度ダイアログを表示したことがある場合
            // 毎回表示の場合は許可可能にするために通す
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this.activity, permission) || force) {
                list.add(permission);
            }
        }

        String[] permissionArray = list.toArray(new String[0]);

        // True means a request was sent, not that anything was granted; the outcome comes back
        // asynchronously with this type as request code.
        if (list.size() > 0) {
            ret = true;
            ActivityCompat.requestPermissions(this.activity, permissionArray, this.type);
        }

        return ret;
    }

    public void showPermissionAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        // Only the storage-related types show a notice; TYPE_FINE_LOCATION, TYPE_MUSIC and unknown
        // types do nothing.
        switch (this.type) {
            case TYPE_SHARE:
            case TYPE_WEBVIEW_DOWNLOAD:
            case TYPE_WEBVIEW_UPLOAD:
                builder.setTitle(this.context.getString(R.string.notification));
                builder.setMessage(this.context.getString(R.string.not_found_storage_permission));
                builder.setPositiveButton(this.context.getString(R.string.close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The button re-requests every permission of the type, bypassing the
                        // rationale check in showPermissionDialog.
                        YLRuntimePermission.this.forceShowPermissionDialog();
                    }
                });
                // Not cancellable, so the only way out is the button that re-requests.
                builder.setCancelable(false);
                builder.create().show();
                break;
            case TYPE_COUPON:
                builder.setTitle(this.context.getString(R.string.notification));
                builder.setMessage(this.context.getString(R.string.not_found_storage_permission_coupon));
                builder.setPositiveButton(this.context.getString(R.string.close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        YLRuntimePermission.this.forceShowPermissionDialog();
                    }
                });
                builder.setCancelable(false);
                builder.create().show();
                break;
        }
    }

    /*
     *  @return true if every permission of this type is granted
     */
    public boolean checkGranted(String[] permissionsArray, int[] grantResultsArray) {
        // The flag only becomes true inside the loop, and the empty check rules out a loop with no
        // passes, so the result is true only when every permission of the type was found and not
        // denied.
        boolean checkGranted = false;

        List<String> permissionList = getPermissionsForType(this.type);
        if (permissionList.isEmpty()) return false;

        // Looks each permission up by its position in the callback's permission array and reads
        // the grant result at the same index, so the two arrays must be aligned as the callback
        // delivers them. Example: upload type with {WRITE, CAMERA} and {GRANTED, DENIED} returns
        // false at CAMERA; extra entries are ignored.
        List<String> permissions = Arrays.asList(permissionsArray);
        for (String permission : permissionList) {
            // 見つからないかもしくはGRANTEDじゃない場合
            int index = permissions.indexOf(permission);
            if (index == -1 || grantResultsArray[index] == PackageManager.PERMISSION_DENIED) return false;

            // 許可されている場合
            checkGranted = true;
        }
        return checkGranted;
    }

    /**
     * Shows a cancellable notice asking the user to restart a download or upload; other types show
     * nothing.
     */
    public void beforePermissionGranted() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        switch (this.type) {
            case TYPE_WEBVIEW_DOWNLOAD:
                builder.setTitle(this.context.getString(R.string.notification));
                builder.setMessage(this.context.getString(R.string.prompt_to_restart_download));
                // The listener is empty because the button only needs to dismiss the dialog.
                builder.setPositiveButton(this.context.getString(R.string.close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.setCancelable(true);
                builder.create().show();
                break;
            case TYPE_WEBVIEW_UPLOAD:
                builder.setTitle(this.context.getString(R.string.notification));
                builder.setMessage(this.context.getString(R.string.prompt_to_restart_upload));
                builder.setPositiveButton(this.context.getString(R.string.close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.setCancelable(true);
                builder.create().show();
                break;
        }
    }

    /**
     * Returns true only when every permission of the type is currently granted; an unknown type
     * returns false rather than true.
     */
    public boolean hasPermission() {
        List<String> permissions = getPermissionsForType(this.type);
        if (permissions.isEmpty()) return false;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this.context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 以前の表示状態に関係なく、権限のリクエストを行う
     */
    public void forceShowPermissionDialog() {
        // Requests the full list, including permissions already granted, with no check of the
        // rationale flag or current state.
        List<String> permissions = getPermissionsForType(this.type);
        if (permissions.isEmpty()) return;
        String[] permissionArray = permissions.toArray(new String[0]);
        ActivityCompat.requestPermissions(this.activity, permissionArray, this.type);
    }
}
