/*
 * Fills appearance fields from a YLCategoryList's appearance entries, keeping each field's initial
 * value when its key is absent. Only margin is scaled to pixels, by the device density read at the
 * start of parse.
 */
package li.yapp.sdk.model.gson;

import android.content.Context;
import android.graphics.Color;

import li.yapp.sdk.application.YLApplication;

/**
 * The appearance categories that every parsed category shares. Sizes are in pixels; colours that
 * a feed does not give keep readable defaults.
 */
public class YLBaseParsedCategory {
    /**
     * Overwritten from the device in parse; margin is the only value it scales.
     */
    public float density = 1;
    public float default_font_size = 14;
    public int margin = 0;
    public int background_color = Color.TRANSPARENT;
    public int title_color = Color.BLACK;
    public int tint_color = Color.DKGRAY;
    public int tint_text_color = Color.WHITE;
    public int detail_title_color = Color.BLACK;
    public int detail_text_color = Color.DKGRAY;

    public void parse(Context context, YLCategoryList category) {
        density = YLApplication.getDensity(context);
        if (category.hasCategoryAppearance(context, "margin")) {
            // Margin is read as a float in points and truncated after scaling: "8" at density
            // 2.625 gives 21 pixels.
            margin = (int) (Float.parseFloat(category.getCategoryAppearance(context, "margin")) * density);
        }
        background_color = parseColor(context, category, "background-color", background_color);
        title_color = parseColor(context, category, "title-color", title_color);
        tint_color = parseColor(context, category, "tint-color", tint_color);
        tint_text_color = parseColor(context, category, "tint-text-color", tint_text_color);
        detail_title_color = parseColor(context, category, "detailtitle-color", detail_title_color);
        detail_text_color = parseColor(context, category, "detailtext-color", detail_text_color);
    }

    private static int parseColor(Context context, YLCategoryList category, String key, int fallback) {
        // Color.parseColor accepts forms such as "#RRGGBB" and throws IllegalArgumentException on
        // a malformed value, which stops parse partway, with earlier fields already set.
        return category.hasCategoryAppearance(context, key)
                ? Color.parseColor(category.getCategoryAppearance(context, key)) : fallback;
    }
}
