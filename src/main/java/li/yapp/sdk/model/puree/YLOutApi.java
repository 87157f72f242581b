/*
 * Sends buffered log entries to the server in batches. Puree collects logs and hands a JSON array
 * of them to emit, which POSTs it to the "api/log" endpoint through RequestCacheObservable. The
 * outcome goes back to Puree through AsyncResult. configure sets how often this happens and how
 * large each batch is.
 */
package li.yapp.sdk.model.puree;

import android.content.Context;

import com.cookpad.puree.async.AsyncResult;
import com.cookpad.puree.outputs.OutputConfiguration;
import com.cookpad.puree.outputs.PureeBufferedOutput;
import com.google.gson.JsonArray;

import io.reactivex.functions.Consumer;

import li.yapp.sdk.rx.request.RequestCacheObservable;
import li.yapp.sdk.util.YLAPIUtil;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public class YLOutApi extends PureeBufferedOutput {
    static final MediaType TEXT_PLAIN_MEDIA_TYPE = MediaType.parse("text/plain; charset=utf-8");
    static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    Context context;
    RequestCacheObservable requestCacheObservable;

    public YLOutApi(Context context, RequestCacheObservable requestCacheObservable) {
        this.context = context;
        this.requestCacheObservable = requestCacheObservable;
    }

    @Override
    public void emit(JsonArray jsonArray, final AsyncResult asyncResult) {
        // The whole batch goes as one JSON array body, and YLAPIUtil turns the relative path into
        // an absolute URL using the context.
        final RequestBody requestBody = RequestBody.create(JSON_MEDIA_TYPE, jsonArray.toString());
        final Request.Builder requestBuilder = new Request.Builder()
                .url(YLAPIUtil.getAbsoluteUrl(context, "api/log"))
                .method("POST", requestBody);


        requestCacheObservable.create(context, requestBuilder)
                .subscribe(new Consumer() {
                    @Override
                    public final void accept(Object o) {
                        // Only a successful response marks the batch as sent.
                        asyncResult.success();
                    }
                }, new Consumer() {
                    @Override
                    public final void accept(Object o) {
                        // Any error from the request marks the batch as failed, and that failure
                        // counts toward maxRetryCount.
                        asyncResult.fail();
                    }
                });
    }

    @Override
    public String type() {
        return "out_api";
    }

    @Override
    public OutputConfiguration configure(OutputConfiguration configuration) {
        configuration.flushIntervalMillis = 1000;
        // Each emit call gets at most 10 logs, buffers are flushed about every 1000 ms, and
        // retries of a failed batch are capped at 3.
        configuration.logsPerRequest = 10;
        configuration.maxRetryCount = 3;

        return configuration;
    }
}
