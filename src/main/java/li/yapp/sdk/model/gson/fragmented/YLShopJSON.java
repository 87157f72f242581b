/*
 * Models a shop feed with an icon and an options map. Its entries extend the bio entry model with
 * a distance.
 */
package li.yapp.sdk.model.gson.fragmented;

import java.util.Map;

import li.yapp.sdk.model.gson.YLFeed;

public class YLShopJSON {
    public Feed feed = new Feed();

    /**
     * アイコン等一覧
     */
    public static class Feed extends YLFeed<Entry> {
    	public String icon;
    	public Map<String, String> options;
    }

    /**
     * 店舗情報
     */
    public static class Entry extends YLBioJSON.Entry {
        /**
         * Defaults to -1 when the JSON gives no distance.
         */
        public float distance = -1;
    }
}
