package li.yapp.sdk.model.gson.fragmented;

import li.yapp.sdk.model.gson.YLCommonJSON;

/**
 * PR: free-layout entries, with the feed's icon when the rows are shown as posts.
 */
public class YLPrJSON extends YLCommonJSON {
    public Feed feed = new Feed();

    @Override
    public String signature() {
        return feed.updated.toString();
    }

    /**
     * The free-layout feed; its icon makes the rows posts.
     */
    public static class Feed extends YLBioJSON.Feed {
    }
}
