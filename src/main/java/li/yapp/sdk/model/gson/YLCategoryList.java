/*
 * List of categories, filled by Gson, that answers lookups by scheme. On the first lookup,
 * createCache strips the known http(s) host and path prefixes from each scheme and maps what
 * remains to its term. Every later lookup reads that map. Appearance lookups are the same lookup
 * under the key "appearance?" plus a name.
 */
package li.yapp.sdk.model.gson;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import li.yapp.sdk.util.YLAPIUtil;

/**
 * カテゴリの scheme から接続先ホストとパスの prefix を取り除いたものをキーに、
 * term をキャッシュ(HashMap)して取得できるようにするリスト。
 *  - キャッシュは transient なメンバ変数で持ち、最初の取得時に作成されます。
 */
public class YLCategoryList extends ArrayList<YLCategory> {
    // cache用のmap
    transient Map<String, String> cacheCategory = null;

    public String getCategoryValue(Context context, String scheme) {
        createCache(context);
        return cacheCategory.get(scheme);
    }

    public boolean hasCategoryValue(Context context, String scheme) {
        createCache(context);
        return cacheCategory.containsKey(scheme);
    }

    public String getCategoryAppearance(Context context, String value) {
        createCache(context);
        // For the value "margin", the key looked up is "appearance?margin".
        return getCategoryValue(context, "appearance?" + value);
    }

    public boolean hasCategoryAppearance(Context context, String value) {
        createCache(context);
        String categoryValue = getCategoryAppearance(context, value);
        // Unlike hasCategoryValue, a key stored with a null or empty term counts as absent here.
        return (categoryValue != null) && categoryValue.isEmpty() == false;
    }

    private void createCache(Context context){
        // The map is built only once. Categories added to the list after the first lookup are not
        // seen, and the endpoint host is the one the context gave at that time.
        if (cacheCategory == null) {
            // host 作成処理
            YLAPIUtil.Endpoint endpoint = YLAPIUtil.endpoint(context);
            String host = endpoint.getHost();
            // Both the bare host and host:port are tried, so a scheme written with an explicit
            // port is stripped as well.
            String hostWithPort = host + ":" + String.valueOf(endpoint.getPort());
            // schemes 作成処理
            List<String> schemes = new ArrayList<String>();
            schemes.add("http");
            schemes.add("https");
            // hosts 作成処理
            List<String> hosts = new ArrayList<String>();
            hosts.add(host);
            hosts.add(hostWithPort);
            // path prefixを作成
            List<String> prefixes = new ArrayList<String>();
            prefixes.add("/#!/");
            prefixes.add("/ns/");
            // map初期化
            cacheCategory = new HashMap<String, String>(); 

            // 総当りで cacheCategoryを作成します。
            String schemeValue;
            for (YLCategory category : this) {
                schemeValue = category._scheme;
                for (String s : schemes) {
                    for (String h : hosts) {
                        for (String p : prefixes) {
                            schemeValue = schemeValue.replace(s + "://" + h + p, "");
                        }
                    }
                }
                // 取り除けなかった http(s) の scheme はキャッシュしない
                if (schemeValue.startsWith("http") == false) {
                    // A later category with the same stripped scheme overwrites the earlier term.
                    cacheCategory.put(schemeValue, category._term);
                }
            }
        }
    }
}
