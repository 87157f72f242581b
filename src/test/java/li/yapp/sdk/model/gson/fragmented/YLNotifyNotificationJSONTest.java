package li.yapp.sdk.model.gson.fragmented;

import org.junit.Test;

import li.yapp.sdk.util.YLGsonUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * How a push's identifier finds its entry: an urn by the whole id, a number by the id's fourth
 * field.
 */
public class YLNotifyNotificationJSONTest {
    private final YLNotifyNotificationJSON json = YLGsonUtil.gson().fromJson("{\"feed\":{\"entry\":["
            + "{\"id\":\"urn:yappli:1-news:101\"},{\"id\":\"urn:yappli:1-news:1010:beacon\"},{\"id\":\"short:101\"}]}}",
            YLNotifyNotificationJSON.class);

    @Test
    public void entriesAreFoundByTheWholeIdOrByTheFourthField() {
        assertEquals("urn:yappli:1-news:101", json.findById("urn:yappli:1-news:101").id);
        assertNull(json.findById("101"));
        assertEquals(1, json.findByNumber("101").size());
        assertEquals("urn:yappli:1-news:1010:beacon", json.findByNumber("1010").get(0).id);
        assertTrue(json.findByNumber("news").isEmpty());
    }
}
