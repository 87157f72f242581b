/*
 * Models a coupon feed parsed from JSON: a feed with an icon and a list of coupon entries. Each
 * entry turns its category list into a ParsedCategory on first request and keeps it. That parsed
 * form holds availability, expiration, use count and the registration flag. CouponStyle is filled
 * separately, from a category list, and turns a numeric term into bit flags that tell which
 * buttons to show.
 */
package li.yapp.sdk.model.gson.fragmented;

import android.content.Context;

import java.util.List;

import li.yapp.sdk.model.gson.YLBaseParsedCategory;
import li.yapp.sdk.model.gson.YLCategory;
import li.yapp.sdk.model.gson.YLCategoryList;
import li.yapp.sdk.model.gson.YLCommonFeed;
import li.yapp.sdk.model.gson.YLEntry;
import li.yapp.sdk.util.YLISO8601Date;

public class YLCouponJSON {
    public Feed feed = new Feed();

    /**
     * アイコン等一覧
     */
    public static class Feed extends YLCommonFeed<Entry> {
        public String icon = "";
    }

    /**
     * クーポン情報
     */
    public static class Entry extends YLEntry {
        /**
         * Marked transient so Gson neither reads nor writes it; it stays null until the first
         * getParsedCategory call.
         */
        public transient ParsedCategory parsedCategory = null; // キャッシュ

        /**
         * The first call parses with the given context and caches the result; later calls return
         * that cached object even if they pass a different context.
         */
        public ParsedCategory getParsedCategory(Context context) {
            if (parsedCategory == null) {
                parsedCategory = new ParsedCategory();
                parsedCategory.parse(context, category);
            }
            return parsedCategory;
        }
    }

    /**
     * コテゴリー解析済み
     */
    public static class ParsedCategory extends YLBaseParsedCategory {
        public boolean available = false;
        public YLISO8601Date expiration = null;
        /**
         * Stays -1 when the category has no coupon?consumable value.
         */
        public int consumable = -1;
        public boolean registration_required = false;
        public CouponStyle style = new CouponStyle();

        @Override
        public void parse(Context context, YLCategoryList category) {
            super.parse(context, category);
            // Only the exact text "1" gives true; "0", "true" or any other text gives false, and a
            // missing key keeps the default false.
            if (category.hasCategoryValue(context, "coupon?available")) {
                available = category.getCategoryValue(context, "coupon?available").equals("1");
            }
            if (category.hasCategoryValue(context, "coupon?expiration")) {
                expiration = YLISO8601Date.parse(category.getCategoryValue(context, "coupon?expiration"));
            }
            if (category.hasCategoryValue(context, "coupon?consumable")) {
                // Integer.parseInt throws NumberFormatException here if the value is not a plain
                // integer.
                consumable = Integer.parseInt(category.getCategoryValue(context, "coupon?consumable"));
            }
            if (category.hasCategoryValue(context, "coupon?registration-required")) {
                registration_required = category.getCategoryValue(context, "coupon?registration-required").equals("1");
            }
        }
    }

    /**
     * スタイル
     */
    public static class CouponStyle {
        /**
         * The flags are bits that can be combined with OR, for example 3 means both the action and
         * the use button.
         */
        public static final int STYLE_ACTION = 1; // アクションボタンを表示するか
        public static final int STYLE_USE = 2; // 使用ボタンを表示するか
        public static final int STYLE_FAVORITE = 4; // お気に入りボタンを表示するか
        public static final int STYLE_CURRENT_LOCATION = 8; // 現在地ボタンを表示するか
        public static final int STYLE_SIDE_SLIDE = 16; // サイドスライドボタンを表示するか
        private int style = 0;

        public static CouponStyle getStyleFromCategories(List<YLCategory> categories) {
            CouponStyle result = new CouponStyle();
            for (YLCategory category : categories) {
                // Only the first category whose scheme ends this way is used; any later matches
                // are ignored.
                if (category._scheme.endsWith("/#!/coupon?style")) {
                    result.update(category._term);
                    break;
                }
            }
            return result;
        }

        /**
         * If the text is not a number the exception is swallowed, so the style keeps its previous
         * value.
         */
        public void update(String styleText) {
            try {
                int i = Integer.parseInt(styleText);
                update(i);
            } catch (Exception ex) {
                // no op.
            }
        }

        public void update(int style) {
            // Only the low 8 bits are kept, for example 257 is stored as 1.
            this.style = style & 0xFF;
        }

        public boolean has(int type) {
            // True when any bit of type is set, for example with style 5, has(STYLE_FAVORITE) is
            // true and has(STYLE_USE) is false.
            return ((style & type) & 0xFF) > 0;
        }
    }
}
