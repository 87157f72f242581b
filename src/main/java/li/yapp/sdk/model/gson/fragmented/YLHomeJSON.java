package li.yapp.sdk.model.gson.fragmented;

import li.yapp.sdk.model.gson.YLEntry;
import li.yapp.sdk.model.gson.YLFeed;

public class YLHomeJSON {
    public Feed feed = new Feed();

    /**
     * ホームの項目一覧; the categories choose the layout (home?animation, home?style).
     */
    public static class Feed extends YLFeed<Entry> {
    }

    public static class Entry extends YLEntry {
    }
}
