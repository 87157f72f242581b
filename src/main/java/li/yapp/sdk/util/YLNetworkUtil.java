/*
 * Network helpers built on OkHttp and Android connectivity. requestOnlyBuilder makes a GET request
 * carrying the WebView cookie store's cookies for the URL. downloadPDF sends that request on a
 * caller-supplied client and streams a successful body into a temp file in the cache directory.
 * noCacheClient builds a client with a user-agent network interceptor and 10-second timeouts, and
 * isOnline reports whether an active network is connected or connecting.
 */
package li.yapp.sdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

import li.yapp.sdk.R;
import li.yapp.sdk.module.OkHttpClientModule;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class YLNetworkUtil {

    public static boolean isOnline(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // no active network yields null
        return (netInfo != null && netInfo.isConnectedOrConnecting());
    }


    public interface OnDownloadPDF {
        void onDownload(File file);
    }

    /**
     * Runs asynchronously, with its callbacks on OkHttp's thread. On failure, an error status or an
     * empty body, only a toast is shown, on the main thread, and the listener is not called.
     */
    public static void downloadPDF(final Context context, OkHttpClient okHttpClient, final String path, final OnDownloadPDF listener) {
        Request request = requestOnlyBuilder(path)
                .build();

        okHttpClient.newCall(request).enqueue(new Callback(){
            @Override
            public void onFailure(Call call, IOException e) {
                // OkHttp calls back on its own thread, so the toast is posted to the main looper.
                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, R.string.no_data_found, Toast.LENGTH_LONG).show());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                if (body != null && response.isSuccessful()) {
                    List<String> pathSegments = response.request().url().pathSegments();
                    // The name prefix comes from the final request's URL, so it reflects any
                    // redirect. createTempFile adds a unique suffix and rejects prefixes shorter
                    // than three characters.
                    File file = File.createTempFile(pathSegments.get(pathSegments.size()-1), null, context.getCacheDir());
                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    InputStream inputStream = body.byteStream();
                    byte[] buffer = new byte[1024];

                    int bytesRead;
                    // Copies 1 KB at a time until read returns -1 at the end of the body.
                    while ((bytesRead = inputStream.read(buffer)) >= 0) {
                        fileOutputStream.write(buffer, 0, bytesRead);
                    }
                    fileOutputStream.close();
                    // Called only after the output stream is closed, so the file is complete when
                    // the listener sees it.
                    listener.onDownload(file);
                } else {
                    // ファイルが存在しない
                    if (body != null) {
                        // The body is closed here so the connection is released even though
                        // nothing is read from it.
                        body.close();
                    }
                    new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, R.string.no_data_found, Toast.LENGTH_LONG).show());
                }
            }
        });
    }


    public static OkHttpClient noCacheClient(Context context) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        // As a network interceptor it runs for each request sent over the wire, including
        // redirects.
        builder.addNetworkInterceptor(new OkHttpClientModule.UserAgentInterceptor(context));

        // タイムアウトの設定
        builder.connectTimeout(10, TimeUnit.SECONDS);
        builder.readTimeout(10, TimeUnit.SECONDS);
        builder.writeTimeout(10, TimeUnit.SECONDS);

        return builder.build();
    }

    public static Request.Builder requestOnlyBuilder(String path) {
        Request.Builder builder = new Request.Builder()
                .url(path).method("GET", (RequestBody) null);

        // Reuses cookies from the WebView cookie store, so this request carries the same cookies a
        // WebView would send for that URL.
        String cookies = CookieManager.getInstance().getCookie(path);
        if (cookies != null){
            builder.header("Cookie", cookies);
        }
        // The builder is returned unbuilt so callers can add headers before calling build().
        return builder;
    }

}
