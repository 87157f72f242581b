/*
 * Shows a custom page in a WebView that is created anew with each view. The page's feed is fetched
 * from the tab link. Its first entry's content is loaded as a URL, with identifying headers, when
 * it starts with http, https or native:, and otherwise rendered as HTML with the tab link as the
 * base URL. A local broadcast named YLReloadFragmentNotification triggers reloadData while the
 * fragment is resumed, since the receiver is registered in onResume and removed in onPause.
 * BaseWebViewClient shows and hides the fragment's progress around page loads and routes clicked
 * links through YLRouter, with the close and registration-ok actions ending the page.
 */
package li.yapp.sdk.fragment.webview;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import li.yapp.sdk.R;
import li.yapp.sdk.YLMainActivity;
import li.yapp.sdk.config.YLDefaultManager;
import li.yapp.sdk.config.YLRouter;
import li.yapp.sdk.fragment.YLBaseFragment;
import li.yapp.sdk.model.YLAdIDManager;
import li.yapp.sdk.model.gson.fragmented.YLCustomDetailJSON;
import li.yapp.sdk.rx.request.RequestObservable;
import li.yapp.sdk.util.YLAPIUtil;
import li.yapp.sdk.util.YLStringUtil;
import li.yapp.sdk.util.YLUri;

/**
 * A custom page: the route's feed (YLCustomDetailJSON) gives the page, an HTML body or the URL of
 * a page, shown in a WebView. Links in the page are routed by the app; the app's own server gets
 * the app's identifying headers.
 */
public class YLCustomDetailFragment extends YLBaseFragment {
    protected WebView webView;
    protected YLCustomDetailJSON.Feed feed;
    /**
     * Copied from the last fetched feed; it stays true until a feed says otherwise, so resumes
     * refetch until then.
     */
    private boolean autoReloading = true;
    /** Whether the web view of this view's life shows the page yet. */
    private boolean shown;

