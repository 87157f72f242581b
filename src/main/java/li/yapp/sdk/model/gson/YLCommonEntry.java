/*
 * Base Gson model for a feed entry, holding its links and its category list. The link helpers scan
 * the link list in order and return the first match: findImageLink matches on an image/ type, and
 * getUrlYLLink matches on YLLink.canLoadUrl. The static makeFakeEntry methods build an entry
 * around a single link, stamped with the current time.
 */
package li.yapp.sdk.model.gson;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import li.yapp.sdk.util.YLGsonUtil;

public class YLCommonEntry {

    private static final String TAG = YLCommonEntry.class.getSimpleName();

    public String id = "";
    public String title = "";
    public String summary = "";
    public Date updated;
    @SerializedName(value = "cell-type")
    public String cell_type = "";

    public List<YLLink> link = new ArrayList<>();
    public YLCategoryList category = new YLCategoryList();

    public YLLink findImageLink() {
        if(link != null) {
            for ( YLLink l : link ) {

                // Only the first image link is returned; later ones are ignored.
                if ( l._type.startsWith("image/") ) {
                    return l;
                }
            }
        }
        return null;
    }

    /**
     * 簡易メソッド。
     * calls getUrlYLLink().
     *
     * @return URL
     */
    public String getUrlLink() {
        YLLink yllink = getUrlYLLink();
        // Returns null, not an empty string, when no link can be loaded.
        return yllink == null ? null : yllink._href;
    }

    /**
     * app内で扱える form に絞った link を返します。
     */
    public YLLink getUrlYLLink() {
        if (link != null) {
            for ( YLLink l : link ) {
                if ( l.canLoadUrl() ) {
                    return l;
                }
            }
        }
        return null;
    }

    public boolean hasText() {
        // An entry whose title and summary are both null or empty has no text. YLBioJSON.Entry
        // widens this check with its published field.
        return (title != null && ! title.isEmpty())
                || (summary != null && ! summary.isEmpty());
    }

    public void printAllCategory() {
        Map<String, String> cacheCategory = category.cacheCategory;
        if (cacheCategory != null) {
            for (Map.Entry<String, String> entry : cacheCategory.entrySet()) {
                new StringBuilder().append(entry.getKey()).append(" = ").append(entry.getValue());
            }
        }
    }

    @Override
    public String toString() {
        Gson gson = YLGsonUtil.gson();
        // Serialises the entry with the shared Gson from YLGsonUtil, so the toString output is
        // JSON.
        return gson.toJson(this);
    }


    /**
     * 指定した URL を json の link として持つ entry を作成したい時に利用
     *
     * @param link
     */
    public static YLCommonEntry makeFakeEntry(String link) {
        YLCommonEntry entry = new YLCommonEntry();
        // The entry gets the current time as updated and a single link of type application/json.
        // As a result, getUrlYLLink returns that link whenever the given URL is non-empty.
        entry.updated = new Date();
        YLLink l = new YLLink();
        l._type = "application/json";
        l._href = link;
        entry.link.add(l);
        return entry;
    }

    /**
     * 引数の link の type と href をコピーした link を持つ entry を作成したい時に利用
     *
     * @param yllink
     */
    public static YLCommonEntry makeFakeEntry(YLLink yllink) {
        YLCommonEntry entry = new YLCommonEntry();
        entry.updated = new Date();
        YLLink l = new YLLink();
        // Only type and href are copied; the new link keeps an empty title and rel.
        l._type = yllink._type;
        l._href = yllink._href;
        entry.link.add(l);
        return entry;
    }
}
