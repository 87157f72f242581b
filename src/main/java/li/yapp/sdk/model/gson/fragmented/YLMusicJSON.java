/*
 * Models a music feed whose entries carry a source icon and a list of authors. Each entry can join
 * its author names into one display string.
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

public class YLMusicJSON {
    public Feed feed = new Feed();

    /**
     * アイコン等一覧
     */
    public static class Feed extends YLFeed<Entry> {
    }

    /**
     * 音楽
     */
    public static class Entry extends YLEntry {
        public Source source = new Source();
        public List<YLAuthor> author = new ArrayList<>();

        /**
         * Collections2.transform gives a view that maps each author to its name. TextUtils.join
         * then puts the localized shop_comma string between the names, so for authors A and B with
         * separator s the result is "A" + s + "B", and an empty author list gives "".
         */
        public String authorsWithComma(Context context) {
            Collection<String> authorNames = Collections2.transform(author, new Function<YLAuthor, String>() {
                @Override
                public String apply(YLAuthor input) {
                    return input.name;
                }
            });
            return TextUtils.join(context.getString(R.string.shop_comma), authorNames);
        }
    }

    /**
     * ソース情報
     */
    public static class Source {
        public String icon = "";
    }
}
