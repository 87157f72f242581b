/*
 * Gson model for an appearance block. Each field is filled from the JSON key named in its
 * annotation, or from its own name, and keeps its initial value when that key is absent. The two
 * color getters pass the stored strings through parseColor, which turns them into Android color
 * ints.
 */
package li.yapp.sdk.model.gson;

import android.graphics.Color;

import com.google.gson.annotations.SerializedName;

public class YLAppearance {
    @SerializedName(value = "column-number")
    public int columnNumber = 0;
    @SerializedName(value = "max-tile-number")
    public int maxTileNumber = 0;

    public int radius = 0;

    public YLMargin margin = new YLMargin();

    @SerializedName(value = "background-color")
    public String backgroundColor = "";
    @SerializedName(value = "text-color")
    public String textColor = "";

    @SerializedName(value = "content-align")
    public int contentAlign = 0;

    @SerializedName(value = "text-font-size")
    public int textFontSize = 0;

    public YLMargin padding = new YLMargin();
    @SerializedName(value = "corner-radius")
    public int cornerRadius = 0;

    // 以下 Utility method
    /**
     * background-color を codeの形式で返します。
     */
    public int getBackgroundColorAsAndroidColor() {
       return parseColor(backgroundColor);
    }

    /**
     * textColor を codeの形式で返します。
     */
    public int getTextColorAsAndroidColor() {
        return parseColor(textColor);
    }

    /**
     *
     * @param colorString　#111222　->　0xFF111222に変換
     * @return 変換できなければ 0
     */
    public int parseColor(String colorString) {
        int ret = 0;
        // Strings of length 0 or 1, such as the default "" or a lone "#", are not parsed and yield
        // 0. Anything Color.parseColor rejects also leaves 0, so a 0 result does not tell a
        // missing color apart from transparent black.
        if(colorString.length() > 1) {
            try {
                ret = Color.parseColor(colorString);
            } catch (IllegalArgumentException e) {
                // たぶん"#111222"という文字列ではないと思います。
            }
        }
        return ret;
    }
}
