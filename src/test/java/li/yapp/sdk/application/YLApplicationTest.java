/*
 * Feeds a hand-built tab bar feed to the application and reads back its appearance settings
 * through getConfig.
 */
package li.yapp.sdk.application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import li.yapp.sdk.model.gson.YLCategory;
import li.yapp.sdk.model.gson.fragmented.YLTabbarJSON;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class YLApplicationTest {
    /** The tab bar feed's #!/appearance categories are the app's appearance settings. */
    @Test
    public void appearanceConfigComesFromTheTabbarFeed() {
        YLApplication app = (YLApplication) RuntimeEnvironment.getApplication();
        YLTabbarJSON json = new YLTabbarJSON();
        // The first tint entry is later overridden by the fourth.
        json.feed.category.add(YLCategory.build("http://localhost:8765/#!/appearance?tabbar-tint-color", "#111111"));
        // Categories outside #!/appearance are not appearance settings.
        json.feed.category.add(YLCategory.build("http://localhost:8765/ns/notification?type", "push"));
        json.feed.category.add(YLCategory.build("http://localhost:8765/#!/home?style", "1"));
        json.feed.category.add(YLCategory.build("http://localhost:8765/#!/appearance?tabbar-tint-color", "#222222"));

        app.setTabbarJson(json);

        // Of the two tint entries, the later one (#222222) wins.
        assertEquals("#222222", app.getConfig("tabbar-tint-color"));
        // The #!/home entry yields no config, even when asked for by its path and key.
        assertNull(app.getConfig("home?style"));

        app.setTabbarJson(new YLTabbarJSON());
        // Setting an empty feed clears the earlier settings rather than keeping them.
        assertNull(app.getConfig("tabbar-tint-color"));
    }
}
