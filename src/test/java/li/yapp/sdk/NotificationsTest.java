/*
 * Checks how news reaches the user in the news app, which is launched before each test. The cases
 * are the notification tab's list, pushes that arrive while the app is in front or in the
 * background, silent pushes, and the debug screen. Pushes and notification taps are sent as host
 * steps. Results are read from the list adapter, the dialog fragment found by its tag, the
 * shadowed notification manager, the log and the server's request log.
 */
package li.yapp.sdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import li.yapp.sdk.fragment.YLNotificationDialogFragment;
import li.yapp.sdk.model.gson.fragmented.YLNotifyNotificationJSON;
import li.yapp.sdk.util.YLGsonUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * In-app notifications, push, the Marketing Cloud push service and the debug
 * screen, from the start.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class NotificationsTest {
    @Rule
    public final StartedApp app = new StartedApp();

    @Before
    public void setUp() {
        app.host.launch("code=news");
    }

    /**
     * Every notification currently posted to the application's NotificationManager, as
     * Robolectric's shadow records it; an empty list means the status bar is clear.
     */
    private static List<Notification> statusBar() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    /**
     * The fragment tagged notification in the current activity, or null if none is shown; the cast
     * fails when the activity is no FragmentActivity.
     */
    private YLNotificationDialogFragment dialog() {
        return (YLNotificationDialogFragment) ((FragmentActivity) app.host.current()).getSupportFragmentManager().findFragmentByTag("notification");
    }

    @Test
    public void notificationTabListsServerAndLoggedEntriesNewestFirstAndThePullEntrySlidesIn() {
        ListView list = (ListView) app.host.current().findViewById(R.id.list);
        // The pull entry is no row; the entry without a type category is.
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(app.host.texts().indexOf("Tea week") < app.host.texts().indexOf("Spring menu"));
        // The pull entry is shown as a visible overlay with its own fragment in pull_view instead
        // of a list row.
        assertEquals(View.VISIBLE, app.host.current().findViewById(R.id.overlay_for_pull).getVisibility());
        assertNotNull(((FragmentActivity) app.host.current()).getSupportFragmentManager().findFragmentById(R.id.pull_view));

        // A notified entry is logged, and the list shows it from the log, by its date.
        YLNotifyNotificationJSON.Entry guide = YLGsonUtil.gson().fromJson(
                "{\"id\":\"urn:yappli:1-news:103\",\"title\":\"Pull down\",\"summary\":\"New: the tea guide\","
                        + "\"category\":[{\"_scheme\":\"x\",\"_term\":\"pull\"}],\"link\":[]}", YLNotifyNotificationJSON.Entry.class);
        // Notifying the parsed entry straight through the notifier skips the push path, and the
        // short wait lets the dialog appear.
        li.yapp.sdk.model.YLNotifier.getInstance(app.host.current()).notifyMessageWithEntry(guide, 0, true);
        app.host.step("wait=100");
        assertNotNull(dialog());
        app.host.step("back");
        // Switching to another tab and back rebuilds the list, so the list view is fetched again
        // from the current activity.
        app.host.step("click=tab_button#1");
        app.host.step("click=tab_button#0");
        list = (ListView) app.host.current().findViewById(R.id.list);
        // Three rows now: the two server entries and the logged one, which sorts first by its
        // date.
        assertEquals(3, list.getAdapter().getCount());
        assertTrue(app.host.texts().indexOf("Pull down") < app.host.texts().indexOf("Tea week"));
    }

    @Test
    public void aPushInFrontShowsTheDialogOfItsUrnEntry() {
        app.host.step("push=id=urn:yappli:1-news:102&message=Half price week");
        assertNotNull(dialog());
        assertTrue(app.host.texts().contains("Every cup half price"));
        // The dialog's window must carry the fullscreen flag.
        assertTrue((dialog().getDialog().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void pushShowsAStatusBarNotificationThatOpensItsEntry() {
        // The device token was already registered with the server during launch.
        assertTrue(app.server.getLog().stream().anyMatch(line -> line.startsWith("GET /api/device/register?token=")));
        // Home puts the app in the background, so the push must land in the status bar rather than
        // in a dialog.
        app.host.step("home");
        app.host.step("push=id=101&message=Our spring teas are in&from=4711");
        List<Notification> shown = statusBar();
        assertEquals(1, shown.size());
        assertEquals("Our spring teas are in", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification's content intent carries the push id, 101, as notificationIdentifier.
        assertEquals("101", shadowOf(shown.get(0).contentIntent).getSavedIntent().getStringExtra("notificationIdentifier"));
        // The Marketing Cloud listener got it too.
        assertTrue(ShadowLog.getLogsForTag("MC~MCService").get(0).msg.contains("Our spring teas are in"));

        // Tapping the notification reopens the main activity with the dialog of entry 101.
        app.host.step("notification");
        assertTrue(app.host.current() instanceof YLMainActivity);
        assertNotNull(dialog());
        assertTrue(app.host.texts().contains("Spring menu"));
        // Opening the dialog takes the notification off the status bar.
        assertTrue(statusBar().isEmpty());
    }

    @Test
    public void silentPushRefetchesWithoutANotification() {
        // The log size before the push marks where new requests begin, so only requests made after
        // it count.
        int served = app.server.getLog().size();
        app.host.step("push=content-available=1");
        assertTrue(app.server.getLog().subList(served, app.server.getLog().size()).contains("GET /api/notification code=news"));
        assertTrue(statusBar().isEmpty());
        assertEquals(null, dialog());
    }

    @Test
    public void debugScreenListsAppsSwitchesAndShowsLogsAndPreferences() {
        app.host.launch("code=demo");
        app.host.step("click=tab_button#3");
        app.host.step("tap=Debug log");
        assertTrue(app.host.current() instanceof YLDebugLogsActivity);
        app.host.step("tap=EnterpriseList");
        // Apps are listed as code / name / , and tapping a row switches to that activation code.
        assertTrue(app.host.texts().contains("news / News / "));
        app.host.step("tap=news / News / ");
        assertTrue(app.host.current() instanceof YLMainActivity);
        assertEquals("news", li.yapp.sdk.config.YLActivationCodeManager.getInstance(app.host.current()).getActivationCode());

        // A fresh launch on demo brings the debug screen back for the remaining entries.
        app.host.launch("code=demo");
        app.host.step("click=tab_button#3");
        app.host.step("tap=Debug log");
        app.host.step("tap=DefaultManager");
        assertTrue(app.host.texts().contains("YLActivationCode"));
        app.host.step("back");
        app.host.step("tap=NotificationLog");
        assertTrue(app.host.texts().contains("BeaconService"));
        app.host.step("back");
        app.host.step("tap=SwitchServer");
        app.host.step("click=button");
        // Switching servers restarts the app at either its splash or its activation screen, and
        // either one is accepted.
        assertTrue(app.host.current() instanceof YLSplashActivity || app.host.current() instanceof YLActivationActivity);
        assertFalse(app.host.current() instanceof YLDebugLogsActivity);
    }
}
