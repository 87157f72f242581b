/*
 * Gson wrapper for the photo detail response: a feed, empty at first, of plain YLEntry entries.
 */
package li.yapp.sdk.model.gson.fragmented;

import li.yapp.sdk.model.gson.YLEntry;
import li.yapp.sdk.model.gson.YLFeed;

public class YLPhotoDetailJSON {
    public Feed feed = new Feed();

    /**
     * アルバム内の写真一覧
     */
    public static class Feed extends YLFeed<Entry> {
    }

    public static class Entry extends YLEntry {
    }
}
