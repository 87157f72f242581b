/*
 * Builds a Bundle from an XML resource: it skips to the root element and lets
 * Resources.parseBundleExtras read the extra elements under it into the bundle.
 */
package li.yapp.sdk.util;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Bundle;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Reads an XML resource of <extra android:name="..." android:value="..."/> elements.
 */
public class ResourcesAdditions {
    public static Bundle getResourcesExtras(Resources resources, int xmlId) {
        Bundle extras = new Bundle();
        XmlResourceParser parser = resources.getXml(xmlId);
        try {
            int type;
            // Steps past the document start, processing instructions and whitespace; an empty
            // document ends the loop at END_DOCUMENT, and the empty bundle is returned.
            while ((type = parser.next()) != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
                // skip to the root element
            }
            if (type == XmlPullParser.START_TAG) {
                resources.parseBundleExtras(parser, extras);
            }
        } catch (XmlPullParserException | IOException e) {
            // A parse or read error is only printed, so the caller gets whatever extras were read
            // before it.
            e.printStackTrace();
        } finally {
            parser.close();
        }
        return extras;
    }
}
