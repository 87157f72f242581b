package li.yapp.sdk.model.gson.fragmented;

import li.yapp.sdk.model.gson.YLCommonJSON;
import li.yapp.sdk.model.gson.YLEntry;
import li.yapp.sdk.model.gson.YLFeed;

/**
 * The stamp cards of the user; each entry links to one card.
 */
public class YLStampcardListJSON extends YLCommonJSON {
    public Feed feed = new Feed();

    @Override
    public String signature() {
        return feed.updated.toString();
    }

    public static class Feed extends YLFeed<Entry> {
    }

    public static class Entry extends YLEntry {
    }
}
