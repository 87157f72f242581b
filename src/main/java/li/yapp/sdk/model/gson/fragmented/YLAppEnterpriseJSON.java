package li.yapp.sdk.model.gson.fragmented;

import li.yapp.sdk.model.gson.YLCommonFeed;

/**
 * The apps of the enterprise account (debug screen); its entries are the app picker's.
 */
public class YLAppEnterpriseJSON {
    public Feed feed = new Feed();

    public static class Feed extends YLCommonFeed<YLAppJSON.Entry> {
    }
}
