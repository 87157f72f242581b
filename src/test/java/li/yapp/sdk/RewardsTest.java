/*
 * Checks coupons and a stamp card in the rewards app. Before each test the app is launched and
 * storage permission is granted. Coupon use is checked on screen and through a new YLCouponManager
 * that reads the stored state. Stamps are checked through the image views of the card's grid.
 */
package li.yapp.sdk;

import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import li.yapp.sdk.fragment.YLCouponDetailFragment;
import li.yapp.sdk.model.YLCouponManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Coupons and stamp cards from the start.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class RewardsTest {
    @Rule
    public final StartedApp app = new StartedApp();

    @Before
    public void setUp() {
        app.host.launch("code=rewards");
        // The coupons' state is a file in external storage.
        app.host.step("permission=grant");
    }

    @Test
    public void couponListShowsTheValidCouponsAndOpensTheTappedOne() {
        assertTrue(app.host.texts().contains("10% off green tea"));
        assertTrue(app.host.texts().contains("Free cake"));
        // Ended, and not available to new users.
        assertFalse(app.host.texts().contains("Winter sale"));
        assertFalse(app.host.texts().contains("Members' gift"));

        app.host.step("tap=Free cake");
        assertTrue(app.host.screen() instanceof YLCouponDetailFragment);
        assertTrue(app.host.texts().contains("Free cake"));
        assertTrue(app.host.texts().contains("7 days left"));
    }

    @Test
    public void swipingUsesTheCouponForGood() {
        app.host.step("tap=10% off green tea");
        // The use panel is shown and given 2500 ms before the left swipe on swipeBox that uses the
        // coupon.
        app.host.step("show=useLayout");
        app.host.step("wait=2500");
        app.host.step("swipe=swipeBox=left");
        assertEquals(View.VISIBLE, app.host.current().findViewById(R.id.usedLayout).getVisibility());
        // A new manager reads the coupon back, so the used state must have been stored, not only
        // drawn.
        assertTrue(new YLCouponManager(app.host.current()).getCoupon("coupon:1").isUsed());

        app.host.step("back");
        // Reopening shows the used panel at once and hides the use panel.
        app.host.step("tap=10% off green tea");
        assertEquals(View.VISIBLE, app.host.current().findViewById(R.id.usedLayout).getVisibility());
        assertEquals(View.GONE, app.host.current().findViewById(R.id.useLayout).getVisibility());
        // The information rows stand once, however often the detail loads.
        assertEquals(2, ((android.view.ViewGroup) app.host.current().findViewById(R.id.informations)).getChildCount());
    }

    @Test
    public void aScannedStampIsAddedByTheServerAndShown() {
        app.host.step("click=tab_button#1");
        // Before any scan, the first slot has no stamp image.
        assertNull(stamp(0).getDrawable());

        app.host.step("tap=Scan a stamp");
        assertTrue(app.host.current() instanceof YLBarcodeReaderActivity);
        app.host.step("permission=grant");
        // The scanned code is a stamp URL on the local server, and the app asks for confirmation
        // before fetching it.
        app.host.step("scan=http://localhost:8765/api/stamp?card=tea");
        assertTrue(app.host.texts().contains("Get a stamp?"));
        app.host.step("tap=OK");
        // After the 2000 ms wait the request has gone out, the toast confirms it, and only the
        // first slot is filled.
        app.host.step("wait=2000");
        assertTrue(app.server.getLog().contains("GET /api/stamp?card=tea code=rewards"));
        assertEquals(app.host.current().getString(R.string.message_stampcard_added_stamp), ShadowToast.getTextOfLatestToast());
        assertNotNull(stamp(0).getDrawable());
        assertNull(stamp(1).getDrawable());
        // The first slot's link brings its gift in a dialog.
        assertTrue(app.host.texts().contains("A welcome cup of tea"));
    }

    /**
     * Image of the given slot in the card's grid; slots count the grid's child views from 0, so a
     * slot without a child view throws.
     */
    private ImageView stamp(int slot) {
        GridView grid = app.host.current().findViewById(R.id.gridView);
        return grid.getChildAt(slot).findViewById(R.id.stampImage);
    }
}
