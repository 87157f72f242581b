/*
 * Static helpers that set an activity window's screenBrightness from a feed's device setting. A
 * process-wide flag lets forceBrightnessHigh pin full brightness: while it is set, both switch
 * methods return without a change until forceBrightnessReset clears it. Settings other than
 * BRIGHTNESS_HIGH and BRIGHTNESS_RESET are ignored.
 */
package li.yapp.sdk.model;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

import li.yapp.sdk.model.gson.YLCommonEntry;
import li.yapp.sdk.model.gson.YLFeed;

public class YLBrightness {
    public static float DEFAULT_BRIGHTNESS = -1;
    public static int BRIGHTNESS_HIGH = 1;
    public static int BRIGHTNESS_RESET = 0;


    private static boolean brightnessForced = false;
    public static void switchBrightnessWithFeed(Activity activity, YLFeed<? extends YLCommonEntry> feed) {
        if (brightnessForced) return;

        switchBrightness(activity, feed.device.brightness);
    }

    public static void switchBrightness(Activity activity, int brightnessSetting) {
        if (brightnessForced) return;

        if (brightnessSetting == BRIGHTNESS_HIGH) {
            if (activity != null) {
                Window window = activity.getWindow();
                if (window != null) {
                    WindowManager.LayoutParams layoutParams = window.getAttributes();
                    layoutParams.screenBrightness = 1; // full
                    window.setAttributes(layoutParams);
                }
            }
        } else if (brightnessSetting == BRIGHTNESS_RESET) {
            if (activity != null) {
                Window window = activity.getWindow();
                if (window != null) {
                    WindowManager.LayoutParams layoutParams = window.getAttributes();
                    // DEFAULT_BRIGHTNESS / 100 is -0.01, and a negative value tells the window to
                    // use the user's preferred brightness.
                    layoutParams.screenBrightness = DEFAULT_BRIGHTNESS / 100; // reset
                    window.setAttributes(layoutParams);
                }
            }
        }
    }

    /**
     * The switch must run before the flag is set, or it would return early.
     */
    public static void forceBrightnessHigh(Activity activity) {
        switchBrightness(activity, BRIGHTNESS_HIGH);
        brightnessForced = true;
    }

    /**
     * The flag is cleared first, so the reset is not skipped.
     */
    public static void forceBrightnessReset(Activity activity) {
        brightnessForced = false;
        switchBrightness(activity, BRIGHTNESS_RESET);
    }



}
