/*
 * Generic Gson model for a feed: metadata, typed entries, a category list, links and contributors.
 * updateComparison tells whether another copy of the feed carries a different updated date.
 */
package li.yapp.sdk.model.gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class YLCommonFeed<T extends YLCommonEntry> {
    public String id;
    public String title;
    public Date updated;
    public List<T> entry = new ArrayList<>();
    public YLCategoryList category = new YLCategoryList();
    public String subtitle = "";

    public List<YLLink> link = new ArrayList<>();

    public List<YLContributor> contributor = new ArrayList<>();

    public boolean is_welcome = false;

    public boolean updateComparison(YLCommonFeed other) {
        // Returns true only when both dates are present and differ. If either feed or its date is
        // null, the feed counts as unchanged. Example: dates one second apart give true.
        if(updated != null && other != null && other.updated != null) {
            if ( updated.compareTo(other.updated) != 0 ) {
                // 前回とは日付が異なるので更新が必要！
                return true;
            }
        }
        return false;
    }

}
