/*
 * Gson model for a coupon detail feed that reuses the coupon entry type. It parses the feed's
 * category list once into a YLCouponJSON.ParsedCategory.
 */
package li.yapp.sdk.model.gson.fragmented;

import android.content.Context;

import li.yapp.sdk.model.gson.YLCommonFeed;

public class YLCouponDetailJSON {
    public static class Entry extends YLCouponJSON.Entry {}

    public static class Feed extends YLCommonFeed<Entry> {
        public String icon = "";
        private transient YLCouponJSON.ParsedCategory parsedCategory = null;

        public YLCouponJSON.ParsedCategory getParsedCategory(Context context) {
            // Parsed on the first call and cached. The transient field is not filled by Gson, so
            // it starts null.
            if (parsedCategory == null) {
                parsedCategory = new YLCouponJSON.ParsedCategory();
                parsedCategory.parse(context, category);
            }
            return parsedCategory;
        }
    }

    public Feed feed = new Feed();
}
