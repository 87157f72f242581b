/*
 * Reports whether the app's own manifest declares a given permission string, with constants for
 * the two billing services' permission names and service ids.
 */
package li.yapp.sdk.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class YLIabUtil {
    static final String simpleName = YLIabUtil.class.getSimpleName();
    public static final int SERVICE_GOOGLE_PLAY = 1;
    public static final int SERVICE_RAKUTEN = 2;

    public static final String PERMISSION_GOOGLE_PLAY = "com.android.vending.BILLING";
    public static final String PERMISSION_RAKUTEN = "jp.co.valvilio.appmarket.billing.BIND";

    /**
     * 権限があるかどうかを返す
     */
    public static boolean hasPermission(Context context, String permission) {
        boolean result = false;

        PackageManager pm = context.getPackageManager();
        try {
            // This reads the app's own package, so the answer reflects what the manifest requests,
            // not whether a runtime grant was given.
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            for (String permitted : info.requestedPermissions) {
                if (permitted.equals(permission)) {
                    result = true;
                    break;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the package cannot be found, the result stays false.
            e.printStackTrace();
        }
        return result;
    }
}
