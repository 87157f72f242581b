package li.yapp.sdk.model.gson.fragmented;

import li.yapp.sdk.model.gson.YLEntry;
import li.yapp.sdk.model.gson.YLFeed;

public class YLBookSkuJSON {
    public Feed feed = new Feed();

    /**
     * 書籍のページ; the feed links hold the buy link (rel via)
     */
    public static class Feed extends YLFeed<Entry> {
    }

    public static class Entry extends YLEntry {
    }
}
