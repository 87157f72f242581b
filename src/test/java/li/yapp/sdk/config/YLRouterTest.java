/*
 * Checks which screen, action or transition YLRouter derives from a URL, given the Robolectric
 * application as its context. Each test feeds URLs through the static lookups and asserts the
 * class or constant that comes back, or null where no screen applies. URLs are given in two forms,
 * a native: scheme and the same path under the test server's /api prefix.
 */
package li.yapp.sdk.config;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import li.yapp.sdk.fragment.YLBioFragment;
import li.yapp.sdk.fragment.YLCouponDetailFragment;
import li.yapp.sdk.fragment.YLCouponFragment;
import li.yapp.sdk.fragment.YLFavoriteFragment;
import li.yapp.sdk.fragment.YLFreeLayoutFragment;
import li.yapp.sdk.fragment.YLMusicFragment;
import li.yapp.sdk.fragment.YLPhotoAssetFragment;
import li.yapp.sdk.fragment.YLPhotoFragment;
import li.yapp.sdk.fragment.YLPrDetailFragment;
import li.yapp.sdk.fragment.YLProductDetailVerticalFragment;
import li.yapp.sdk.fragment.YLScrollStampcardFragment;
import li.yapp.sdk.fragment.YLShopDetailFragment;
import li.yapp.sdk.fragment.YLShopFragment;
import li.yapp.sdk.fragment.YLStampcardFragment;
import li.yapp.sdk.fragment.home.YLHomeFragment;
import li.yapp.sdk.fragment.webview.YLCustomDetailFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The router's rules: which screen a friendly URL names, and how action and transition URLs are
 * told apart.
 */
@RunWith(RobolectricTestRunner.class)
public class YLRouterTest {
    /**
     * Only URLs on this host count as the app's server; the same paths on another host give no
     * action or transition.
     */
    private static final String BASE = "http://localhost:8765";
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Returns the screen's fragment class, or null where the URL names none.
     */
    private Class<?> screen(String url) {
        return YLRouter.getFragmentClass(context, url);
    }

    @Test
    public void moduleNamesTheScreenAndAnIdOrContentItsDetail() {
        assertEquals(YLShopFragment.class, screen("native:/tab/shop"));
        // The same module with an id query gives its detail screen instead of its list.
        assertEquals(YLShopDetailFragment.class, screen("native:/tab/shop?id=5"));
        assertEquals(YLCouponFragment.class, screen(BASE + "/api/tab/coupon"));
        // A content path names the detail screen even without an id.
        assertEquals(YLCouponDetailFragment.class, screen(BASE + "/api/content/coupon"));
        assertEquals(YLFavoriteFragment.class, screen("native:/tab/favorite"));
        assertEquals(YLProductDetailVerticalFragment.class, screen("native:/tab/product_detail_vertical"));
        // Underscores and case do not count, except where a name is checked as written.
        assertEquals(YLStampcardFragment.class, screen("native:/tab/stamp_card"));
        // b_io is not the name checked as written, so it reaches the underscore- and case-free
        // lookup and gives the bio screen; plain bio is caught earlier and gives the free layout.
        assertEquals(YLBioFragment.class, screen("native:/tab/b_io"));
    }

    @Test
    public void namedModulesComeFirst() {
        // Music keeps its own screen despite the id, because named modules are matched before the
        // id rule.
        assertEquals(YLMusicFragment.class, screen("native:/tab/music?id=3"));
        assertEquals(YLCustomDetailFragment.class, screen("native:/tab/custom"));
        assertEquals(YLHomeFragment.class, screen("native:/tab/home?id=1"));
        // pr takes its detail from an entry parameter; without one no screen is chosen.
        assertEquals(YLPrDetailFragment.class, screen("native:/tab/pr?entry=2"));
        assertNull(screen("native:/tab/pr"));
        assertEquals(YLFreeLayoutFragment.class, screen("native:/tab/bio"));
        // A content path to bio gives the free layout as well.
        assertEquals(YLFreeLayoutFragment.class, screen("native:/content/bio?id=4"));
        // api_version 20180401 is past 20170900, so stamp cards come as the scrolling list.
        assertEquals(YLScrollStampcardFragment.class, screen("native:/tab/stampcard"));
    }

