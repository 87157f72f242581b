/*
 * Gson model for the my page JSON: a feed of plain entries whose category list is parsed once, on
 * demand, into a ParsedCategory. That ParsedCategory adds the blur effect style to what
 * YLBaseParsedCategory reads.
 */
package li.yapp.sdk.model.gson;

import android.content.Context;

public class YLMypageJSON {
    public static class ParsedCategory extends YLBaseParsedCategory {
        public int mypage_blur_effect_style =  -1;

        @Override
        public void parse(Context context, YLCategoryList category) {
            super.parse(context, category);

            // Stays -1 when the key is absent. A value that is not an integer makes
            // Integer.parseInt throw NumberFormatException.
            if (category.hasCategoryValue(context, "mypage?blur-effect-style")) {
                this.mypage_blur_effect_style = Integer.parseInt(category.getCategoryValue(context, "mypage?blur-effect-style"));
            }
        }
    }

    public static class Entry  extends YLEntry {}

    public static class Feed extends YLFeed<Entry> {
        private transient ParsedCategory parsedCategory = null;

        public ParsedCategory getParsedCategory(Context context) {
            // Parsed on the first call and reused afterwards. The field is transient, so Gson
            // leaves it null after reading JSON.
            if (parsedCategory == null) {
                parsedCategory = new ParsedCategory();
                parsedCategory.parse(context, category);
            }
            return parsedCategory;
        }
    }

    public Feed feed = new Feed();
}
