/*
 * Models the scroll menu feed. It can find the first entry flagged as the navigation bar's right
 * button, and the feed can filter its contributors by name. The feed's updated value serves as the
 * signature.
 */
package li.yapp.sdk.model.gson.fragmented;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.List;

import li.yapp.sdk.model.gson.YLCategory;
import li.yapp.sdk.model.gson.YLCommonJSON;
import li.yapp.sdk.model.gson.YLContributor;
import li.yapp.sdk.model.gson.YLEntry;
import li.yapp.sdk.model.gson.YLFeed;

public class YLScrollMenuJSON extends YLCommonJSON {
    public Feed feed = new Feed();

    @Override
    public String signature() {
        return feed.updated.toString();
    }

    /**
     * Walks the entries in order, and inside each one its categories. It returns the first entry
     * that has a category whose scheme ends with "navigationbar?right" and whose term is "1", or
     * null if none has.
     */
    public Entry getFirstRightButtonEntry() {
        for (Entry e : feed.entry) {
            for (YLCategory category : e.category) {
                if (category._scheme.endsWith("navigationbar?right") && category._term.equals("1")) {
                    return e;
                }
            }
        }
        return null;
    }

    /**
     * アイコン等一覧
     */
    public static class Feed extends YLFeed<Entry> {
        /**
         * Keeps the contributors whose name equals the given name exactly, with case counting, and
         * copies them into an immutable list, which is empty when none match.
         */
        public List<YLContributor> contributorByName(final String name) {
            return ImmutableList.copyOf(Iterables.filter(contributor, new Predicate<YLContributor>() {
                @Override public boolean apply(YLContributor input) {
                    return input.name.equals(name);
                }
            }));
        }
    }

    /**
     * スクロールメニュー
     */
    public static class Entry extends YLEntry {
    }
}
