package li.yapp.sdk.util;

import android.content.Context;

import li.yapp.sdk.application.YLApplication;

/**
 * Sizes in feeds are designed for the iOS screen, 320 points wide; this scales them to the
 * device's width.
 */
public class YLIOSCompatibility {
    private static final float IOS_DESIGN_WIDTH = 320f;

    public static float widthRatio(Context context) {
        return YLApplication.getDisplayWidth(context) / IOS_DESIGN_WIDTH;
    }
}
