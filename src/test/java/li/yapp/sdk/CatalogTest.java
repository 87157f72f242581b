/*
 * Walks the catalogue app through its tabs and rows and checks what each tap opens. The result can
 * be the fragment in front, texts on screen, the page given to a web view, or an intent sent out
 * of the app. Steps such as tap=Legal or click=tab_button#3 drive the host. The helpers at the end
 * read results back from the current activity and from the host's list of external intents.
 */
package li.yapp.sdk;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import li.yapp.sdk.fragment.YLContactDetailFragment;
import li.yapp.sdk.fragment.YLLegalDetailFragment;
import li.yapp.sdk.fragment.YLLegalFragment;
import li.yapp.sdk.fragment.YLPrDetailFragment;
import li.yapp.sdk.fragment.YLProductDetailFragment;
import li.yapp.sdk.fragment.YLScrollMenuFragment;
import li.yapp.sdk.view.YLLoopHScrollView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The catalogue screens from the start: legal texts, PR, products, the scroll
 * menu and a contact page.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class CatalogTest {
    @Rule
    public final StartedApp app = new StartedApp();

    @Before
    public void setUp() {
        // Runs before every test, so each test starts from a fresh launch of the catalog code.
        app.host.launch("code=catalog");
    }

    @Test
    public void legalRowsOpenTheirTextAndTheLastOneTheLicence() {
        app.host.step("click=tab_button#3");
        app.host.step("tap=Legal");
        assertTrue(app.host.screen() instanceof YLLegalFragment);
        assertTrue(app.host.texts().contains("(c) 2018 Tea Catalog"));

        app.host.step("tap=Terms of sale");
        assertTrue(app.host.screen() instanceof YLLegalDetailFragment);
        assertTrue(page().contains("Tea is sold by weight."));

        app.host.step("back");
        app.host.step("tap=License");
        // The last legal row leaves the fragment stack for a separate web activity instead of a
        // detail fragment.
        assertTrue(app.host.current() instanceof YLWebActivity);
    }

    @Test
    public void prPostsCutLongTextsAndRouteTheirLinks() {
        app.host.step("click=tab_button#2");
        assertTrue(app.host.screen() instanceof YLPrDetailFragment);
        // The expected text is the long post cut off and ended with an ellipsis, so an exact
        // contains() match pins where the cut falls.
        String longText = "The first leaves of the year are in. The first leaves of the year are in. "
                + "The first leaves of the year are in. The first leaves of the year ...";
        assertTrue(app.host.texts().contains(longText));
        assertTrue(app.host.texts().contains("Our shop in the old town opens in May."));

        // A web page goes to the browser, an app link is routed.
        app.host.step("tap=Shop opens");
        assertEquals(Intent.ACTION_VIEW, lastExternal().getAction());
        assertEquals("http://example.org/shop", lastExternal().getDataString());
        app.host.step("tap=New harvest");
        assertTrue(app.host.screen() instanceof YLProductDetailFragment);
        assertTrue(app.host.texts().contains("Green tea"));
    }

    @Test
    public void prWithoutIconShowsFreeLayoutRows() {
        app.host.step("click=tab_button#3");
        app.host.step("tap=Our story");
        assertTrue(app.host.screen() instanceof YLPrDetailFragment);
        assertTrue(app.host.texts().contains("Four generations of tea growers."));
    }

    @Test
    public void productOpensItsDetailAndPagesRoundThroughTheList() {
        app.host.step("click=photo_1#0");
        assertTrue(app.host.screen() instanceof YLProductDetailFragment);
        assertEquals("Black tea", infoTitle());

        // Starting at Black tea, each left swipe moves one product on: Blue tea, then Green tea at
        // the wrap; a right swipe steps back to Blue tea.
        app.host.step("swipe=view_pager=left");
        assertEquals("Blue tea", infoTitle());
        // After the last product comes the first.
        app.host.step("swipe=view_pager=left");
        assertEquals("Green tea", infoTitle());
        app.host.step("swipe=view_pager=right");
        assertEquals("Blue tea", infoTitle());

        app.host.step("click=toolbar_cart_button");
        // With Blue tea in front, the cart button must send out that product's shop URL,
        // product-3.
        assertEquals("http://example.org/shop/product-3", lastExternal().getDataString());
    }

    @Test
    public void scrollMenuScrollsItsTabsAndOpensAnEntry() {
        app.host.step("click=tab_button#1");
        assertTrue(app.host.screen() instanceof YLScrollMenuFragment);
        YLLoopHScrollView strip = findStrip();
        // Taken before the tap so the test can tell that tapping a tab scrolled the strip.
        int before = strip.getScrollX();

        app.host.step("tap=Story");
        assertNotEquals(before, strip.getScrollX());
        assertTrue(app.host.texts().contains("Four generations of tea growers."));
        app.host.step("tap=Contact");
        assertTrue(page().contains("03-1234-5678"));
    }

    @Test
    public void contactLinksCallAndMail() {
        app.host.step("click=tab_button#3");
        app.host.step("tap=Contact");
        assertTrue(app.host.screen() instanceof YLContactDetailFragment);
        // link= steps follow links inside the contact page; tel: must open the dialer rather than
        // place a call, and mailto: a compose intent.
        app.host.step("link=tel:0312345678");
        assertEquals(Intent.ACTION_DIAL, lastExternal().getAction());
        app.host.step("link=mailto:info@example.org");
        assertEquals(Intent.ACTION_SENDTO, lastExternal().getAction());
    }

    /**
     * Reads the product title in front from the info_title view; a missing view ends in a
     * NullPointerException on getText.
     */
    private String infoTitle() {
        return ((TextView) app.host.current().findViewById(R.id.info_title)).getText().toString();
    }

    /** The page the web view in front was given. */
    private String page() {
        // Walks the visible texts in order and returns the first one marked as web view content,
        // prefix included, so contains() checks on the body still work; an empty string means no
        // web view text was found.
        for (String text : app.host.texts()) {
            if (text.startsWith("web: ")) {
                return text;
            }
        }
        return "";
    }

    /**
     * Finds the first view showing the Teas label and climbs its parents up to the looping scroll
     * view holding it; get(0) throws if no view shows the label, and the cast fails if no ancestor
     * is such a strip.
     */
    private YLLoopHScrollView findStrip() {
        java.util.ArrayList<android.view.View> views = new java.util.ArrayList<>();
        app.host.current().getWindow().getDecorView().findViewsWithText(views, "Teas", android.view.View.FIND_VIEWS_WITH_TEXT);
        android.view.View view = views.get(0);
        while (!(view instanceof YLLoopHScrollView)) {
            view = (android.view.View) view.getParent();
        }
        return (YLLoopHScrollView) view;
    }

    /**
     * The last intent the host recorded as leaving the app; throws when none was recorded.
     */
    private Intent lastExternal() {
        return app.host.external.get(app.host.external.size() - 1);
    }
}
