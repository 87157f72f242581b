/*
 * Shows a sequence of welcome pages in a WebView. The links come either as JSON in the arguments
 * or from the tabbar feed, and are then filtered by YLWelcomeActivity.availableLinks.
 * MyWebViewClient advances through the filtered list on each "native"-scheme navigation,
 * optionally recording each page as loaded. Router actions or the end of the list call
 * returnToMainActivity, which closes the activity and, unless the intro was opened after launch,
 * starts the splash activity's next intent.
 */
package li.yapp.sdk.fragment.webview;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import li.yapp.sdk.YLSplashActivity;
import li.yapp.sdk.YLWelcomeActivity;
import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.config.YLDefaultManager;
import li.yapp.sdk.config.YLRouter;
import li.yapp.sdk.fragment.YLBaseFragment;
import li.yapp.sdk.model.YLRedirectConfig;
import li.yapp.sdk.model.gson.YLLink;
import li.yapp.sdk.model.gson.fragmented.YLTabbarJSON;
import li.yapp.sdk.util.YLGsonUtil;
import li.yapp.sdk.util.YLUri;

public class YLWelcomeFragment extends YLCustomDetailFragment {

    public static class MyWebViewClient extends BaseWebViewClient {
        /**
         * links is the filtered list shown in order. clickCount is the index of the page currently
         * shown, starting at 0 because the first link is loaded before this client sees any
         * navigation.
         */
        List<YLLink> links;
        boolean markLoaded;
        int clickCount = 0;
        public MyWebViewClient(YLBaseFragment fragment, List<YLLink> links, boolean markLoaded, boolean showIntroAfterAppLaunched) {
            super(fragment, showIntroAfterAppLaunched);
            this.links = links;
            this.markLoaded = markLoaded;
        }

        @Override
        protected boolean overrideUrlLoading(Context context, WebView webView, Uri uri) {
            String href = uri.toString();
            String scheme = uri.getScheme();
            String path = uri.getPath();
            boolean ret = false;
            if (scheme.equals("native")) {
                // The current page is recorded before the index moves on. With three links, the
                // first native tap records links[0], sets clickCount to 1 and loads links[1].
                if(markLoaded && links.size()>clickCount) YLWelcomeFragment.setLoaded(context, links.get(clickCount));
                clickCount++;
                YLLink nextLink = null;
                if(links.size()>clickCount) nextLink = links.get(clickCount);
                // Only a pathless native URI with a page left advances the sequence. A native URI
                // with a path, or a tap on the last page, is routed by action instead.
                if (path == null && nextLink != null) {
                    webView.loadUrl(nextLink._href, getExtraHeaders(context, nextLink._href));
                    ret = true;
                } else {
                    // Action 1 closes, action 2 calls registrationOk. Anything else first
                    // redirects to the tapped URL when it has a non-empty path, then closes.
                    switch (YLRouter.getAction(context, uri.toString())) {
                        case 1:
                            finish();
                            break;
                        case 2:
                            registrationOk(context);
                            break;
                        default:
                            if (path != null && !path.isEmpty()) {
                                YLRedirectConfig.from(fragment).fakeEntry(href)
                                                .redirect();
                            }
                            finish();
                            break;
                    }
                    ret = true;
                }
            } else {
                // Other schemes go to the router first. Unhandled http or https Yappli URLs load
                // in place with extra headers, and any other URL returns false.
                ret = YLRouter.redirectToUrl(fragment, uri.toString(), false);
                YLUri yappUri = new YLUri(context, href);
                if(!ret) {
                    if (yappUri.isHttpOrHttps() && yappUri.isYappli()) {
                        ret = true;
                        webView.loadUrl(href, getExtraHeaders(context, href));
                    }
                }
            }
            return ret;
        }

        @Override
        protected void finish() {
            returnToMainActivity(fragment);
        }
    }

    protected static void returnToMainActivity(Fragment fragment) {
        Activity activity = fragment.getActivity();
        // Reads the fragment's arguments without a null check, so the fragment must have been
        // given arguments.
        boolean showIntroAfterAppLaunched = fragment.getArguments().getBoolean("BUNDLE_KEY_SHOW_INTRO_AFTER_APP_LAUNCHED", false);
        if (!showIntroAfterAppLaunched) {
            fragment.startActivity(YLSplashActivity.getNextIntent(activity, activity.getIntent()));
        }
        activity.finish();
    }

    public static void setLoaded(Context context, YLLink link) {
        // Links whose rel is "via" are never recorded as loaded.
        if(link != null && !link._rel.equals("via")) {
            YLDefaultManager manager = YLDefaultManager.getInstance(context);
            manager.addToStringSet(YLDefaultManager.LOADED_WELCOME_URLS, link._href);
        }
    }

    @Override
    protected void setupWebview(WebView webview) {
        super.setupWebview(webview);
        // Clears the key listener, so key presses get the WebView's default handling.
        webview.setOnKeyListener(null);
    }

    @Override
    protected void updateWebview() {
        // Links passed in the arguments are used directly; otherwise loading waits until the
        // tabbar feed is available.
        if(args.containsKey("BUNDLE_KEY_AVAILABLE_LINKS")) {
            List<YLLink> availableLinks = YLGsonUtil.gson().fromJson(
                    args.getString("BUNDLE_KEY_AVAILABLE_LINKS"), new TypeToken<List<YLLink>>(){}.getType());
            loadAvailableLinks(availableLinks);
        } else {
            //tabbarJSON の取得を待って実施する。
            YLApplication application = (YLApplication) getActivity().getApplication();
            application.getAndSetupTabbarJSON(new YLApplication.OnRetrieveTabbarJSONListener() {
                @Override
                public void onRetrieve(YLTabbarJSON json) {
                    List<YLLink> availableLinks = json.feed.link;
                    loadAvailableLinks(availableLinks);
                }
            });
        }
    }

    private void loadAvailableLinks(List<YLLink> availableLinks) {
        FragmentActivity activity = getActivity();
        Bundle arguments = getArguments();
        // markLoaded is false unless "skipLoadedLink" is present, and the same flag both filters
        // the links and controls recording.
        boolean showIntroAfterAppLaunched = arguments.getBoolean("BUNDLE_KEY_SHOW_INTRO_AFTER_APP_LAUNCHED", false);
        boolean markLoaded = false;
        if(arguments.containsKey("skipLoadedLink")) {
            markLoaded = arguments.getBoolean("skipLoadedLink");
        }
        List<YLLink> filtered = YLWelcomeActivity.availableLinks(activity, availableLinks, markLoaded);
        if(filtered.size() > 0) {
            // A new client is made on each load, so clickCount restarts at 0 to match the first
            // link loaded below.
            webView.setWebViewClient(new YLWelcomeFragment.MyWebViewClient(this, filtered, markLoaded, showIntroAfterAppLaunched));
            String url = filtered.get(0)._href;
            loadUrl(activity, webView, url, getExtraHeaders(activity, url));
        } else {
            // With no links left to show, the welcome screen closes at once.
            returnToMainActivity(this);
        }

    }
}
