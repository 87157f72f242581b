/*
 * Drives the app's shell screens end to end through the StartedApp rule. Each test launches the
 * app with or without an activation code and feeds text steps to the host. It then checks the
 * current activity, the fragment on screen, the server's request log, toasts, or the web view the
 * user sees. Web view checks go through shownWebView, which searches the current window for a
 * visible WebView.
 */
package li.yapp.sdk;

import android.view.View;
import android.webkit.WebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import li.yapp.sdk.fragment.YLPhotoFragment;
import li.yapp.sdk.fragment.YLRootFragment;
import li.yapp.sdk.fragment.webview.YLCustomDetailFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The shell screens from the start: login and app picker, welcome pages, More, a
 * redirect tab, my page, a custom page in its own activity, the licence page.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ShellScreensTest {
    /**
     * Expected page and API URLs in the web view checks are built by prefixing this root.
     */
    private static final String BASE = "http://localhost:8765";
    /**
     * The rule sets up a new server and host before each test, so app.server and app.host are only
     * usable inside test methods.
     */
    @Rule
    public final StartedApp app = new StartedApp();

    /**
     * The ENTER key on the password field is the step that submits, so it must come after both
     * text steps.
     */
    private void login(String email, String password) {
        app.host.step("text=textEmail=" + email);
        app.host.step("text=textPassword=" + password);
        app.host.step("key=textPassword=ENTER");
    }

    @Test
    public void loginPicksAnAppAndLogoutReturnsToLogin() {
        // An empty launch carries no code, so with nothing stored the login screen appears.
        app.host.launch("");
        login("owner@example.com", "secret");
        assertTrue(app.host.current() instanceof YLActivationAppActivity);

        app.host.step("click=list#0");
        assertTrue(app.host.current() instanceof YLMainActivity);
        assertTrue(app.server.getLog().contains("GET /api/tabbar code=demo"));

        // A second empty launch goes straight to main, which shows that the code picked from the
        // list was kept.
        app.host.launch("");
        assertTrue(app.host.current() instanceof YLMainActivity);
        // Tab index 3 is More in the demo tab bar, as StartTest asserts.
        app.host.step("click=tab_button#3");
        // The count is taken before logout, so the equality below proves logout showed no toast.
        int toasts = ShadowToast.shownToastCount();
        app.host.step("tap=Logout");
        assertTrue(app.host.current() instanceof YLActivationActivity);
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void aCodeChangedInPreferencesBringsThatAppsTabBar() {
        app.host.launch("code=demo");
        app.host.step("click=tab_button#3");
        app.host.step("tap=Preferences");
        app.host.step("tap=Activation code");
        app.host.step("text=android:id/edit=news");
        app.host.step("tap=OK");
        // Back leaves the preferences; the main screen should then carry the tab bar of the newly
        // entered code.
        app.host.step("back");
        assertTrue(app.host.texts().containsAll(java.util.List.of("News", "About")));
        // "Free layout" belongs to the demo tab bar, so its absence shows the old tabs were
        // replaced.
        assertFalse(app.host.texts().contains("Free layout"));
    }

    @Test
    public void refusedOrEmptyLoginStays() {
        app.host.launch("");
        login("owner@example.com", "wrong");
        assertTrue(app.host.current() instanceof YLActivationActivity);
        assertEquals(app.host.current().getString(R.string.no_data_found), ShadowToast.getTextOfLatestToast());

        // The reset makes the next toast check see only what the second, empty-email attempt
        // shows.
        ShadowToast.reset();
        // Only the email is cleared; the wrong password from the first attempt stays in its field.
        app.host.step("text=textEmail=");
        app.host.step("key=textPassword=ENTER");
        assertTrue(app.host.current() instanceof YLActivationActivity);
        assertEquals(app.host.current().getString(R.string.no_data_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void welcomePagesShowOnce() {
        app.host.launch("code=tour");
        assertTrue(app.host.current() instanceof YLWelcomeActivity);
        assertEquals(BASE + "/pages/welcome-1.html", shownWebView().getUrl());

        // The native:next link advances the tour from page 1 to page 2, and native:/action/close
        // ends it.
        app.host.step("link=native:next");
        assertEquals(BASE + "/pages/welcome-2.html", shownWebView().getUrl());
        app.host.step("link=native:/action/close");
        assertTrue(app.host.current() instanceof YLMainActivity);

        // The same code launched again skips the welcome pages, so they are shown only once per
        // code.
        app.host.launch("code=tour");
        assertTrue(app.host.current() instanceof YLMainActivity);
    }

    @Test
    public void moreTabListsMenusPreferencesAndDebugLog() {
        app.host.launch("code=demo");
        app.host.step("click=tab_button#3");
        app.host.step("tap=Preferences");
        assertTrue(app.host.current() instanceof YLPreferenceActivity);
        // The preference keyed YLActivationCode is the "Activation code" entry that the
        // code-change test taps.
        assertEquals("Activation code", ((android.preference.PreferenceActivity) app.host.current())
                .getPreferenceScreen().findPreference("YLActivationCode").getTitle());

        app.host.step("back");
        app.host.step("tap=Debug log");
        assertTrue(app.host.current() instanceof YLDebugLogsActivity);
    }

    @Test
    public void redirectTabOpensTheRedirectedFeed() {
        app.host.launch("code=demo");
        app.host.step("click=tab_button#3");
        app.host.step("tap=Redirect");
        assertTrue(app.server.getLog().contains("GET /api/tab/redirect code=demo"));
        assertTrue(app.host.screen() instanceof YLPhotoFragment);
    }

    @Test
    public void myPageShowsTwoPagesAndFlips() {
        app.host.launch("code=demo");
        app.host.step("click=tab_button#3");
        app.host.step("tap=My page");
        // Both containers are looked up before the flip, so the asserts after it check these same
        // view instances.
        View front = app.host.current().findViewById(R.id.view_container1);
        View back = app.host.current().findViewById(R.id.view_container2);
        assertEquals(View.VISIBLE, front.getVisibility());
        assertEquals(View.VISIBLE, app.host.current().findViewById(R.id.mypage_background).getVisibility());
        assertEquals(BASE + "/pages/mypage-front.html", shownWebView().getUrl());

        // The link to the flipfromleft transition URL flips the page: the front container goes
        // GONE and the back one becomes visible.
        app.host.step("link=" + BASE + "/api/transition/flipfromleft");
        assertEquals(View.GONE, front.getVisibility());
        assertEquals(View.VISIBLE, back.getVisibility());
    }

    @Test
    public void licencePageAndCustomPageInItsOwnActivity() {
        app.host.launch("code=demo");
        app.host.step("click=tab_button#3");
        app.host.step("tap=Legal");
        app.host.step("click=list#2");
        // The licence page is loaded as data with a base URL, not from a URL, so its content is
        // checked through the shadow's last loadDataWithBaseURL call.
        assertTrue(app.host.current() instanceof YLWebActivity);
        assertTrue(shadowOf(shownWebView()).getLastLoadDataWithBaseURL().data.contains("Open source licenses"));

        app.host.step("route=" + BASE + "/api/tab/custom");
        assertTrue(app.host.current() instanceof YLFragmentBaseActivity);
        assertTrue(shadowOf(shownWebView()).getLastLoadDataWithBaseURL().data.contains("About us"));
        // The custom tab opens in its own activity, with the detail fragment as the child of the
        // root fragment in R.id.content.
        assertTrue(((YLRootFragment) ((YLFragmentBaseActivity) app.host.current()).getSupportFragmentManager()
                .findFragmentById(R.id.content)).getChildFragmentManager()
                .findFragmentById(R.id.content_fragment) instanceof YLCustomDetailFragment);
    }

    private WebView shownWebView() {
        // The search starts from the decor view, so a WebView anywhere in the window counts.
        return findShownWebView(app.host.current().getWindow().getDecorView());
    }

    /**
     * This is a depth-first search in child order that returns the first WebView whose isShown()
     * is true, or null when there is none. isShown requires every ancestor to be visible, so a
     * WebView inside a GONE container is skipped. A null result makes the callers' getUrl throw.
     */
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
