/*
 * Exercises the router and actions of the demo app, which is launched before each test. Each test
 * feeds routes or taps, then checks the activity or fragment in front, the stub server's request
 * log, toasts, the clipboard and the intents the host records as leaving the app. Some checks read
 * Android state directly: the package manager's shadow makes a store app resolvable, and
 * LocalBroadcastManager's receiver map is read by reflection. The helpers count exact request log
 * lines and find the free layout row that holds a given text.
 */
package li.yapp.sdk;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;


import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import li.yapp.sdk.config.YLActivationCodeManager;
import li.yapp.sdk.fragment.YLBioFragment;
import li.yapp.sdk.fragment.YLFavoriteFragment;
import li.yapp.sdk.fragment.YLFreeLayoutDialogFragment;
import li.yapp.sdk.fragment.YLProductDetailFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * From the start: the router's routes and links, its actions, favourites and their log,
 * free layout pages and the callback dialog, sharing an image and the permission it asks
 * for.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class RoutesAndActionsTest {
    @Rule
    public final StartedApp app = new StartedApp();

    @Before
    public void setUp() {
        app.host.launch("code=demo");
    }

    @Test
    public void routesOpenScreensAndActivities() {
        // An album that the server does not have is not answered with another feed.
        app.host.step("route=native:/tab/photo?id=9");
        // The route must end with the no_data_found toast and no other screen.
        assertEquals(app.host.current().getString(R.string.no_data_found), ShadowToast.getTextOfLatestToast());

        app.host.step("route=native:/tab/favorite");
        assertTrue(app.host.screen() instanceof YLFavoriteFragment);

        // A sku query opens the reader activity directly, and back returns for the next route.
        app.host.step("route=native:/tab/book?sku=tea-book");
        assertTrue(app.host.current() instanceof YLBookReaderActivity);
        app.host.step("back");

        app.host.step("route=native:/tab/video?id=1");
        assertEquals("vnd.youtube:tea-fields-1", lastExternal().getDataString());

        // A home route with a code switches the activation code and restarts on the main screen.
        app.host.step("route=native:/tab/home?code=shop");
        assertTrue(app.host.current() instanceof YLMainActivity);
        assertEquals("shop", YLActivationCodeManager.getInstance(app.host.current()).getActivationCode());
    }

    @Test
    public void linksLeaveForTheBrowserMailDialerOrStore() {
        app.host.step("click=tab_button#2");
        app.host.step("tap=Website");
        assertEquals(Intent.ACTION_VIEW, lastExternal().getAction());
        assertEquals("http://example.org/", lastExternal().getDataString());
        app.host.step("tap=Mail us");
        assertEquals(Intent.ACTION_SENDTO, lastExternal().getAction());
        assertEquals("mailto:info@example.org", lastExternal().getDataString());
        app.host.step("tap=Call us");
        assertEquals(Intent.ACTION_DIAL, lastExternal().getAction());
        assertEquals("tel:0312345678", lastExternal().getDataString());

        // No app takes the intent: link, so the store page of its package is asked for.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With activity checks on, starting an intent that nothing resolves throws; only the
        // market URL is made resolvable, through a made-up store activity.
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.scanner"));
        ResolveInfo storeApp = new ResolveInfo();
        storeApp.activityInfo = new ActivityInfo();
        storeApp.activityInfo.packageName = "com.example.store";
        storeApp.activityInfo.name = "Store";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(store, storeApp);
        // The intent: URI names a scanner package that nothing resolves, so the last intent must
        // be the store page for that package.
        app.host.step("route=intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end");
        assertEquals("market://details?id=com.example.scanner", lastExternal().getDataString());
    }

    @Test
    public void useReloadsAndCopyFillsTheClipboard() {
        app.host.step("click=tab_button#2");
        // Counting bio requests before the tap shows that using the offer reloads the page
        // afterwards.
        int bioRequests = count("GET /api/tab/bio code=demo");
        app.host.step("tap=Use the offer");
        assertTrue(app.server.getLog().contains("GET /api/action/use?id=offer-1 code=demo"));
        assertEquals(app.host.current().getString(R.string.message_updated), ShadowToast.getTextOfLatestToast());
        assertTrue(count("GET /api/tab/bio code=demo") > bioRequests);

        app.host.step("tap=Copy the code");
        ClipboardManager clipboard = (ClipboardManager) app.host.current().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("WELCOME10", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void restartActionStartsTheSplashAgain() {
        app.host.step("click=tab_button#2");
        // Counting tabbar requests before the route shows that the restart fetched the tab bar
        // again.
        int tabbarRequests = count("GET /api/tabbar code=demo");
        app.host.step("route=native:/action/restart");
        assertTrue(app.host.current() instanceof YLMainActivity);
        assertTrue(count("GET /api/tabbar code=demo") > tabbarRequests);
    }

    @Test
    public void favoriteIsStoredListedAndRemoved() {
        app.host.step("click=tab_button#2");
        app.host.step("tap=Like the green tea");
        assertTrue(app.server.getLog().contains("POST /api/favorite code=demo"));

        app.host.step("click=tab_button#3");
        app.host.step("tap=Favourites");
        assertTrue(app.host.screen() instanceof YLFavoriteFragment);
        assertTrue(app.host.texts().contains("Green tea"));
        // Only the liked entry may be listed.
        assertFalse(app.host.texts().contains("Orange cake"));

        // The pager of that favourite has the like button, which takes it away again.
        app.host.step("tap=Green tea");
        // image_view in the favourite's pager is the like button.
        app.host.step("click=image_view");
        assertTrue(app.server.getLog().contains("DELETE /api/favorite code=demo"));
        app.host.step("back");
        // Back on the list, the removed entry is gone.
        assertFalse(app.host.texts().contains("Green tea"));
    }

    @Test
    public void likingAnEntryPostsAFavoriteLog() throws InterruptedException {
        app.host.step("click=tab_button#2");
        app.host.step("tap=Like the green tea");
        // The output flushes its buffer every second.
        String posted = "";
        // Polls every 100 ms for up to 50 rounds, about five seconds, until the posted logs
        // mention item-tea, using real sleeps rather than looper idling; if the label never shows
        // up, the assertion below reports the whole text.
        for (int wait = 0; wait < 50 && !posted.contains("item-tea"); wait++) {
            Thread.sleep(100);
            posted = String.join("", app.server.getLogs());
        }
        // The joined server logs must be exactly one JSON array with one entry: the page name and
        // the liked label.
        assertEquals("[{\"page\":\"Free layout\",\"label\":\"item-tea\"}]", posted);
    }

    @Test
    public void freeLayoutPacksCellsIntoRowsAndCallbackOpensTheDialog() {
        app.host.step("click=tab_button#2");
        // Use the offer and Copy the code share a row, while Welcome sits in another; row()
        // returns the very view under the RecyclerView, so the comparison is by identity.
        assertEquals(row("Use the offer"), row("Copy the code"));
        assertFalse(row("Welcome") == row("Use the offer"));

        app.host.step("tap=Details");
        YLMainActivity main = (YLMainActivity) app.host.current();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("bio-callback-dialog") instanceof YLFreeLayoutDialogFragment);
        assertTrue(app.host.texts().contains("Grown on our own hills, picked in May."));

        // A link in the dialog closes it and is followed, from the dialog, in a screen of its own.
        app.host.step("tap=See your favourites");
        assertNull(main.getSupportFragmentManager().findFragmentByTag("bio-callback-dialog"));
        assertTrue(app.host.current() instanceof YLFragmentBaseActivity);
        assertTrue(app.host.screen() instanceof YLFavoriteFragment);
        // The free layout paused: its cells' players were released, and nothing listens for it any more.
        assertFalse(lifecycleReceivers().containsKey(YLBioFragment.MyReceiver.BROADCAST_FILTER_NAME_FRAGMENT_LIFECYCLE));
    }

    /**
     * Reads the private mActions map of the app's LocalBroadcastManager by reflection; its keys
     * are the actions that some receiver is registered for.
     */
    private static Map<String, ?> lifecycleReceivers() {
        return ReflectionHelpers.getField(LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()), "mActions");
    }

    @Test
    public void shareOffersOtherAppsWithTheImage() {
        app.host.step("route=native:/tab/product?id=1");
        assertTrue(app.host.screen() instanceof YLProductDetailFragment);
        // The action button opens the share choices.
        app.host.step("click=toolbar_action_button");
        assertTrue(app.host.texts().containsAll(Arrays.asList("Other apps", "Save to the gallery")));

        app.host.step("tap=Other apps");
        Intent chooser = lastExternal();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void savingAnImageAsksForStorageAndExplainsARefusal() {
        app.host.step("route=native:/tab/product?id=1");
        app.host.step("click=toolbar_action_button");
        app.host.step("tap=Save to the gallery");
        // The test expects the storage permission request under request code 101.
        assertEquals(101, shadowOf(app.host.current()).getLastRequestedPermission().requestCode);

        app.host.step("permission=deny");
        // After a refusal, a second tap shows the refusal text instead of saving.
        app.host.step("tap=Save to the gallery");
        assertTrue(app.host.texts().contains(app.host.current().getString(R.string.not_found_storage_permission)));
    }

    @Test
    public void savingAnImageWithStoragePutsItInTheMediaStore() {
        app.host.step("route=native:/tab/product?id=1");
        app.host.step("click=toolbar_action_button");
        app.host.step("tap=Save to the gallery");
        app.host.step("permission=grant");
        app.host.step("tap=Save to the gallery");
        // The saved message names the media store URI with id 1, and exactly one image is stored.
        assertTrue(app.host.texts().contains(app.host.current().getString(R.string.image_saved, "content://media/external/images/media/1")));
        assertEquals(1, app.host.mediaStore.images.size());
    }

    private Intent lastExternal() {
        return app.host.external.get(app.host.external.size() - 1);
    }

    /**
     * Counts log lines equal to the request, by exact match only, so the same path with other
     * parameters is not counted.
     */
    private int count(String request) {
        int n = 0;
        for (String line : app.server.getLog()) {
            if (line.equals(request)) {
                n++;
            }
        }
        return n;
    }

    /** The row of the free layout that shows the text. */
    private View row(String text) {
        // Finds the first view showing the text and climbs up to the direct child of the
        // RecyclerView, which is the row; get(0) throws if no view shows the text, and the cast
        // fails if no ancestor lies in a RecyclerView.
        ArrayList<View> matches = new ArrayList<>();
        app.host.current().getWindow().getDecorView().findViewsWithText(matches, text, View.FIND_VIEWS_WITH_TEXT);
        View cell = matches.get(0);
        while (!(cell.getParent() instanceof RecyclerView)) {
            cell = (View) cell.getParent();
        }
        return cell;
    }
}
