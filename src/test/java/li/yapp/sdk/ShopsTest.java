/*
 * Tests the shop tab and the barcode reader. Before each test, setUp fixes the device location,
 * launches the shop code and grants the permission request. The markers helper reads the map's
 * "markers" field by reflection to count and place pins. The tests compare list rows, markers,
 * camera targets, intents sent outside the app, the server log, and the reader's result intent
 * against the shop feed. They share no state except what setUp produces.
 */
package li.yapp.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import li.yapp.sdk.fragment.YLFullScreenMapFragment;
import li.yapp.sdk.fragment.YLShopDetailFragment;
import li.yapp.sdk.fragment.YLShopFragment;
import li.yapp.sdk.model.gson.fragmented.YLShopJSON;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shops and the barcode reader from the start, on a device at Tokyo Station.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ShopsTest {
    @Rule
    public final StartedApp app = new StartedApp();

    @Before
    public void setUp() {
        // The location is set before the launch, so it is already in place when the shop tab first
        // loads and measures distances.
        Start.Host.locate("35.6812,139.7671");
        app.host.launch("code=shop");
        app.host.step("permission=grant");
    }

    /**
     * Returns the positions in the order of the map's markers list; a map with no markers gives an
     * empty list.
     */
    private static List<LatLng> markers(GoogleMap map) {
        List<LatLng> positions = new ArrayList<>();
        // The explicit type witness is needed because getField infers its return type from the
        // call site.
        for (Marker marker : ReflectionHelpers.<List<Marker>>getField(map, "markers")) {
            positions.add(marker.getPosition());
        }
        return positions;
    }

    @Test
    public void shopTabListsTheNearestShopsThenSectionsAndSearchFiltersListAndMap() {
        YLShopFragment shops = (YLShopFragment) app.host.screen();
        List<String> rows = new ArrayList<>();
        // The list carries a header, so the adapter is unwrapped; index 0 here is then the first
        // shop row, not the header.
        ListAdapter adapter = ((HeaderViewListAdapter) ((ListView) app.host.current().findViewById(R.id.list)).getAdapter()).getWrappedAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            YLShopJSON.Entry entry = (YLShopJSON.Entry) adapter.getItem(i);
            // Null items are the section breaks and are recorded as "-", which gives the 11 rows
            // expected below.
            rows.add(entry == null ? "-" : entry.title);
        }
        // The three nearest by distance, then the sections: prefs_sort's first, then the feed's
        // order, the shops without a category last.
        assertEquals(java.util.Arrays.asList("Marunouchi Stand", "Ginza Tea House", "Asakusa Tea Garden",
                "-", "Shibuya Flagship", "Yokohama Harbour Shop", "-", "Ginza Tea House", "Marunouchi Stand",
                "-", "Asakusa Tea Garden"), rows);
        assertTrue(app.host.texts().contains("310.0 m"));
        GoogleMap map = ReflectionHelpers.getField(shops, "googleMap");
        // The 11 rows name only 5 distinct shops (Marunouchi, Ginza, Asakusa, Shibuya, Yokohama),
        // and there is one marker per shop.
        assertEquals(5, markers(map).size());
        // The camera is centred on the device's latitude, not on a shop.
        assertEquals(35.6812, map.getCameraPosition().target.latitude, 1e-6);

        // The search is literal: a dot is no wildcard.
        app.host.step("text=search_bar=.");
        assertEquals(0, markers(map).size());
        app.host.step("text=search_bar=Tea");
        // "Tea" matches Ginza Tea House and Asakusa Tea Garden, giving 2 markers; Marunouchi Stand
        // drops out of the list.
        assertEquals(2, markers(map).size());
        assertTrue(app.host.texts().contains("Asakusa Tea Garden"));
        assertTrue(!app.host.texts().contains("Marunouchi Stand"));

        // A tap on the search header is no shop.
        app.host.step("click=list#0");
        assertTrue(app.host.screen() instanceof YLShopFragment);
        app.host.step("touch=map");
        assertTrue(app.host.current() instanceof YLFullScreenMapActivity);
        // Opened from the list, the full-screen map is told to centre on the current location.
        assertEquals(YLFullScreenMapFragment.UseCurrentLocationAsCenterLocation,
                app.host.current().getIntent().getIntExtra("currentLocationOption", 0));
    }

    @Test
    public void shopDetailMarksTheShopKeepsTheFavouriteAndOpensRouteAndFullScreenMap() {
        app.host.step("tap=Ginza Tea House");
        YLShopDetailFragment detail = (YLShopDetailFragment) app.host.screen();
        assertTrue(app.host.texts().contains("Tea and sweets on Chuo-dori"));
        GoogleMap map = ReflectionHelpers.getField(detail, "googleMap");
        assertEquals(1, markers(map).size());
        // The detail map holds only this shop's pin, at 35.6717.
        assertEquals(35.6717, markers(map).get(0).latitude, 1e-6);

        app.host.step("click=right_bar_favorite");
        assertTrue(app.server.getLog().contains("POST /api/favorite code=shop"));

        app.host.step("click=route_button");
        // The route intent is the last one sent outside the app.
        Intent route = app.host.external.get(app.host.external.size() - 1);
        // daddr is the shop's latitude and longitude, comma-joined, with driving directions.
        assertEquals("http://maps.google.com/maps?dirflg=d&daddr=35.6717,139.765", route.getDataString());
        assertEquals("com.google.android.maps.MapsActivity", route.getComponent().getClassName());

        app.host.step("touch=map");
        Activity full = app.host.current();
        assertTrue(full instanceof YLFullScreenMapActivity);
        YLFullScreenMapFragment fragment = (YLFullScreenMapFragment) app.host.screen();
        GoogleMap fullMap = ReflectionHelpers.getField(fragment, "googleMap");
        assertEquals(1, markers(fullMap).size());
        // Opened from the detail, the full-screen map centres on the shop rather than on the
        // device.
        assertEquals(35.6717, fullMap.getCameraPosition().target.latitude, 1e-6);

        // Without the location permission the full-screen map says so and still marks the shop.
        app.host.step("back");
        // The permission is revoked only after returning, so the next full-screen map opens
        // without it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app.host.step("touch=map");
        GoogleMap deniedMap = ReflectionHelpers.getField(app.host.screen(), "googleMap");
        assertEquals(1, markers(deniedMap).size());
        assertEquals(app.host.current().getString(R.string.location_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void codeReaderRouteHandsBackTheCompletionWithTheScannedCode() {
        app.host.step("tap=Ginza Tea House");
        Fragment detail = app.host.screen();
        app.host.step("tap=Scan the code at the counter");
        Activity reader = app.host.current();
        assertTrue(reader instanceof YLBarcodeReaderActivity);
        app.host.step("permission=grant");
        // The scanned value contains a space, which tests how it is carried raw and how it is
        // encoded.
        app.host.step("scan=T 42");
        assertTrue(reader.isFinishing());
        Intent result = org.robolectric.Shadows.shadowOf(reader).getResultIntent();
        assertEquals("T 42", result.getStringExtra(YLBarcodeReaderActivity.INTENT_RESULT_BARCODE));
        // The code stands raw where the completion URL marks it.
        assertEquals("http://localhost:8765/api/tab/shop?id=ginza&barcode=T 42",
                result.getStringExtra(YLBarcodeReaderActivity.EX_BARCODE_COMPLETION));
        // The screen that opened the reader opens the completion; a reader left with back opens nothing.
        assertTrue(app.server.getLog().contains("GET /api/tab/shop?id=ginza&barcode=T%2042 code=shop"));
        Fragment completed = app.host.screen();
        // The completion opens a new detail fragment instance, not the one that launched the
        // reader.
        assertTrue(completed instanceof YLShopDetailFragment && completed != detail);
        app.host.step("tap=Scan the code at the counter");
        app.host.step("back");
        // Leaving the reader with back keeps the same fragment instance on screen.
        assertSame(completed, app.host.screen());
    }
}
