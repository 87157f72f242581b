package li.yapp.sdk;

import android.support.v4.content.LocalBroadcastManager;

import org.junit.rules.ExternalResource;

import java.lang.reflect.Field;

import contentserver.ContentServer;
import jp.pellavo.render.NGLRender;
import li.yapp.sdk.config.YLActivationCodeManager;
import li.yapp.sdk.config.YLDefaultManager;
import li.yapp.sdk.model.YLNotifier;

/**
 * Each test's app as the launcher starts it: the content server on this machine and the host that
 * plays the device. Robolectric gives each test a new application, while the app keeps some
 * singletons for its process; these would still hold the previous test's application, so each
 * test starts without them.
 */
public class StartedApp extends ExternalResource {
    public ContentServer server;
    public Start.Host host;

    @Override
    protected void before() throws Exception {
        for (Class<?> cls : new Class<?>[]{YLDefaultManager.class, YLActivationCodeManager.class, YLNotifier.class}) {
            Field field = cls.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        // The broadcasts of the process still reach the previous test's screens.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        // Home's slideshows register their renderers by name for the process.
        NGLRender.releaseAll();
        server = ContentServer.startDefault();
        host = new Start.Host();
    }

    @Override
    protected void after() {
        server.stop();
    }
}
