package li.yapp.sdk.model.gson.fragmented;

import li.yapp.sdk.model.gson.YLEntry;
import li.yapp.sdk.model.gson.YLFeed;

public class YLLegalJSON {
    public Feed feed = new Feed();

    /**
     * 規約等一覧; rights is the copyright line, logo the badge image
     */
    public static class Feed extends YLFeed<Entry> {
        public String rights = "";
        public String logo = "";
    }

    public static class Entry extends YLEntry {
    }
}
