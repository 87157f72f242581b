/*
 * Holds a page name and a label name, which Gson serializes under the JSON keys "page" and
 * "label".
 */
package li.yapp.sdk.model.puree;

import com.google.gson.annotations.SerializedName;

public class YLFavoriteLog {

    @SerializedName("page")
    private String pageName;

    @SerializedName("label")
    private String labelName;

    public YLFavoriteLog(String pageName, String labelName) {
        this.pageName = pageName;
        this.labelName = labelName;
    }
}
