/*
 * Activity that shows a notification message's URL in a JavaScript-enabled WebView.
 * intentForPresenter builds its launch intent, and onCreate reads the message back through
 * NotificationManager.extractMessage. When the page finishes loading, the title changes from the
 * loading placeholder to the page title, or to a fallback taken from the launch extras.
 */
package com.salesforce.marketingcloud.notifications;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.text.TextUtils;
import android.view.Gravity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

public final class DefaultUrlPresenter extends Activity {

  WebView webView;

  @Keep public static Intent intentForPresenter(Context applicationContext, NotificationMessage message) {
    // Stores the message as an intent extra so that onCreate can recover it from getIntent().
    return new Intent(applicationContext, DefaultUrlPresenter.class)
        .putExtra("com.salesforce.marketingcloud.notifications.EXTRA_MESSAGE", message);
  }

  @Override public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Placeholder title, replaced in onPageFinished once the page has loaded.
    setTitle("Loading...");

    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    layout.setGravity(Gravity.CENTER);

    final NotificationMessage message = NotificationManager.extractMessage(getIntent());
    // Without a message or a URL, no WebView is created, webView stays null, and only the empty
    // centered layout is shown.
    if (message != null && message.url() != null) {
      webView = new WebView(this);
      LinearLayout.LayoutParams webViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
      webViewLayoutParams.weight = 0.9f;
      webView.setLayoutParams(webViewLayoutParams);
      webView.loadUrl(message.url());
      webView.getSettings().setJavaScriptEnabled(true);
      layout.addView(webView);

      webView.setWebViewClient(new WebViewClient() {
        @Override public void onPageFinished(WebView view, String url) {
          String title = view.getTitle();

          //If the web view has no title, fall back to the launch extra keyed by the message alert.
          if (TextUtils.isEmpty(title)) {
            title = "";
            Intent launchIntent = getIntent();
            if (launchIntent != null) {
              Bundle extras = launchIntent.getExtras();
              if (extras != null) {
                // The lookup key is the message's alert text, not a fixed name. A missing entry
                // gives null, which becomes an empty title below.
                title = extras.getString(message.alert());
                if (title == null) {
                  title = "";
                }
              }
            }
          }
          setTitle(title);
        }
      });
    }

    setContentView(layout);
  }
}
