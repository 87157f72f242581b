/*
 * Draws the app's navigation bar from the activity's layout: tint and title colours come from the
 * application's config, the title from the last setTitle call, and the right button from the tab
 * bar feed. draw() does the whole bar at once, while setTitle() keeps the title so a later draw()
 * shows it and also updates a bar already drawn.
 */
package li.yapp.sdk.view;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import li.yapp.sdk.R;
import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.config.YLRouter;
import li.yapp.sdk.model.gson.fragmented.YLTabbarJSON;
import li.yapp.sdk.module.GlideApp;

/**
 * The app's own navigation bar, R.id.actionbar of the activity's layout: the title of the screen
 * in front and the tab bar feed's right button (the entry flagged navigationbar?right), coloured
 * by the feed's appearance.
 */
public class YLActionBar {
    private final Activity activity;
    private final YLTabbarJSON tabbarJSON;
    private String title;

    public YLActionBar(Activity activity, YLTabbarJSON tabbarJSON) {
        this.activity = activity;
        this.tabbarJSON = tabbarJSON;
    }

    /**
     * Does nothing when the layout has no R.id.actionbar, so activities without the bar can still
     * call it.
     */
    public void draw() {
        View bar = activity.findViewById(R.id.actionbar);
        if (bar == null) {
            return;
        }
        YLApplication application = (YLApplication) activity.getApplication();
        String tint = application.getConfig("navigationbar-tint-color");
        // A missing or empty config value leaves the layout's own colour.
        if (tint != null && !tint.isEmpty()) {
            bar.findViewById(R.id.navi_bar).setBackgroundColor(Color.parseColor(tint));
        }
        TextView titleView = bar.findViewById(R.id.title);
        String titleColor = application.getConfig("navigationbar-title-color");
        if (titleColor != null && !titleColor.isEmpty()) {
            titleView.setTextColor(Color.parseColor(titleColor));
        }
        titleView.setText(title);

        ImageButton rightButton = bar.findViewById(R.id.button);
        // With no feed, or no entry for the right button, the button is hidden and no click
        // listener is set.
        final YLTabbarJSON.Entry rightEntry = tabbarJSON == null ? null : tabbarJSON.getFirstRightButtonEntry();
        if (rightEntry == null) {
            rightButton.setVisibility(View.GONE);
            return;
        }
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setContentDescription(rightEntry.title);
        // The icon is loaded only for a non-empty _src; otherwise the button stays visible with
        // whatever image it already had.
        if (rightEntry.content != null && rightEntry.content._src != null && !rightEntry.content._src.isEmpty()) {
            GlideApp.with(activity).load(YLApplication.getIconPath(rightEntry.content._src)).fitCenter().into(rightButton);
        }
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a YLSupportFragmentActivity has a request cache observable to pass on; from
                // any other activity the router gets null.
                YLRouter.redirectToActivity(activity,
                        activity instanceof YLSupportFragmentActivity ? ((YLSupportFragmentActivity) activity).getRequestCacheObservable() : null,
                        rightEntry);
            }
        });
    }

    public void setTitle(String title) {
        this.title = title;
        View bar = activity.findViewById(R.id.actionbar);
        if (bar != null) {
            ((TextView) bar.findViewById(R.id.title)).setText(title);
        }
    }
}
