/*
 * Models the favorites feed. The feed and each entry turn their category lists into a parsed form
 * on the first request and cache it. The feed form holds padding, title font size and border
 * settings. The entry form adds the detail text color and font size. Entries also carry toolbar
 * items, each with appearance, content, title and links, and the feed's updated value serves as
 * the signature.
 */
package li.yapp.sdk.model.gson.fragmented;

import android.content.Context;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

import li.yapp.sdk.model.gson.YLAppearance;
import li.yapp.sdk.model.gson.YLBaseParsedCategory;
import li.yapp.sdk.model.gson.YLCategoryList;
import li.yapp.sdk.model.gson.YLCommonJSON;
import li.yapp.sdk.model.gson.YLContent;
import li.yapp.sdk.model.gson.YLEntry;
import li.yapp.sdk.model.gson.YLFeed;
import li.yapp.sdk.model.gson.YLLink;
import li.yapp.sdk.util.YLStringUtil;

public class YLFavoriteJSON extends YLCommonJSON {
    public Feed feed = new Feed();

    /**
     * The signature is the text form of the feed's updated value.
     */
    @Override
    public String signature() {
        return feed.updated.toString();
    }

    /**
     * アイコン等一覧
     */
    public static class Feed extends YLFeed<Entry> {
        /**
         * Transient, so Gson skips it; it is filled on the first call to getParsedCategory.
         */
        public transient ParsedFeedCategory parsedCategory = null; // キャッシュ

        /**
         * Parses once with the first context given and then returns the cached object on every
         * later call.
         */
        public ParsedFeedCategory getParsedCategory(Context context) {
            if (parsedCategory == null) {
                parsedCategory = new ParsedFeedCategory();
                parsedCategory.parse(context, category);
            }
            return parsedCategory;
        }
    }

    /**
     * お気に入り情報
     */
    public static class Entry extends YLEntry {
        public List<Toolbar> toolbar = new ArrayList<>();
        public transient ParsedEntryCategory parsedCategory = null; // キャッシュ

        public ParsedEntryCategory getParsedCategory(Context context) {
            if (parsedCategory == null) {
                parsedCategory = new ParsedEntryCategory();
                parsedCategory.parse(context, category);
            }
            return parsedCategory;
        }

        /**
         * Every entry returns VIEWTYPE_NONE from getViewType.
         */
        public static final int VIEWTYPE_NONE = 0;

        public int getViewType() {
            return VIEWTYPE_NONE;
        }
    }

    /**
     * コテゴリー解析済み
     */
    public static class ParsedFeedCategory extends YLBaseParsedCategory {
        /**
         * Stays all zeros unless the category has a padding value.
         */
        public int[] padding = new int[]{0, 0, 0, 0};
        public float title_font_size = 0;
        public int border_color = 0;
        public int border_width = 0;
        public int corner_radius = 0;

        @Override
        public void parse(Context context, YLCategoryList category) {
            super.parse(context, category);
            // With no title-font-size value, the inherited default_font_size is used, so the field
            // ends up set either way.
            if (category.hasCategoryAppearance(context, "title-font-size")) {
                title_font_size = Float.parseFloat(category.getCategoryAppearance(context, "title-font-size"));
            } else {
                title_font_size = default_font_size;
            }
            if (category.hasCategoryAppearance(context, "padding")) {
                // The CSS-style padding text is converted with the inherited density; border-width
                // and corner-radius below are stored as the raw integers.
                padding = YLStringUtil.cssPositionToAndroidPosition(category.getCategoryAppearance(context, "padding"), density);
            }
            if (category.hasCategoryAppearance(context, "border-color")) {
                // Color.parseColor throws IllegalArgumentException for text it cannot read as a
                // color.
                border_color = Color.parseColor(category.getCategoryAppearance(context, "border-color"));
            }
            if (category.hasCategoryAppearance(context, "border-width")) {
                // Integer.parseInt throws NumberFormatException if the value is not a plain
                // integer, for example "1.5".
                border_width = Integer.parseInt(category.getCategoryAppearance(context, "border-width"));
            }
            if (category.hasCategoryAppearance(context, "corner-radius")) {
                corner_radius = Integer.parseInt(category.getCategoryAppearance(context, "corner-radius"));
            }
        }
    }

    /**
     * コテゴリー解析済み
     */
    public static class ParsedEntryCategory extends YLBaseParsedCategory {
        /**
         * Stays all zeros unless the category has a padding value.
         */
        public int[] padding = new int[]{0, 0, 0, 0};
        public float title_font_size = 0;
        public float detail_text_font_size = 0;
        public int border_color = 0;
        public int border_width = 0;
        public int corner_radius = 0;

        @Override
        public void parse(Context context, YLCategoryList category) {
            super.parse(context, category);
            // Overwrites the inherited detail_text_color field only when the category has this
            // value.
            if (category.hasCategoryAppearance(context, "detailtext-color")) {
                detail_text_color = Color.parseColor(category.getCategoryAppearance(context, "detailtext-color"));
            }
            if (category.hasCategoryAppearance(context, "border-color")) {
                border_color = Color.parseColor(category.getCategoryAppearance(context, "border-color"));
            }
            if (category.hasCategoryAppearance(context, "title-font-size")) {
                title_font_size = Float.parseFloat(category.getCategoryAppearance(context, "title-font-size"));
            } else {
                title_font_size = default_font_size;
            }
            // Falls back to default_font_size in the same way as the title size.
            if (category.hasCategoryAppearance(context, "detailtext-font-size")) {
                detail_text_font_size = Float.parseFloat(category.getCategoryAppearance(context, "detailtext-font-size"));
            } else {
                detail_text_font_size = default_font_size;
            }
            if (category.hasCategoryAppearance(context, "padding")) {
                padding = YLStringUtil.cssPositionToAndroidPosition(category.getCategoryAppearance(context, "padding"), density);
            }
            if (category.hasCategoryAppearance(context, "border-width")) {
                border_width = Integer.parseInt(category.getCategoryAppearance(context, "border-width"));
            }
            if (category.hasCategoryAppearance(context, "corner-radius")) {
                corner_radius = Integer.parseInt(category.getCategoryAppearance(context, "corner-radius"));
            }
        }
    }

    /**
     * ツールバー情報
     */
    public static class Toolbar {
        public YLAppearance appearance = new YLAppearance();
        public YLContent content = new YLContent();
        public String title = "";
        public List<YLLink> link = new ArrayList<>();
    }
}
