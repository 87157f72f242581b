/*
 * Gson model for a book detail feed whose entries list their authors. authorsWithComma joins the
 * authors' names with the separator from the shop_comma string resource.
 */
package li.yapp.sdk.model.gson.fragmented;

import android.content.Context;
import android.text.TextUtils;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import li.yapp.sdk.R;
import li.yapp.sdk.model.gson.YLAuthor;
import li.yapp.sdk.model.gson.YLEntry;
import li.yapp.sdk.model.gson.YLFeed;

public class YLBookDetailJSON {
    public static class Entry extends YLEntry {
        public List<YLAuthor> author = new ArrayList<>();

        public String authorsWithComma(final Context context) {
            // Collections2.transform gives a lazy view, so each name is read from the author list
            // at join time, in list order.
            Collection<String> authorNames = Collections2.transform(author, new Function<YLAuthor, String>() {
                @Override
                public String apply(YLAuthor input) {
                    return input.name;
                }
            });

            // Authors named A and B come out as A, then the separator, then B; an empty author
            // list gives "".
            return TextUtils.join(context.getString(R.string.shop_comma), authorNames);
        }
    }

    public static class Feed extends YLFeed<Entry> {}

    public Feed feed = new Feed();
}
