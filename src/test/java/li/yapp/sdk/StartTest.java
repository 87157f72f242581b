/*
 * Starts the app from its launcher and checks the main screen. One test checks the tabs and tab
 * switching for the demo code. The other checks which activation code wins: a code extra, then a
 * URL query, then a stored code, with login when there is none. Results are read from views, the
 * fragment tree and the server's request log.
 */
package li.yapp.sdk;

import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import li.yapp.sdk.fragment.YLPhotoFragment;
import li.yapp.sdk.fragment.YLRootFragment;
import li.yapp.sdk.fragment.home.YLHomeFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The app starts from its launcher against the content server and shows the main screen.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartTest {
    @Rule
    public final StartedApp app = new StartedApp();

    @Test
    public void codeOpensMainScreenWithTabsAndTabsSwitch() {
        app.host.launch("code=demo");

        YLMainActivity main = (YLMainActivity) app.host.current();
        assertTrue(app.server.getLog().contains("GET /api/tabbar code=demo"));
        LinearLayout tabbar = main.findViewById(R.id.tabbar);
        // The demo tab bar has four tabs; index 2 is not checked by title.
        assertEquals(4, tabbar.getChildCount());
        assertEquals("Home", ((TextView) tabbar.getChildAt(0).findViewById(R.id.tab_title)).getText().toString());
        assertEquals("Photos", ((TextView) tabbar.getChildAt(1).findViewById(R.id.tab_title)).getText().toString());
        assertEquals("More", ((TextView) tabbar.getChildAt(3).findViewById(R.id.tab_title)).getText().toString());
        assertEquals("Home", ((TextView) main.findViewById(R.id.title)).getText().toString());
        YLRootFragment root = (YLRootFragment) main.getSupportFragmentManager().findFragmentById(R.id.content);
        // The tab content is the child fragment in R.id.content_fragment of the root fragment in
        // R.id.content.
        assertTrue(root.getChildFragmentManager().findFragmentById(R.id.content_fragment) instanceof YLHomeFragment);

        app.host.step("click=tab_button#1");

        // The root fragment is looked up again, so the check holds whether or not the tab switch
        // replaced it.
        root = (YLRootFragment) main.getSupportFragmentManager().findFragmentById(R.id.content);
        assertTrue(root.getChildFragmentManager().findFragmentById(R.id.content_fragment) instanceof YLPhotoFragment);
        assertEquals("Photos", ((TextView) main.findViewById(R.id.title)).getText().toString());
    }

    /** The code comes from the extra, else the URL's query, else the stored code; none means login. */
    @Test
    public void activationCodePrecedence() {
        app.host.launch("");
        assertTrue(app.host.current() instanceof YLActivationActivity);

        app.host.launch("uri=ylsdk://open?code=demo");
        assertTrue(app.host.current() instanceof YLMainActivity);
        assertTrue(app.server.getLog().contains("GET /api/tabbar code=demo"));

        // The log size is taken first, so the next check looks only at requests made by the
        // following launch.
        int served = app.server.getLog().size();
        // With no extra and no URI, the code stored by the URI launch is used.
        app.host.launch("");
        assertTrue(app.host.current() instanceof YLMainActivity);
        assertTrue(app.server.getLog().subList(served, app.server.getLog().size()).contains("GET /api/tabbar code=demo"));

        app.host.launch("code=shop");
        assertTrue(app.host.current() instanceof YLMainActivity);
        // The "Shops" title shows that the code=shop extra took precedence over the stored demo
        // code.
        assertEquals("Shops", ((TextView) app.host.current().findViewById(R.id.title)).getText().toString());
        assertNotNull(app.host.current());
    }
}
