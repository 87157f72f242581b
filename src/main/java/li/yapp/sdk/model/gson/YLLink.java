/*
 * Gson model for a link. A link can be loaded only when its type is application/json or text/html
 * and its href is non-empty; otherwise getUrlIfCanLoad returns "".
 */
package li.yapp.sdk.model.gson;

public class YLLink {
    public String _href = "";
    public String _type = "";
    public String _title = "";
    public String _rel = "";

    public String getUrlIfCanLoad() {
        return canLoadUrl() ? _href : "";
    }

    public boolean canLoadUrl() {
        return (_type.equals("application/json") || _type.equals("text/html")) && _href != null && !_href.isEmpty();
    }
}
