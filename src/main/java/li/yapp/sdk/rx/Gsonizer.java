/*
 * Parses an OkHttp response into an object of the given class, for use as a map step in an Rx
 * chain. The body is read as a string and parsed with a shared Gson instance. When the body is
 * absent or parses to null, a fresh instance from the no-argument constructor is returned instead,
 * so apply never returns null. It throws when reflection or reading fails.
 */
package li.yapp.sdk.rx;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.reactivex.functions.Function;

import java.io.EOFException;
import java.io.IOException;

import li.yapp.sdk.model.gson.YLCommonJSON;

import okhttp3.Response;

public class Gsonizer<T> implements Function<Response,T>{

    /**
     * Shared by every Gsonizer, so all parsed types use the same date pattern: ISO-like with a
     * numeric zone offset.
     */
    private static Gson gson = new GsonBuilder()

            .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
            .create();

private Class<T> type;
    public Gsonizer(Class<T> type){
        this.type = type;
    }

    @Override
    public T apply(Response response) throws IOException, IllegalAccessException, InstantiationException {
        Object josn = null;
        if (response.body() != null) {
            String data = response.body().string();
            // Gson returns null for empty body text, which the next check turns into a default
            // instance.
            josn = gson.fromJson(data, type);
            if (josn == null) {
                josn = type.newInstance();
            }

            //取り出したオブジェクトがYLCommonJSONに対応したものなら
            //response自体を保持させておく
            if (YLCommonJSON.class.isAssignableFrom(type)) {
                ((YLCommonJSON)josn).setResponse(response);
            }
        } else {
            josn = type.newInstance();
        }
        return (T)josn;
    }
}
