/*
 * Shared API helpers: building the user agent, producing MD5 hex digests, resolving relative URLs
 * against the API server, and a few string conversions. The server is chosen from two endpoints: a
 * default one read from resources and a fixed staging one. The chosen index is stored in the
 * default SharedPreferences. endpoint() caches its choice in static state, and setEndpointIndex
 * clears that cache so the next call selects again.
 */
package li.yapp.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Html;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import li.yapp.sdk.R;
import li.yapp.sdk.config.YLActivationCodeManager;
import li.yapp.sdk.config.YLDefaultManager;

import okhttp3.HttpUrl;

public class YLAPIUtil {
    public static String getUserAgent(Context context) {
        String applicationIdentifier = getApplicationUniqueIdentifier(context);
        // When there is no activation code, getApplicationUniqueIdentifier returns "", so the user
        // agent is "" as well.
        return applicationIdentifier != null && !applicationIdentifier.isEmpty() ?
                String.format("%s (Linux; Android %s; %s Build/%s)", applicationIdentifier, Build.VERSION.RELEASE, Build.MANUFACTURER, Build.MODEL) :
                "";
    }

    public static String getApplicationUniqueIdentifier(Context context) {
        Resources resources = context.getResources();
        int api_version = resources.getInteger(R.integer.api_version);
        String ua_app_name = context.getString(R.string.ua_app_name);
        String activationCode = YLActivationCodeManager.getInstance(context).getActivationCode();
        // For example, an app name "App", activation code "abc" and API version 3 give
        // "App/abc.3".
        return activationCode != null ?
            String.format("%s/%s.%s", ua_app_name, activationCode, api_version) :
            "";
    }

    public static String md5(String in) {
        MessageDigest digest;
        String ret="";
        try {
            digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            digest.update(in.getBytes());
            byte[] a = digest.digest();
            int len = a.length;
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < len; i++) {
                // Masking gives each byte a value in 0..255, written as two lowercase hex digits,
                // so the 16-byte digest becomes 32 characters.
                sb.append(String.format("%02x", 0xFF & a[i]));
            }
            ret = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * If the HTTP URL is relative, then it is converted to absolute.
     */
    public static String getAbsoluteUrl(Context context, String url) {
        if (url.startsWith("http")) {
            // Absolute URLs should be handled without conversion.
        } else {
            // Obtain a reference to the HTTP server.
            Endpoint endpoint = endpoint(context);

            url = new HttpUrl.Builder().scheme(endpoint.getScheme()).host(endpoint.getHost()).port(endpoint.getPort()).addPathSegments(url).build().toString();
        }
        return url;
    }

    public static ArrayList<String> surroundQuote(ArrayList<String> strs) {
        ArrayList<String> ret = new ArrayList<String>();
        for (String str : strs) {
            ret.add(String.format("'%s'", str));
        }
        return ret;
    }

    public static String substring(String s, int length, String ellipsis) {
        String ret = s;
        // The ellipsis is only appended when s is longer than length, and it adds to the result.
        // For example, ("abcdef", 3, "...") gives "abc...", which is six characters.
        if (s.length() > length )
            ret = s.substring(0,length) + ellipsis;
        return ret;
    }

    public static String unescapeEntities(String s) {
        return s == null ? "" : Html.fromHtml(s).toString();
    }

    public static String unescapeLinesAsBRs(String s) {
        // "\r\n" comes first in the alternation, so a Windows line break becomes a single <br/>
        // rather than two.
        return s == null ? "" : s.replaceAll("\\r\\n|\\r|\\n", "<br/>");
    }

    public interface Endpoint {
        String getHost();
        int getPort();
        String getScheme();
        String getDisplayName();
    }

    public static class DefaultEndpoint implements Endpoint {
        DefaultEndpoint(Context context) {
            Resources resources = context.getResources();
            host = resources.getString(R.string.api_host);
            port = resources.getInteger(R.integer.api_port);
            scheme = resources.getString(R.string.api_scheme);
        }

        String host;
        int port;
        String scheme;

        @Override
        public String getHost() {
            return host;
        }

        @Override
        public int getPort() {
            return port;
        }

        @Override
        public String getScheme() {
            return scheme;
        }

        @Override
        public String getDisplayName() {
            return "- Default -";
        }
    }

    public static class StagingEndpoint implements Endpoint {
        String host;
        int port;
        String scheme;

        StagingEndpoint() {
            // The staging host, scheme and port come from a fixed URL. When the URL has no port
            // (-1), the port defaults by scheme: 443 for https and 80 otherwise.
            Uri uri = Uri.parse("https://stg.api-host.example/");
            host = uri.getHost();
            port = uri.getPort();
            scheme = uri.getScheme();

            if (port == -1) {
                if (scheme.equals("https"))
                    port = 443;
                else
                    port = 80;
            }
        }

        @Override
        public String getHost() {
            return host;
        }

        @Override
        public int getPort() {
            return port;
        }

        @Override
        public String getScheme() {
            return scheme;
        }

        @Override
        public String getDisplayName() {
            return "https://stg.api-host.example/";
        }
    }

    /**
     * Holds the endpoint selected on the first endpoint() call, for the whole process, until
     * clearEndpoints resets it.
     */
    private static Endpoint currentEndpoint = null;

    static public Endpoint endpoint(Context context) {
        if(currentEndpoint == null) {
            getEndpoints(context);  // This should fill in endpoints

            // A stored index past the end of the list falls back to index 0, the default endpoint.
            int index = getEndpointIndex(context);
            if (index < endpoints.size()) {
                // The index is within range
                currentEndpoint = endpoints.get(index);
            }
            else {
                // The index is beyond the range
                currentEndpoint = endpoints.get(0);
            }
        }

        return currentEndpoint;
    }

    static private List<Endpoint> endpoints = new ArrayList<>();

    static public List<Endpoint> getEndpoints(Context context) {

        // The list is rebuilt only when it is empty, which is the state clearEndpoints leaves
        // behind.
        if (endpoints == null || endpoints.isEmpty()) {
            endpoints = new ArrayList<>();

            // [0] Default
            endpoints.add(new DefaultEndpoint(context));

            // [1] Staging
            endpoints.add(new StagingEndpoint());
        }

        return endpoints;
    }

    public static void clearEndpoints() {
        endpoints = new ArrayList<>();
        currentEndpoint = null;
    }

    public static int getEndpointIndex(Context context) {
        // The default of 0 selects the DefaultEndpoint when no index has been stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(YLDefaultManager.KEY_DEBUG_ENDPOINT_INDEX, 0);
    }

    public static void setEndpointIndex(Context context, int index) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putInt(YLDefaultManager.KEY_DEBUG_ENDPOINT_INDEX, index).apply();
        // Clearing the cache makes the next endpoint() call read the new index. apply() writes to
        // disk asynchronously, but the in-memory preferences already hold the new value.
        clearEndpoints();
    }
}
