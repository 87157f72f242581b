/*
 * Builds a new Gson on every call whose Date fields are read and written through one shared static
 * adapter using the zone-offset timestamp pattern above.
 */
package li.yapp.sdk.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.YLDateTypeAdapter;

import java.util.Date;

public class YLGsonUtil {
    static public String DEFAULT_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZZZ";
    static public YLDateTypeAdapter dateTypeAdapter = new YLDateTypeAdapter(DEFAULT_DATE_FORMAT);

    static public Gson gson() {
        final GsonBuilder builder = new GsonBuilder();
        // Because the adapter is a public static field, reassigning it changes Date handling for
        // every Gson built afterwards, though not for ones already built.
        builder.registerTypeAdapter(Date.class, YLGsonUtil.dateTypeAdapter);
        final Gson gson = builder.create();
        return gson;
    }

}
