package li.yapp.sdk.util;

import android.content.Context;

import java.util.List;

import okhttp3.HttpUrl;

/**
 * A URL as the app sees it: native paths resolved against the endpoint, and the questions the
 * app asks of it (is it on the app's own server, an asset there, an action).
 */
public class YLUri {
    private final Context context;
    private final String url;
    private final HttpUrl httpUrl;

    public YLUri(Context context, String url) {
        this.context = context;
        this.url = url;
        this.httpUrl = url == null ? null : HttpUrl.parse(YLStringUtil.fixInnterPathToGlobalPath(context, url));
    }

    /**
     * The URL as an HttpUrl, or null when it is no http(s) URL.
     */
    public HttpUrl getHttpUrl() {
        return httpUrl;
    }

    public boolean isHttpOrHttps() {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /**
     * True for a URL on the app's own server, the configured endpoint.
     */
    public boolean isYappli() {
        return httpUrl != null && httpUrl.host().equals(YLAPIUtil.endpoint(context).getHost());
    }

    /**
     * An asset of the app's own server: /asset/...
     */
    public boolean isYappliAsset() {
        return isYappli() && firstSegments("asset");
    }

    public String getYappliAssetFilename() {
        List<String> segments = httpUrl.pathSegments();
        return segments.get(segments.size() - 1);
    }

    /**
     * An action of the app's own server: /api/action/<name>[/<result>].
     */
    public boolean isAction() {
        return isYappli() && firstSegments("api", "action");
    }

    /**
     * True when other is on the same origin as this URL and its path lies under this URL's path.
     */
    public boolean isSameOriginAndPathOnToken(String other) {
        HttpUrl otherUrl = other == null ? null : HttpUrl.parse(YLStringUtil.fixInnterPathToGlobalPath(context, other));
        return httpUrl != null && otherUrl != null
                && httpUrl.scheme().equals(otherUrl.scheme())
                && httpUrl.host().equals(otherUrl.host())
                && httpUrl.port() == otherUrl.port()
                && isUnderPath(otherUrl.encodedPath(), httpUrl.encodedPath());
    }

    private static boolean isUnderPath(String path, String base) {
        return path.equals(base) || path.startsWith(base.endsWith("/") ? base : base + "/");
    }

    private boolean firstSegments(String... names) {
        List<String> segments = httpUrl.pathSegments();
        if (segments.size() < names.length) {
            return false;
        }
        for (int i = 0; i < names.length; i++) {
            if (!names[i].equals(segments.get(i))) {
                return false;
            }
        }
        return true;
    }
}