    /**
     * Registered only between onResume and onPause, so broadcasts sent while paused are missed,
     * not queued.
     */
    private final BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadData();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new WebView(inflater.getContext());
        // Reset for each view: a new WebView starts blank, so the next onResume loads it even when
        // the feed turns auto-reloading off.
        shown = false;
        setupWebview(webView);
        return webView;
    }

    @Override
    public void onResume() {
        super.onResume();
        setupReceiver();
        // A page loads in each new web view; later resumes reload it only when the feed asks so.
        if (feed == null || autoReloading || !shown) {
            reloadData();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        clearReceiver();
    }

    @Override
    public void reloadData() {
        // The base class's reload runs first, then the page is fetched again.
        super.reloadData();
        updateWebview();
    }

    protected void setupWebview(WebView webview) {
        WebSettings settings = webview.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUserAgentString(YLAPIUtil.getUserAgent(webview.getContext()));
        // feed is null on the first view and holds the previous feed on a recreated one;
        // updateWebview replaces this client once the new feed arrives.
        webview.setWebViewClient(new MyWebViewClient(this, feed));
        webview.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back, on key release, steps through the WebView's history; returning false lets
                // the host handle back once there is no history left.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && webView.canGoBack()) {
                    webView.goBack();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Fetches the page's feed and shows its first entry.
     */
    protected void updateWebview() {
        // Without a tab link there is nothing to fetch, and the view keeps what it shows.
        if (tabbarLink == null) {
            return;
        }
        setRequestObservable(new RequestObservable<>(tabbarLink._href, YLCustomDetailJSON.class,
                json -> {
                    Activity activity = getActivity();
                    // The response can arrive after the fragment has left its activity; it is then
                    // dropped without touching any state.
                    if (activity == null || webView == null) {
                        return;
                    }
                    feed = json.feed;
                    autoReloading = json.isAutoReloading();
                    // Set before the empty check, so a feed with no entries still counts as shown
                    // and is not fetched again on resume unless auto-reloading is on.
                    shown = true;
                    // A new client is installed for each response so that it carries the current
                    // feed.
                    webView.setWebViewClient(new MyWebViewClient(this, feed));
                    if (feed.entry.isEmpty()) {
                        return;
                    }
                    String content = feed.entry.get(0).content;
                    if (content.startsWith("http://") || content.startsWith("https://") || content.startsWith("native:")) {
                        loadUrl(activity, webView, content, getExtraHeaders(activity, content));
                    } else {
                        webView.loadDataWithBaseURL(tabbarLink._href, content, "text/html", "utf-8", null);
                    }
                },
                error -> {
                    // Failures are logged and reported with a long toast; the WebView keeps
                    // whatever it showed before.
                    error.printStackTrace();
                    Toast.makeText(getActivity(), R.string.no_data_found, Toast.LENGTH_LONG).show();
                }));
    }

    public void setupReceiver() {
        // Each onResume registers and each onPause unregisters, so one registration is live at a
        // time.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(reloadReceiver, new IntentFilter("YLReloadFragmentNotification"));
    }

    public void clearReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(reloadReceiver);
    }

    protected static void loadUrl(Context context, WebView webView, String url, Map<String, String> headers) {
        // The URL passes through YLStringUtil's path conversion before loading, and the headers go
        // with this request.
        webView.loadUrl(YLStringUtil.fixInnterPathToGlobalPath(context, url), headers);
    }

    /**
     * The headers that identify the app, for pages of the app's own server; none elsewhere.
     */
    protected static Map<String, String> getExtraHeaders(Context context, String url) {
        Map<String, String> headers = new HashMap<>();
        // Other URLs get an empty, mutable map, so callers always receive a map.
        if (!new YLUri(context, url).isYappli()) {
            return headers;
        }
        YLDefaultManager defaults = YLDefaultManager.getInstance(context);
        // For the app's own URLs X-UDID is always sent, and the old UDID and the ad ID are sent
        // only when non-empty.
        headers.put("X-UDID", defaults.getUDID_v2());
        String oldUdid = defaults.getOldUDID();
        if (oldUdid != null && !oldUdid.isEmpty()) {
            headers.put("X-UDID-OLD", oldUdid);
        }
        String adId = YLAdIDManager.getInstance().getFromCache();
        if (!adId.isEmpty()) {
            headers.put("X-IDFA", adId);
        }
        return headers;
    }

    /**
     * Shows the fragment's progress while a page loads and routes the page's links: the close
     * and registration actions end the page, other app links go through YLRouter, and http(s)
     * links load in place.
     */
    public static class BaseWebViewClient extends WebViewClient {
        protected YLBaseFragment fragment;
        protected boolean showIntroAfterAppLaunched;

        public BaseWebViewClient(YLBaseFragment fragment, boolean showIntroAfterAppLaunched) {
            this.fragment = fragment;
            this.showIntroAfterAppLaunched = showIntroAfterAppLaunched;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the WebView from loading the URL itself.
            return overrideUrlLoading(view.getContext(), view, Uri.parse(url));
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Each page start shows the fragment's progress and each page finish hides it.
            fragment.showProgressDialog();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            fragment.hideProgressDialog();
        }

        protected boolean overrideUrlLoading(Context context, WebView view, Uri uri) {
            String url = uri.toString();
            // YLRouter classifies the URL; anything other than close or registration-ok goes to
            // redirectToUrl, whose result decides whether the WebView still loads it itself.
            switch (YLRouter.getAction(context, url)) {
                case YLRouter.ACTION_CLOSE:
                    finish();
                    return true;
                case YLRouter.ACTION_REGISTRATION_OK:
                    registrationOk(context);
                    return true;
                default:
                    return YLRouter.redirectToUrl(fragment, url, false);
            }
        }

        /**
         * Closes the page: back through the screens it was pushed onto, or its own activity.
         */
        protected void finish() {
            Activity activity = fragment.getActivity();
            if (activity == null) {
                return;
            }
            FragmentManager manager = fragment.getFragmentManager();
            // A page that was pushed pops one back-stack entry; with an empty back stack a
            // secondary activity finishes, while YLMainActivity is left open.
            if (manager != null && manager.getBackStackEntryCount() > 0) {
                manager.popBackStack();
            } else if (!(activity instanceof YLMainActivity)) {
                activity.finish();
            }
        }

        protected void registrationOk(Context context) {
            // The registered state is saved before closing, so it persists even when the fragment
            // is detached and finish does nothing.
            YLDefaultManager.getInstance(context).setRegistered();
            finish();
        }
    }

    /**
     * The client of a custom page.
     */
    public static class MyWebViewClient extends BaseWebViewClient {
        protected YLCustomDetailJSON.Feed feed;

        public MyWebViewClient(YLBaseFragment fragment, YLCustomDetailJSON.Feed feed) {
            super(fragment, false);
            this.feed = feed;
        }
    }
}
