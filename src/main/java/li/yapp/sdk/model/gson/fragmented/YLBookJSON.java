/*
 * Gson wrapper for the book list: a feed, empty at first, of plain YLEntry entries.
 */
package li.yapp.sdk.model.gson.fragmented;

import li.yapp.sdk.model.gson.YLEntry;
import li.yapp.sdk.model.gson.YLFeed;

public class YLBookJSON {
    public Feed feed = new Feed();

    /**
     * 書籍一覧
     */
    public static class Feed extends YLFeed<Entry> {
    }

    public static class Entry extends YLEntry {
    }
}
