/*
 * Sends screen views and events to the Tracker held by YLApplication, doing nothing when
 * getTracker returns null. The event methods all build their hits through createBuilder, which
 * sets the category, action and label parameters; one overload adds a value and another takes the
 * application directly instead of an activity.
 */
package li.yapp.sdk.model;

import android.app.Activity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import li.yapp.sdk.application.YLApplication;

/**
 * Googleアナリティクス
 *
 */
public class YLGoogleAnalytics {
    /**
     * 画面遷移
     *
     * @param activity
     * @param screenName
     */
    public static void trackPageView(Activity activity, String screenName) {
        // The cast requires the activity's Application to be a YLApplication.
        YLApplication app = (YLApplication) activity.getApplication();
        Tracker t = app.getTracker();
        if(t != null) {
            // "&cd" (screen name) is set on the tracker itself, so it also applies to later hits
            // from that tracker.
            t.set("&cd", screenName);
            t.send(new HitBuilders.AppViewBuilder().build());
        }
    }

    /**
     * Category is always set, even when null; action and label are added only when non-null, so
     * the hit omits them otherwise.
     */
    public static HitBuilders.EventBuilder createBuilder(String category, String action, String label) {
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();

        eventBuilder.set("&ec", category);

        if (null != action) {
            eventBuilder.set("&ea", action);
        }
        if (null != label) {
            eventBuilder.set("&el", label);
        }

        return eventBuilder;
    }

    /**
     * Event
     *
     * @param activity
     * @param category
     * @param action
     * @param label
     */
    public static void trackEvent(Activity activity, String category, String action, String label) {
        YLApplication app = (YLApplication) activity.getApplication();
        Tracker t = app.getTracker();
        if (t != null) {
            t.send(createBuilder(category, action, label).build());
        }
    }

    /**
     * Event
     *
     * @param activity
     * @param category
     * @param action
     * @param label
     * @param value
     */
    public static void trackEvent(Activity activity, String category, String action, String label, long value) {
        YLApplication app = (YLApplication) activity.getApplication();
        Tracker t = app.getTracker();
        if (t != null) {
            HitBuilders.EventBuilder eventBuilder = createBuilder(category, action, label);
            // The value is sent as text, e.g. 42 becomes "42".
            eventBuilder.set("&ev", Long.toString(value));

            t.send(eventBuilder.build());
        }
    }

    /**
     * Same as the activity overload, for callers that hold the application directly.
     */
    public static void trackEvent(YLApplication application, String category, String action, String label){
        Tracker t = application.getTracker();
        if (t != null) {
            t.send(createBuilder(category, action, label).build());
        }
    }
}
