/*
 * Models a custom page feed: a feed with an icon, entries that carry content text, and an
 * auto-reload flag read from the feed's categories.
 */
package li.yapp.sdk.model.gson.fragmented;

import li.yapp.sdk.model.gson.YLCategory;
import li.yapp.sdk.model.gson.YLCommonEntry;
import li.yapp.sdk.model.gson.YLCommonFeed;

public class YLCustomDetailJSON {
    public Feed feed = new Feed();

    /**
     * Uses the first feed category whose scheme ends with "custom?auto-reloading" and returns true
     * only if its term is "1"; with no such category it returns false.
     */
    public boolean isAutoReloading() {
        for (YLCategory category : feed.category) {
            if (category._scheme.endsWith("custom?auto-reloading")) {
                return category._term.equals("1");
            }
        }
        return false;
    }

    /**
     * アイコン等一覧
     */
    public static class Feed extends YLCommonFeed<Entry> {
        public String icon = "";
    }

    /**
     * カスタムページ
     */
    public static class Entry extends YLCommonEntry {
        public String content = "";
    }
}
