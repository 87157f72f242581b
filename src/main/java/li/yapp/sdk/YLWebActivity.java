/*
 * Activity that shows a WebView. onCreate builds the layout and asks the application for the tab
 * bar JSON, drawing the navigation bar once it arrives. It also sets up zoom, JavaScript, plugins
 * and wide-viewport rendering, and a key listener turns the back key into WebView history
 * navigation. onResume and onPause pass the lifecycle on to the WebView through reflection. When
 * the launching intent carries type 1, onResume reads external_license.html from the assets and
 * loads it as HTML.
 */
package li.yapp.sdk;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.model.gson.fragmented.YLTabbarJSON;
import li.yapp.sdk.view.YLActionBar;
import li.yapp.sdk.view.YLCustomView;

public class YLWebActivity extends YLActivity {
    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        ((YLApplication) this.getApplication()).getAndSetupTabbarJSON(new YLApplication.OnRetrieveTabbarJSONListener() {
            @Override
            public void onRetrieve(YLTabbarJSON tabbarJSON) {
                YLWebActivity.this.navigationBar = new YLActionBar(YLWebActivity.this, tabbarJSON);
                YLWebActivity.this.navigationBar.draw();
            }
        });
        YLCustomView.customActivityView(this);
        webView = (WebView) findViewById(R.id.webview);
        webView.setInitialScale(100);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                // Only ACTION_UP is matched, so one press goes back one page instead of firing on
                // both key down and key up. With no history it returns false and the activity
                // handles back as usual.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP) && webView.canGoBack()) {
                    webView.goBack();
                    handled = true;
                }
                return handled;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // The method is looked up by name at runtime. Any failure is caught and printed, so
            // the rest of onResume still runs.
            WebView.class.getMethod("onResume").invoke(webView);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The launching intent must carry extras here. Because this runs in onResume, the license
        // page is read and loaded again each time the activity returns to the foreground.
        if(getIntent().getExtras().getInt("type") == 1) {
            BufferedReader r = null;
            try {
                InputStream in = getResources().getAssets().open("external_license.html");
                r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                StringBuilder builder = new StringBuilder();
                String line = "";
                while((line = r.readLine()) != null){
                    // readLine strips line terminators, so a newline is appended back to each
                    // line.
                    builder.append(line + "\n");
                }
                // The base URL is the webview asset folder, so relative references in the HTML
                // resolve against bundled assets.
                webView.loadDataWithBaseURL("file:///android_asset/webview/", builder.toString(), "text/html", "utf-8", null);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The finally block closes the reader after both a successful read and an
                // IOException.
                try {
                    if (r != null) {
                        r.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            WebView.class.getMethod("onPause").invoke(webView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
