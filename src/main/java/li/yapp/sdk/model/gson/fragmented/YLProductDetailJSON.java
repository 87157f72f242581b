/*
 * Gson wrapper for the product detail response: a feed, empty at first, of plain YLEntry entries.
 */
package li.yapp.sdk.model.gson.fragmented;

import li.yapp.sdk.model.gson.YLEntry;
import li.yapp.sdk.model.gson.YLFeed;

public class YLProductDetailJSON {
    public Feed feed = new Feed();

    /**
     * 商品の画像一覧
     */
    public static class Feed extends YLFeed<Entry> {
    }

    public static class Entry extends YLEntry {
    }
}