    @Test
    public void assetsAndPhotoAnchorsOpenTheAssetViewer() {
        // A path under /asset/ opens the asset viewer, here for an image.
        assertEquals(YLPhotoAssetFragment.class, screen(BASE + "/asset/photo.png"));
        // The anchor after photo opens the viewer; without it the photo list opens.
        assertEquals(YLPhotoAssetFragment.class, screen("native:/tab/photo#2"));
        assertEquals(YLPhotoFragment.class, screen("native:/tab/photo"));
    }

    @Test
    public void unknownOrShortPathsNameNoScreen() {
        // An unknown module, a path with no module and a non-native scheme all give null.
        assertNull(screen("native:/tab/nothing"));
        assertNull(screen("native:/tab"));
        assertNull(screen("mailto:info@example.org"));
    }

    @Test
    public void actionUrlsOfTheAppsServer() {
        assertEquals(YLRouter.ACTION_CLOSE, YLRouter.getAction(context, "native:/action/close"));
        // Registration needs an ok or fail step; alone it is not implemented.
        assertEquals(YLRouter.ACTION_REGISTRATION_OK, YLRouter.getAction(context, "native:/action/registration/ok"));
        assertEquals(YLRouter.ACTION_REGISTRATION_FAIL, YLRouter.getAction(context, BASE + "/api/action/registration/fail"));
        assertEquals(YLRouter.ACTION_NOT_IMPLEMENTED, YLRouter.getAction(context, "native:/action/registration"));
        assertEquals(YLRouter.ACTION_BROWSER, YLRouter.getAction(context, "native:/action/browser"));
        assertEquals(YLRouter.ACTION_CALLBACK, YLRouter.getAction(context, "native:/action/callback?id=1"));
        assertEquals(YLRouter.ACTION_USE, YLRouter.getAction(context, "native:/action/use"));
        assertEquals(YLRouter.ACTION_COPY, YLRouter.getAction(context, "native:/action/copy?text=a"));
        assertEquals(YLRouter.ACTION_FAVORITE, YLRouter.getAction(context, "native:/action/favorite?id=1"));
        assertEquals(YLRouter.ACTION_RESTART, YLRouter.getAction(context, "native:/action/restart"));
        // An unknown action name gives NOT_IMPLEMENTED, but a missing name or a non-action path
        // gives NONE.
        assertEquals(YLRouter.ACTION_NOT_IMPLEMENTED, YLRouter.getAction(context, "native:/action/dance"));
        assertEquals(YLRouter.ACTION_NONE, YLRouter.getAction(context, "native:/action"));
        assertEquals(YLRouter.ACTION_NONE, YLRouter.getAction(context, "native:/tab/photo"));
        assertEquals(YLRouter.ACTION_NONE, YLRouter.getAction(context, "http://example.org/api/action/close"));
    }

    @Test
    public void transitionUrlsOfTheAppsServer() {
        assertEquals(YLRouter.TRANSITION_FLIP_FROM_LEFT, YLRouter.getTransition(context, BASE + "/api/transition/flipfromleft"));
        assertEquals(YLRouter.TRANSITION_FLIP_FROM_LEFT, YLRouter.getTransition(context, "native:/transition/flipfromleft"));
        // Transitions follow the same rules: unknown names are not implemented, other paths or
        // hosts give NONE.
        assertEquals(YLRouter.TRANSITION_NOT_IMPLEMENTED, YLRouter.getTransition(context, BASE + "/api/transition/fade"));
        assertEquals(YLRouter.TRANSITION_NONE, YLRouter.getTransition(context, BASE + "/api/tab/photo"));
        assertEquals(YLRouter.TRANSITION_NONE, YLRouter.getTransition(context, "http://example.org/api/transition/flipfromleft"));
    }
}
