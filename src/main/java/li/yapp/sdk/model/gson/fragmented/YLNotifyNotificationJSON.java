/*
 * Models the native notification feed. Entries can be found by full id, or by the fourth
 * colon-separated part of the id. Each entry parses its categories on first request into a cached
 * ParsedCategory. That object holds six offsets scaled by screen density and a flag that is true
 * for pull notifications.
 */
package li.yapp.sdk.model.gson.fragmented;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.model.gson.YLCommonFeed;
import li.yapp.sdk.model.gson.YLEntry;

public class YLNotifyNotificationJSON {
    public Feed feed = new Feed();

    /**
     * Searches the entries in order and returns the first whose id matches exactly, or null if
     * none does.
     */
    public Entry findById(String entryId) {
        for (Entry entry : feed.entry) {
            if (entry.id.equals(entryId)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Splits each id on ":" and compares the fourth part, for example "a:b:c:42" matches "42". Ids
     * with fewer than four parts are skipped, and an empty list comes back when nothing matches.
     */
    public List<Entry> findByNumber(String number) {
        List<Entry> result = new ArrayList<>();
        for (Entry entry : feed.entry) {
            String[] ids = entry.id.split(":");
            if (ids.length > 3 && number.equals(ids[3])) {
                result.add(entry);
            }
        }
        return result;
    }

    /**
     * ネイティブ通知一覧
     */
    public static class Feed extends YLCommonFeed<Entry> {
    }

    /**
     * ネイティブ通知
     */
    public static class Entry extends YLEntry {
        /**
         * Transient, so Gson skips it; it is built once on the first getParsedCategory call.
         */
        private transient ParsedCategory parsedCategory = null; // キャッシュ

        public ParsedCategory getParsedCategory(Context context) {
            if (parsedCategory == null) {
                parsedCategory = ParsedCategory.parse(context, this);
            }
            return parsedCategory;
        }

        /**
         * コテゴリー解析済み
         */
        public static class ParsedCategory {
            /**
             * Six offsets, all zero until parse fills them from the transform appearance value.
             */
            public int[] transform;
            public boolean isPull;

            public ParsedCategory() {
                transform = new int[]{0, 0, 0, 0, 0, 0};
                isPull = false;
            }

            /**
             * Space-separated numbers are multiplied by density and cut to int. For example "10 20
             * x" with density 2 gives {20, 40, 0, 0, 0, 0}. Text that is not a number leaves its
             * slot at 0, and parts after the sixth are ignored.
             */
            public static ParsedCategory parse(Context context, Entry entry) {
                ParsedCategory result = new ParsedCategory();
                float density = YLApplication.getDensity(context);
                if (entry.category.hasCategoryAppearance(context, "transform")) {
                    String[] transforms = entry.category.getCategoryAppearance(context, "transform").split(" ");
                    // Splitting on a single space means a double space gives an empty part, which
                    // fails to parse and shifts the following values one slot to the right.
                    for (int i = 0; i < transforms.length && i < result.transform.length; i++) {
                        try {
                            result.transform[i] = (int) (density * Integer.parseInt(transforms[i]));
                        } catch (NumberFormatException e) {
                            // no op.
                        }
                    }
                }
                if (entry.category.hasCategoryValue(context, "notification?type")) {
                    // Only the exact text "pull" sets isPull; anything else, or a missing value,
                    // leaves it false.
                    result.isPull = entry.category.getCategoryValue(context, "notification?type").equals("pull");
                }
                return result;
            }
        }
    }
}
