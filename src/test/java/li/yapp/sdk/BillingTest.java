/*
 * Checks that paid content behind the premium subscription and behind a genre code opens only once
 * the purchase store reports the item as owned. Each test launches the app through the rule's host
 * and drives it with step strings. It then reads the activation code, the screen in front and the
 * request log of the rule's server. PaidStore.own marks an item as bought and is called before the
 * launch or step that checks the purchase.
 */
package li.yapp.sdk;

import com.example.android.trivialdrivesample.util.PaidStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import li.yapp.sdk.config.YLActivationCodeManager;
import li.yapp.sdk.fragment.YLLegalDetailFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The genre switch's purchase check and in-app purchase, subscription and restore, on
 * the regular build whose own code is demo (mvn test -Dapp.activation.code=demo -Dtest=BillingTest).
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class BillingTest {
    /**
     * JUnit creates a new StartedApp for each test method and wraps that test in it.
     */
    @Rule
    public final StartedApp app = new StartedApp();

    @Test
    public void unpaidSubscriptionAndRestoreOpenNoPaidContent() {
        app.host.launch("");
        // With an empty launch argument the build's own code, demo, stays in place.
        assertEquals("demo", YLActivationCodeManager.getInstance(app.host.current()).getActivationCode());
        app.host.step("route=native:/subscribe/premium");
        assertFalse(app.host.screen() instanceof YLLegalDetailFragment);
        // Paid content counts as opened only when the premium legal page is requested, so no such
        // request may appear.
        assertFalse(app.server.getLog().contains("GET /api/tab/legal?id=premium code=demo"));

        app.host.step("route=native:/restore/premium");
        assertTrue(app.host.texts().contains("購入ができない、または購入が完了しませんでした"));
        app.host.step("back");
        // Even after the failure message is dismissed, no request for the paid page may follow.
        assertFalse(app.server.getLog().contains("GET /api/tab/legal?id=premium code=demo"));
    }

    @Test
    public void paidSubscriptionOpensThePaidContent() {
        PaidStore.own("premium");
        app.host.launch("");
        app.host.step("route=native:/subscribe/premium");
        assertTrue(app.host.texts().contains("購入が完了しました\nすでに購入されている場合、再度請求を行うことはありません"));
        app.host.step("tap=OK");
        // The premium page is requested only after the confirmation is tapped, and it goes out
        // under the demo code.
        assertTrue(app.server.getLog().contains("GET /api/tab/legal?id=premium code=demo"));
    }

    @Test
    public void switchToAGenreThatIsNotBoughtFallsBackToTheOwnCode() {
        // gold is not owned yet, so the switch must keep demo and still land on the main activity.
        app.host.launch("code=gold");
        assertEquals("demo", YLActivationCodeManager.getInstance(app.host.current()).getActivationCode());
        assertTrue(app.host.current() instanceof YLMainActivity);

        PaidStore.own("gold");
        app.host.launch("code=gold");
        assertEquals("gold", YLActivationCodeManager.getInstance(app.host.current()).getActivationCode());
    }
}
