package li.yapp.sdk;

import java.lang.reflect.Field;

import jp.pellavo.render.NGLRender;

import li.yapp.sdk.config.YLActivationCodeManager;
import li.yapp.sdk.config.YLDefaultManager;
import li.yapp.sdk.model.YLNotifier;

/**
 * Robolectric gives each test a new application, while the app keeps some singletons for its
 * process; these would still hold the previous test's application. Each test starts without them.
 */
public final class Fresh {
    private Fresh() {
    }

    public static void singletons() throws Exception {
        for (Class<?> cls : new Class<?>[]{YLDefaultManager.class, YLActivationCodeManager.class, YLNotifier.class}) {
            Field field = cls.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        // Home's slideshows register their renderers by name for the process.
        NGLRender.releaseAll();
    }
}
