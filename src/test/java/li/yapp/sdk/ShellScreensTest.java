package li.yapp.sdk;

import android.view.View;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import contentserver.ContentServer;
import li.yapp.sdk.fragment.YLPhotoFragment;
import li.yapp.sdk.fragment.YLRootFragment;
import li.yapp.sdk.fragment.webview.YLCustomDetailFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The shell screens from the start: login and app picker (J2), welcome pages (J4), More (J6), a
 * redirect tab (J7), my page (J8), a custom page in its own activity (J9), the licence page (J10).
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ShellScreensTest {
    private static final String BASE = "http://localhost:8765";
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

    private void login(String email, String password) {
        host.step("text=textEmail=" + email);
        host.step("text=textPassword=" + password);
        host.step("key=textPassword=ENTER");
    }

    @Test
    public void loginPicksAnAppAndLogoutReturnsToLogin() {
        host.launch("");
        login("owner@example.com", "secret");
        assertTrue(host.current() instanceof YLActivationAppActivity);

        host.step("click=list#0");
        assertTrue(host.current() instanceof YLMainActivity);
        assertTrue(server.getLog().contains("GET /api/tabbar code=demo"));

        host.launch("");
        assertTrue(host.current() instanceof YLMainActivity);
        host.step("click=tab_button#3");
        host.step("tap=Logout");
        assertTrue(host.current() instanceof YLActivationActivity);
    }

    @Test
    public void refusedOrEmptyLoginStays() {
        host.launch("");
        login("owner@example.com", "wrong");
        assertTrue(host.current() instanceof YLActivationActivity);
        assertEquals(host.current().getString(R.string.no_data_found), ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        host.step("text=textEmail=");
        host.step("key=textPassword=ENTER");
        assertTrue(host.current() instanceof YLActivationActivity);
        assertEquals(host.current().getString(R.string.no_data_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void welcomePagesShowOnce() {
        host.launch("code=tour");
        assertTrue(host.current() instanceof YLWelcomeActivity);
        assertEquals(BASE + "/pages/welcome-1.html", shownWebView().getUrl());

        host.step("link=native:next");
        assertEquals(BASE + "/pages/welcome-2.html", shownWebView().getUrl());
        host.step("link=native:/action/close");
        assertTrue(host.current() instanceof YLMainActivity);

        host.launch("code=tour");
        assertTrue(host.current() instanceof YLMainActivity);
    }

    @Test
    public void moreTabListsMenusPreferencesAndDebugLog() {
        host.launch("code=demo");
        host.step("click=tab_button#3");
        host.step("tap=Preferences");
        assertTrue(host.current() instanceof YLPreferenceActivity);
        assertEquals("Activation code", ((android.preference.PreferenceActivity) host.current())
                .getPreferenceScreen().findPreference("YLActivationCode").getTitle());

        host.step("back");
        host.step("tap=Debug log");
        assertTrue(host.current() instanceof YLDebugLogsActivity);
    }

    @Test
    public void redirectTabOpensTheRedirectedFeed() {
        host.launch("code=demo");
        host.step("click=tab_button#3");
        host.step("tap=Redirect");
        assertTrue(server.getLog().contains("GET /api/tab/redirect code=demo"));
        assertTrue(host.screen() instanceof YLPhotoFragment);
    }

    @Test
    public void myPageShowsTwoPagesAndFlips() {
        host.launch("code=demo");
        host.step("click=tab_button#3");
        host.step("tap=My page");
        View front = host.current().findViewById(R.id.view_container1);
        View back = host.current().findViewById(R.id.view_container2);
        assertEquals(View.VISIBLE, front.getVisibility());
        assertEquals(View.VISIBLE, host.current().findViewById(R.id.mypage_background).getVisibility());
        assertEquals(BASE + "/pages/mypage-front.html", shownWebView().getUrl());

        host.step("link=" + BASE + "/api/transition/flipfromleft");
        assertEquals(View.GONE, front.getVisibility());
        assertEquals(View.VISIBLE, back.getVisibility());
    }

    @Test
    public void licencePageAndCustomPageInItsOwnActivity() {
        host.launch("code=demo");
        host.step("click=tab_button#3");
        host.step("tap=Legal");
        host.step("click=list#2");
        assertTrue(host.current() instanceof YLWebActivity);
        assertTrue(shadowOf(shownWebView()).getLastLoadDataWithBaseURL().data.contains("Open source licenses"));

        host.step("route=" + BASE + "/api/tab/custom");
        assertTrue(host.current() instanceof YLFragmentBaseActivity);
        assertTrue(shadowOf(shownWebView()).getLastLoadDataWithBaseURL().data.contains("About us"));
        assertTrue(((YLRootFragment) ((YLFragmentBaseActivity) host.current()).getSupportFragmentManager()
                .findFragmentById(R.id.content)).getChildFragmentManager()
                .findFragmentById(R.id.content_fragment) instanceof YLCustomDetailFragment);
    }

    private WebView shownWebView() {
        return findShownWebView(host.current().getWindow().getDecorView());
    }

    private static WebView findShownWebView(View view) {
        if (view instanceof WebView && view.isShown()) {
            return (WebView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findShownWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
