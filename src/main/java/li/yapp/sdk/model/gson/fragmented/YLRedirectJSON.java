package li.yapp.sdk.model.gson.fragmented;

import li.yapp.sdk.model.gson.YLCommonJSON;

/**
 * The answer of a redirect tab's link; what counts is the response it came in.
 */
public class YLRedirectJSON extends YLCommonJSON {
    @Override
    public String signature() {
        return getResponse() == null ? "" : getResponse().request().url().toString();
    }
}
