package li.yapp.sdk;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cookpad.puree.Puree;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import contentserver.ContentServer;
import li.yapp.sdk.config.YLActivationCodeManager;
import li.yapp.sdk.fragment.YLFavoriteFragment;
import li.yapp.sdk.fragment.YLFreeLayoutDialogFragment;
import li.yapp.sdk.fragment.YLProductDetailFragment;
import li.yapp.sdk.model.puree.YLFavoriteLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * From the start: the router's routes and links (J5), its actions, favourites and their log (J30),
 * free layout pages and the callback dialog (J31), sharing an image and the permission it asks
 * for (J36).
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class RoutesAndActionsTest {
    private ContentServer server;
    private Start.Host host;

    @Before
    public void setUp() throws Exception {
        Fresh.singletons();
        server = ContentServer.startDefault();
        host = new Start.Host();
        host.launch("code=demo");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void routesOpenScreensAndActivities() {
        host.step("route=native:/tab/favorite");
        assertTrue(host.screen() instanceof YLFavoriteFragment);

        host.step("route=native:/tab/book?sku=tea-book");
        assertTrue(host.current() instanceof YLBookReaderActivity);
        host.step("back");

        host.step("route=native:/tab/video?id=1");
        assertEquals("vnd.youtube:tea-fields-1", lastExternal().getDataString());

        host.step("route=native:/tab/home?code=shop");
        assertTrue(host.current() instanceof YLMainActivity);
        assertEquals("shop", YLActivationCodeManager.getInstance(host.current()).getActivationCode());
    }

    @Test
    public void linksLeaveForTheBrowserMailDialerOrStore() {
        host.step("click=tab_button#2");
        host.step("tap=Website");
        assertEquals(Intent.ACTION_VIEW, lastExternal().getAction());
        assertEquals("http://example.org/", lastExternal().getDataString());
        host.step("tap=Mail us");
        assertEquals(Intent.ACTION_SENDTO, lastExternal().getAction());
        assertEquals("mailto:info@example.org", lastExternal().getDataString());
        host.step("tap=Call us");
        assertEquals(Intent.ACTION_DIAL, lastExternal().getAction());
        assertEquals("tel:0312345678", lastExternal().getDataString());

        // No app takes the intent: link, so the store page of its package is asked for.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.scanner"));
        ResolveInfo storeApp = new ResolveInfo();
        storeApp.activityInfo = new ActivityInfo();
        storeApp.activityInfo.packageName = "com.example.store";
        storeApp.activityInfo.name = "Store";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(store, storeApp);
        host.step("route=intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end");
        assertEquals("market://details?id=com.example.scanner", lastExternal().getDataString());
    }

    @Test
    public void useReloadsAndCopyFillsTheClipboard() {
        host.step("click=tab_button#2");
        int bioRequests = count("GET /api/tab/bio code=demo");
        host.step("tap=Use the offer");
        assertTrue(server.getLog().contains("GET /api/action/use?id=offer-1 code=demo"));
        assertEquals(host.current().getString(R.string.message_updated), ShadowToast.getTextOfLatestToast());
        assertTrue(count("GET /api/tab/bio code=demo") > bioRequests);

        host.step("tap=Copy the code");
        ClipboardManager clipboard = (ClipboardManager) host.current().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("WELCOME10", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void restartActionStartsTheSplashAgain() {
        host.step("click=tab_button#2");
        int tabbarRequests = count("GET /api/tabbar code=demo");
        host.step("route=native:/action/restart");
        assertTrue(host.current() instanceof YLMainActivity);
        assertTrue(count("GET /api/tabbar code=demo") > tabbarRequests);
    }

    @Test
    public void favoriteIsStoredListedAndRemoved() {
        host.step("click=tab_button#2");
        host.step("tap=Like the green tea");
        assertTrue(server.getLog().contains("POST /api/favorite code=demo"));

        host.step("click=tab_button#3");
        host.step("tap=Favourites");
        assertTrue(host.screen() instanceof YLFavoriteFragment);
        assertTrue(host.texts().contains("Green tea"));
        assertFalse(host.texts().contains("Orange cake"));

        // The pager of that favourite has the like button, which takes it away again.
        host.step("tap=Green tea");
        host.step("click=image_view");
        assertTrue(server.getLog().contains("DELETE /api/favorite code=demo"));
        host.step("back");
        assertFalse(host.texts().contains("Green tea"));
    }

    @Test
    public void favoriteLogsArePostedInBatches() throws InterruptedException {
        Puree.send(new YLFavoriteLog("Favourites", "item-tea"));
        Puree.send(new YLFavoriteLog("Favourites", "item-cake"));
        Puree.flush();
        // The output also flushes every second on its own, so the two may travel apart.
        String posted = "";
        for (int wait = 0; wait < 50 && !posted.contains("item-cake"); wait++) {
            Thread.sleep(100);
            posted = String.join("", server.getLogs());
        }
        assertEquals("[{\"page\":\"Favourites\",\"label\":\"item-tea\"},{\"page\":\"Favourites\",\"label\":\"item-cake\"}]",
                posted.replace("][", ","));
    }

    @Test
    public void freeLayoutPacksCellsIntoRowsAndCallbackOpensTheDialog() {
        host.step("click=tab_button#2");
        assertEquals(row("Use the offer"), row("Copy the code"));
        assertFalse(row("Welcome") == row("Use the offer"));

        host.step("tap=Details");
        YLMainActivity main = (YLMainActivity) host.current();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("bio-callback-dialog") instanceof YLFreeLayoutDialogFragment);
        assertTrue(host.texts().contains("Grown on our own hills, picked in May."));

        // A link in the dialog closes it and is followed, from the dialog, in a screen of its own.
        host.step("tap=See your favourites");
        assertNull(main.getSupportFragmentManager().findFragmentByTag("bio-callback-dialog"));
        assertTrue(host.current() instanceof YLFragmentBaseActivity);
        assertTrue(host.screen() instanceof YLFavoriteFragment);
    }

    @Test
    public void shareOffersOtherAppsWithTheImage() {
        host.step("route=native:/tab/product?id=1");
        assertTrue(host.screen() instanceof YLProductDetailFragment);
        host.step("click=toolbar_action_button");
        assertTrue(host.texts().containsAll(Arrays.asList("Other apps", "Save to the gallery")));

        host.step("tap=Other apps");
        Intent chooser = lastExternal();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void savingAnImageAsksForStorageAndExplainsARefusal() {
        host.step("route=native:/tab/product?id=1");
        host.step("click=toolbar_action_button");
        host.step("tap=Save to the gallery");
        assertEquals(101, shadowOf(host.current()).getLastRequestedPermission().requestCode);

        host.step("permission=deny");
        host.step("tap=Save to the gallery");
        assertTrue(host.texts().contains(host.current().getString(R.string.not_found_storage_permission)));
    }

    private Intent lastExternal() {
        return host.external.get(host.external.size() - 1);
    }

    private int count(String request) {
        int n = 0;
        for (String line : server.getLog()) {
            if (line.equals(request)) {
                n++;
            }
        }
        return n;
    }

    /** The row of the free layout that shows the text. */
    private View row(String text) {
        ArrayList<View> matches = new ArrayList<>();
        host.current().getWindow().getDecorView().findViewsWithText(matches, text, View.FIND_VIEWS_WITH_TEXT);
        View cell = matches.get(0);
        while (!(cell.getParent() instanceof RecyclerView)) {
            cell = (View) cell.getParent();
        }
        return cell;
    }
}
