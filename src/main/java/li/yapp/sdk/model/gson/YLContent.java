/*
 * Gson model for a content item; isImage is true only when the type starts with "image/", and
 * false for a null type.
 */
package li.yapp.sdk.model.gson;

public class YLContent {
    public String _type;
    public String _src;

    public boolean isImage() {
        return _type == null ? false : _type.startsWith("image/");
    }
}
