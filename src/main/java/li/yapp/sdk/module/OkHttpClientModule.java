/*
 * Builds the OkHttp client used for API and asset requests. It has a disk cache per application
 * identifier, cookies shared with the Android WebView, and identity headers on network requests. A
 * GET first passes AssetCacheInterceptor, whose chain.proceed reaches ResponseCacheInterceptor,
 * which tries forced-cache and network variants. Only when those fail does AssetCacheInterceptor
 * fall back to files bundled in the APK assets, and then to a synthetic 500. UserAgentInterceptor
 * is a network interceptor, so its headers go only on requests that actually reach the network,
 * not on cache hits. The module remembers the last application identifier it saw so the cache
 * directory follows identifier changes.
 */
package li.yapp.sdk.module;

import android.app.Service;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.webkit.CookieManager;

import com.facebook.stetho.okhttp3.StethoInterceptor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import li.yapp.sdk.R;
import li.yapp.sdk.YLDebugLogsActivity;
import li.yapp.sdk.config.YLDefaultManager;
import li.yapp.sdk.model.YLAdIDManager;
import li.yapp.sdk.util.YLAPIUtil;
import li.yapp.sdk.util.YLStringUtil;
import li.yapp.sdk.util.YLUri;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class OkHttpClientModule {

    static final String tag = OkHttpClientModule.class.getSimpleName();
    Context context;

    /**
     * Defaults to true with the one-argument constructor; false keeps provideOkHttpClient from
     * attaching a disk cache.
     */
    boolean useCache = true;

    public OkHttpClientModule(Context context) {
        this.context = context;
    }

    public OkHttpClientModule(Context context, boolean useCache) {
        this.context = context;
        this.useCache = useCache;
    }

    /**
     * Each call makes a fresh builder and client. The disk cache is skipped when useCache is
     * false, context is null, or context is a Service. Application interceptors run in the order
     * added, so AssetCacheInterceptor wraps ResponseCacheInterceptor, while network interceptors
     * run below OkHttp's cache layer. All three timeouts are 10 seconds.
     */
    public OkHttpClient provideOkHttpClient() {
        OkHttpClient.Builder building =  new OkHttpClient.Builder();
        if (useCache && context != null && !(context instanceof Service)) {
            building = updateCacheDir(context, building);
        }
        OkHttpClient client =  building
                .cookieJar(new WebviewCookieHandler())
                .addNetworkInterceptor(new UserAgentInterceptor(context))
                .addNetworkInterceptor(new StethoInterceptor())
                .addInterceptor(new AssetCacheInterceptor(context))
                .addInterceptor(new ResponseCacheInterceptor(context))
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .build();
        return client;
    }

    // 開発中に切り替えるためのDNS
    public Dns developmentDNS = new Dns() {
        @Override
        public List<InetAddress> lookup(String hostname) throws UnknownHostException {
            // Only an exact match of this one hostname gets the fixed address; any other name, and
            // null, goes to Dns.SYSTEM.
            if(hostname != null && hostname.equals("dev.api.example")){
                // 開発用IP
                return Collections.singletonList(InetAddress.getByAddress(new byte[]{(byte) 0xAC, (byte) 0x10, (byte) 0x01, (byte) 0x3C}));
            }else{
                // デフォルト
                return Dns.SYSTEM.lookup(hostname);
            }
        }
    };

    // WebViewのCookieManagerとCookieを共有する
    public final class WebviewCookieHandler implements CookieJar {
        /**
         * The process-wide WebView cookie store, so cookies set by OkHttp responses are visible to
         * WebViews and the other way round.
         */
        private CookieManager cookieManager = CookieManager.getInstance();

        /**
         * Stores each cookie in Set-Cookie form under the full response URL; flush exists from API
         * 21, so older versions skip it.
         */
        @Override
        public final void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
            String urlString = url.toString();
            for (Cookie cookie : cookies) {
                cookieManager.setCookie(urlString, cookie.toString());
            }
            if (Build.VERSION.SDK_INT>=21) cookieManager.flush();
        }

        /**
         * Rebuilds Cookie objects from the WebView's single semicolon-joined string for this URL,
         * e.g. "a=1; b=2" gives two cookies; a null or empty string yields an empty list.
         */
        @Override
        public final List<Cookie> loadForRequest(HttpUrl url) {

            String             urlString = url.toString();
            List<Cookie> cookies   = null;
            String       c         = cookieManager.getCookie(urlString);
            if (c != null && !c.isEmpty()) {
                String[] cookieHeaders = c.split(";");
                cookies = new ArrayList<>(cookieHeaders.length);
                for (String header : cookieHeaders) {
                    cookies.add(Cookie.parse(url, header));
                }
            }
            return (cookies != null) ? cookies : Collections.<Cookie>emptyList();
        }
    }

    /**
     * Stamps each outgoing network request with the SDK user agent and device identifiers, each
     * read from its helper at intercept time.
     */
    static public class UserAgentInterceptor  implements Interceptor {
        Context context;
        public UserAgentInterceptor(Context context) {
            this.context = context;
        }
        public String userAgent() {
            return YLAPIUtil.getUserAgent(context);
        }
        public String old_udid(){
            return YLDefaultManager.getInstance(context).getOldUDID();
        }
        public String udid_v2(){
            return YLDefaultManager.getInstance(context).getUDID_v2();
        }
        public String adId(){
            return YLAdIDManager.getInstance().getAndRefreshIfNone(context);
        }

        @Override public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            Request.Builder newRequest = request.newBuilder()
                    .removeHeader("User-Agent") // 削除しないと、append
                        .addHeader("User-Agent", userAgent())
                        .addHeader("X-UDID", udid_v2());

                    // The old UDID and ad ID headers are sent only when the value is non-null and
                    // non-empty.
                    String old_udid = old_udid();
                    if (old_udid != null && !old_udid.isEmpty()) {
                        newRequest = newRequest.addHeader("X-UDID-OLD", old_udid);
                    }
                    String adId = adId();
                    if (adId != null && !adId.isEmpty()) {
                        newRequest = newRequest.addHeader("X-IDFA", adId);
                    }
           return chain.proceed(newRequest.build());
        }
    }



    /**
     * ファイルキャッシュの取得
     *
     */
    static public class AssetCacheInterceptor  implements Interceptor {
        Context context;
        public AssetCacheInterceptor(Context context) {
            this.context = context;
        }

        /**
         * MD5 hex of the full URL string; this is the file name under which a bundled response is
         * looked up.
         */
        public String makeHex(String url) {
            return YLStringUtil.md5Hex(url);
        }
        // bufで全部読み切る
        public byte[] readbyte(InputStream in) throws IOException {
            // Copies the stream in 1024-byte chunks until read returns -1; the caller closes the
            // stream.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];

            int bytesRead = 0;
            while ((bytesRead = in.read(buf)) >= 0) {
                baos.write(buf, 0, bytesRead);
            }
            return baos.toByteArray();
        }


        @Override public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();

            // Non-GET requests bypass both the network attempt and the asset fallback.
            if (!request.method().equals("GET")) {
                return chain.proceed(request);
            }

            /* debug画面からの有効化か、ネットワーク接続が無い場合はmemory/fileキャッシュを見に行かくキャッシュを返す
               networkで取得するとOkHttpがmemory/fileキャッシュを返すはずなのでchainを使う
             */
            if (!YLDebugLogsActivity.RequestCacheManagerFragment.skipRealRequest(context)) {
                // A successful response from the rest of the chain, which may come from OkHttp's
                // cache, wins. A failed response is closed so its connection is released, and an
                // IOException or NullPointerException moves on to the bundled assets.
                try {
                    Response networkResponse = chain.proceed(request);
                    if (networkResponse != null && networkResponse.isSuccessful()) {
                        return networkResponse;
                    }
                    if (networkResponse != null) networkResponse.close();
                } catch (IOException | NullPointerException e) {
                }
            }

            // Built up front because the last fallback needs to know whether the URL is a Yappli
            // asset.
            YLUri yluri = new YLUri(context, request.url().toString());
            {
                /* assetsフォルダからキャッシュを取得 */
                String url = request.url().toString();
                String hexUrl = makeHex(url);

                AssetManager am = context.getAssets();

                String cacheDirName = context.getString(R.string.request_cache_dir_name);
                // Asset path is <request_cache_dir_name>/<md5 of url>.
                String fileName = new File(cacheDirName, hexUrl).getPath();

                InputStream in = null;
                try {
                    in = am.open(fileName);
                } catch (IOException ex) {
                    String fallback_url = url;
                    if (url.startsWith("https://")) {
                        fallback_url = url.replaceFirst("https", "http");
                    } else if (url.startsWith("http://")) {
                        fallback_url = url.replaceFirst("http", "https");
                    }

                    fileName = new File(cacheDirName, makeHex(fallback_url)).getPath();

                    try {
                        in = am.open(fileName);
                    } catch (IOException ex2) {
                        // Last fallback: Yappli asset URLs map to a file under cache_image/ named
                        // by getYappliAssetFilename.
                        if (yluri.isYappliAsset()) {
                            String resourceName = yluri.getYappliAssetFilename();
                            try {
                                in = am.open("cache_image/" + resourceName);
                            } catch (IOException ex3) {
                            }
                        }
                    }
                }
                if (in != null) {
                    try {
                        final okhttp3.ResponseBody body =  ResponseBody.create(MediaType.parse("application/*"), readbyte(in));

                        Response response = new Response.Builder()
                                .request(request)
                                .protocol(Protocol.HTTP_1_1)
                                .code(200)
                                .message("OK")
                                .body(body)
                                .build();
                        return response;
                    } catch (IOException e) {
                        // A read failure falls through to the 500 below.
                        e.printStackTrace();

                    } finally {
                        try {
                            // Closed whether or not the read succeeded; a returned body already
                            // holds its own copy of the bytes.
                            in.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }

            // Reached when the network path failed or was skipped and no asset matched; callers
            // get a 500 with an empty body instead of an exception.
            final okhttp3.ResponseBody body =  ResponseBody.create(MediaType.parse("application/*"), "");

            Response response = new Response.Builder()
                    .request(request)
                    .protocol(Protocol.HTTP_1_1)
                    .code(500)
                    .message("ERROR")
                    .body(body)
                    .build();
            return response;
        }
    }

    /**
     * MemoryまたはDisk(302等を含む変換はあり得る)からキャッシュを取得
     *
     */
    static public class ResponseCacheInterceptor  implements Interceptor {
        Context context;
        public ResponseCacheInterceptor(Context context) {
            this.context = context;
        }

        /**
         * Non-GET requests pass through. Yappli assets are tried first with CacheControl.FORCE_CACHE, then
         * the request goes out with its own cache-control, and CacheControl.FORCE_CACHE is used again as the
         * last attempt.
         */
        @Override public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            CacheControl cacheControl = request.cacheControl();
            if (!request.method().equals("GET")) {
                return chain.proceed(request);
            }


            {
                // For Yappli Asset(not transaction requests)
                YLUri yluri = new YLUri(context, request.url().toString());
                // FORCE_CACHE never goes to the network; on a cache miss OkHttp answers 504, which
                // is unsuccessful, so that response is closed and the request continues.
                if (yluri.isYappliAsset()) {
                    Response response =  chain.proceed(request.newBuilder().
                            cacheControl(CacheControl.FORCE_CACHE).
                            build());
                    if (response != null && response.isSuccessful()) {
                        return response;
                    }
                    if (response != null) response.close();
                }
            }

            // TODO: 古いorcache無い場合とかmax-stale等が無い場合(no-store等の可能性もある)に対応する
            //       先ずはネットワークアクセスだけ一度行う
            try {
                // A request without cache directives gets max-age=0, so any stored response counts
                // as stale and OkHttp checks with the server before using it; 0 is far inside the
                // int range the clamp guards.
                if (cacheControl == null || cacheControl.toString().isEmpty()) {
                    // キャッシュ指定が無い場合は0秒を指定する
                    CacheControl.Builder cacheControlBuilder = new CacheControl.Builder();
                    long seconds = TimeUnit.SECONDS.toSeconds(0L);
                    cacheControlBuilder.maxAge(seconds > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) seconds, TimeUnit.SECONDS);
                    cacheControl = cacheControlBuilder.build();
                }
                {
                    // An IOException from this attempt is swallowed so the forced-cache attempt
                    // below still runs.
                    Response response = chain.proceed(request.newBuilder()
                            .cacheControl(cacheControl)
                            .build());
                    if (response != null && response.isSuccessful()) {
                        return response;
                    }
                    if (response != null) response.close();
                }
            } catch (IOException ex) {
            }

            // キャッシュが取れるかどうかを確認
            {
                // Final attempt uses only what is stored; an IOException here is not caught and
                // reaches the caller.
                Response response =  chain.proceed(request.newBuilder().
                        cacheControl(CacheControl.FORCE_CACHE).
                        build());
                if (response != null && response.isSuccessful()) {
                    return response;
                } else {
                    if (response != null) response.close();
                    // Replaced by a 500 with an empty body; AssetCacheInterceptor sees it as
                    // unsuccessful and tries bundled assets.
                    ResponseBody error_rb = ResponseBody.create(MediaType.parse("application/*"), "");
                    Response errorResponse = new Response.Builder()
                            .request(request)
                            .protocol(Protocol.HTTP_1_1)
                            .code(500)
                            .message("ERROR")
                            .body(error_rb)
                            .build();
                    return errorResponse;
                }
            }
        }
    }

    // アプリ識別子が変わった場合にキャッシュディレクトリを切り替える
    public OkHttpClient.Builder updateCacheDir(final Context context, OkHttpClient.Builder builder) {

        // A null identifier is treated as empty, and an empty identifier never gets a cache
        // directory.
        String identifier = YLAPIUtil.getApplicationUniqueIdentifier(context);
        if (identifier == null) identifier = "";

        // appIdentifier starts null, so the first call always enters. Later, a call with the same
        // identifier as last time returns the builder without a Cache.
        if (!identifier.equals(appIdentifier)) {
            File cacheDirectory = null;
            appIdentifier = identifier;
            if (context != null && !(context instanceof Service) && !identifier.isEmpty()) {
                File cacheDir = context.getCacheDir();
                if (cacheDir != null) {
                    // Directory is <cacheDir>/<request_cache_dir_name>/<identifier>, so each
                    // identifier keeps its own stored responses.
                    cacheDirectory = new File(new File(cacheDir, context.getString(R.string.request_cache_dir_name)), identifier);
                }
            }
            if (cacheDirectory != null) {
                // 10 * 1024 * 1024 bytes gives a 10 MiB limit for this directory.
                builder.cache(new Cache(cacheDirectory, 10 * 1024 * 1024));
            }
        }

        return builder;
    }
    // indentifier毎にcache dirは分かれている
    String appIdentifier;
}
