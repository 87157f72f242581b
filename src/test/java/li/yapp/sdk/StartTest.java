package li.yapp.sdk;

import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import contentserver.ContentServer;
import li.yapp.sdk.fragment.YLPhotoFragment;
import li.yapp.sdk.fragment.YLRootFragment;
import li.yapp.sdk.fragment.home.YLHomeFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * J1: the app starts from its launcher against the content server and shows the main screen.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartTest {
    private ContentServer server;
    private Start.Host host;

    @Before
    public void setUp() throws Exception {
        Fresh.singletons();
        server = ContentServer.startDefault();
        host = new Start.Host();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void codeOpensMainScreenWithTabsAndTabsSwitch() {
        host.launch("code=demo");

        YLMainActivity main = (YLMainActivity) host.current();
        assertTrue(server.getLog().contains("GET /api/tabbar code=demo"));
        LinearLayout tabbar = main.findViewById(R.id.tabbar);
        assertEquals(4, tabbar.getChildCount());
        assertEquals("Home", ((TextView) tabbar.getChildAt(0).findViewById(R.id.tab_title)).getText().toString());
        assertEquals("Photos", ((TextView) tabbar.getChildAt(1).findViewById(R.id.tab_title)).getText().toString());
        assertEquals("More", ((TextView) tabbar.getChildAt(3).findViewById(R.id.tab_title)).getText().toString());
        assertEquals("Home", ((TextView) main.findViewById(R.id.title)).getText().toString());
        YLRootFragment root = (YLRootFragment) main.getSupportFragmentManager().findFragmentById(R.id.content);
        assertTrue(root.getChildFragmentManager().findFragmentById(R.id.content_fragment) instanceof YLHomeFragment);

        host.step("click=tab_button#1");

        root = (YLRootFragment) main.getSupportFragmentManager().findFragmentById(R.id.content);
        assertTrue(root.getChildFragmentManager().findFragmentById(R.id.content_fragment) instanceof YLPhotoFragment);
        assertEquals("Photos", ((TextView) main.findViewById(R.id.title)).getText().toString());
    }

    /** The code comes from the extra, else the URL's query, else the stored code; none means login. */
    @Test
    public void activationCodePrecedence() {
        host.launch("");
        assertTrue(host.current() instanceof YLActivationActivity);

        host.launch("uri=ylsdk://open?code=demo");
        assertTrue(host.current() instanceof YLMainActivity);
        assertTrue(server.getLog().contains("GET /api/tabbar code=demo"));

        int served = server.getLog().size();
        host.launch("");
        assertTrue(host.current() instanceof YLMainActivity);
        assertTrue(server.getLog().subList(served, server.getLog().size()).contains("GET /api/tabbar code=demo"));

        host.launch("code=shop");
        assertTrue(host.current() instanceof YLMainActivity);
        assertEquals("About", ((TextView) host.current().findViewById(R.id.title)).getText().toString());
        assertNotNull(host.current());
    }
}
