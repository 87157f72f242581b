package li.yapp.sdk.model.gson;

import android.content.Context;

import li.yapp.sdk.application.YLApplication;

/**
 * Edge sizes in points, as a feed gives them.
 */
public class YLMargin {
    public int left = 0;
    public int top = 0;
    public int right = 0;
    public int bottom = 0;

    /**
     * A copy in pixels of this device.
     */
    public YLMargin withDensity(Context context) {
        float density = YLApplication.getDensity(context);
        YLMargin margin = new YLMargin();
        margin.left = (int) (left * density);
        margin.top = (int) (top * density);
        margin.right = (int) (right * density);
        margin.bottom = (int) (bottom * density);
        return margin;
    }
}
