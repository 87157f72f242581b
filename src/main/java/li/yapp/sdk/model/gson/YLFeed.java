package li.yapp.sdk.model.gson;

/**
 * A feed of the app's screens: the common feed plus the device settings that the screen applies
 * while it shows (see YLBrightness).
 */
public class YLFeed<T extends YLCommonEntry> extends YLCommonFeed<T> {
    public Device device = new Device();

    public static class Device {
        /**
         * 1 keeps the screen at full brightness; 0, the default, returns it to the user's setting.
         */
        public int brightness = 0;
    }
}
