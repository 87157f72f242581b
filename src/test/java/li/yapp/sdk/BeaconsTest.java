/*
 * Drives a started app through its host's text steps with the main looper paused: launch with an
 * activation code, grant permission, send the app home, then feed beacon scans, geofence entries
 * or a boot broadcast. The result is read from the texts of the notifications the shadowed
 * NotificationManager holds. Two tests instead use YLBeacon directly, checking how it parses ids
 * and how each scan moves its fence transition.
 */
package li.yapp.sdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.List;

import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.config.YLActivationCodeManager;
import li.yapp.sdk.model.YLBeacon;
import li.yapp.sdk.model.gson.fragmented.YLNotifyNotificationJSON;
import li.yapp.sdk.service.YLBeaconService;
import li.yapp.sdk.util.YLGsonUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Beacons, geofences and the boot receiver, from the start. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class BeaconsTest {
    /**
     * The listed beacon's UUID; the matching tests pair it with major 1 and minor 2.
     */
    private static final String UUID = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";

    @Rule
    public final StartedApp app = new StartedApp();

    /**
     * Missing notification text becomes the string "null", so a notification without text shows up
     * as a failed comparison instead of a crash.
     */
    private static List<String> statusBar() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> texts = new ArrayList<>();
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            texts.add(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        return texts;
    }

    /**
     * Leaves the app granted but sent home, so the tests check notifications raised while it is
     * not in front.
     */
    private void startInTheBackground() {
        app.host.launch("code=beacons");
        app.host.step("permission=grant");
        app.host.step("home");
    }

    @Test
    public void aListedBeaconNearbyRaisesItsNotification() {
        startInTheBackground();
        // The guest stays by the counter: the last three scans (DETECT_QUEUE_SIZE) all hear it.
        for (int scan = 0; scan < YLBeacon.DETECT_QUEUE_SIZE; scan++) {
            // Checked before each scan, so a notification that appears before the last scan in the
            // loop fails the test.
            assertTrue(statusBar().isEmpty());
            app.host.step("beacon=" + UUID + ",1,2");
        }
        assertEquals(List.of("Today's tea is on the counter"), statusBar());
    }

    @Test
    public void onlyAnAppWithBeaconsRunsTheBeaconServiceAndItsDebugScreenSaysSo() {
        app.host.launch("code=news");
        // An app launched with the news code must not start the beacon service.
        assertFalse(YLApplication.isMyServiceRunning(RuntimeEnvironment.getApplication(), YLBeaconService.class));
        app.host.launch("code=beacons");
        app.host.step("permission=grant");
        app.host.step("click=tab_button#1");
        app.host.step("tap=Debug log");
        app.host.step("tap=NotificationLog");
        // The debug screen lists the service and its state.
        assertEquals(List.of("BeaconService", "Up"), app.host.texts());
    }

    @Test
    public void aBeaconWithAnotherUuidOrMinorIsNotTheListedOne() {
        startInTheBackground();
        // Same UUID with minor 3, then another UUID with the listed major and minor: neither
        // matches.
        app.host.step("beacon=" + UUID + ",1,3");
        app.host.step("beacon=B9407F30-F5F8-466E-AFF9-25556B57FE6D,1,2");
        assertTrue(statusBar().isEmpty());
    }

    @Test
    public void enteringAListedFenceRaisesItsNotification() {
        startInTheBackground();
        app.host.step("geofence=urn:yappli:1-beacons:202");
        assertEquals(List.of("Drop in for a cup"), statusBar());
    }

    @Test
    public void theBootBroadcastStartsTheBeaconService() {
        // The app ran before: its code is kept; the device starts and the app is not opened.
        YLActivationCodeManager.getInstance(RuntimeEnvironment.getApplication()).setActivationCode("beacons");
        // No launch happens here; the broadcast alone, with the kept activation code, must start
        // scanning.
        app.host.step("broadcast=android.intent.action.BOOT_COMPLETED");
        for (int scan = 0; scan < YLBeacon.DETECT_QUEUE_SIZE; scan++) {
            app.host.step("beacon=" + UUID + ",1,2");
        }
        assertEquals(List.of("Today's tea is on the counter"), statusBar());
    }

    @Test
    public void aBeaconListedWithoutMinorOrMajorMatchesAnyValueForIt() {
        YLBeacon byMajor = new YLBeacon(RuntimeEnvironment.getApplication());
        // An id ending after the major leaves minor unset; one ending with an empty field after
        // the UUID leaves major unset.
        byMajor.parseId("urn:yappli:1-beacons:201:" + UUID + ":1");
        assertEquals(1, byMajor.major);
        assertFalse(byMajor.hasMinor);
        YLBeacon byUuid = new YLBeacon(RuntimeEnvironment.getApplication());
        byUuid.parseId("urn:yappli:1-beacons:202:" + UUID + ":");
        assertFalse(byUuid.hasMajor);
    }

    @Test
    public void aBeaconEntersOnceAndLeavesAfterThreeEmptyScansThenWaitsItsInterval() {
        YLBeacon beacon = new YLBeacon(RuntimeEnvironment.getApplication());
        // The id gives major 1 and minor 2, and its last field gives eventEnter 1.
        beacon.setEntry(YLGsonUtil.gson().fromJson("{\"id\":\"urn:yappli:1-beacons:201:" + UUID + ":1:2::1\",\"category\":[]}",
                YLNotifyNotificationJSON.Entry.class));
        assertEquals(1, beacon.major);
        assertEquals(2, beacon.minor);
        assertEquals(1, beacon.eventEnter);
        // Traced: scans one and two hear the beacon but stay OUT, the third gives ENTER; two empty
        // scans give DWELL and the third gives LEAVE. resetTransition before each scan clears the
        // previous result.
        int[] seen = {1, 1, 1, 0, 0, 0};
        int[] transitions = {YLBeacon.BEACONFENCE_TRANSITION_OUT, YLBeacon.BEACONFENCE_TRANSITION_OUT,
                YLBeacon.BEACONFENCE_TRANSITION_ENTER, YLBeacon.BEACONFENCE_TRANSITION_DWELL,
                YLBeacon.BEACONFENCE_TRANSITION_DWELL, YLBeacon.BEACONFENCE_TRANSITION_LEAVE};
        for (int i = 0; i < seen.length; i++) {
            beacon.resetTransition();
            beacon.detect(seen[i] == 1);
            assertEquals(transitions[i], beacon.getFenceTransition());
        }

        // After the leave the beacon may notify; the assertion below shows that notifying turns
        // canNotify false at once.
        assertTrue(beacon.canNotify());
        beacon.notifyIfMatchEvent();
        // Ten minutes (beacon_next_notify_interval) pass before it may notify again.
        assertFalse(beacon.canNotify());
    }
}
