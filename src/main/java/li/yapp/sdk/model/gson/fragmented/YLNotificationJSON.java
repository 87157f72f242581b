package li.yapp.sdk.model.gson.fragmented;

import li.yapp.sdk.model.gson.YLCommonFeed;
import li.yapp.sdk.model.gson.YLEntry;

/**
 * The notification list. Its entries have the fields of YLNotifyNotificationJSON's, so the log of
 * notified entries reads back as these.
 */
public class YLNotificationJSON {
    public Feed feed = new Feed();

    public static class Feed extends YLCommonFeed<Entry> {
    }

    public static class Entry extends YLEntry {
    }
}
