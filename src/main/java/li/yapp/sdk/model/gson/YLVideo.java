/*
 * Gson model of a video's source and type, both empty by default.
 */
package li.yapp.sdk.model.gson;

public class YLVideo {
    public String _src = "";
    public String _type = "";
}
