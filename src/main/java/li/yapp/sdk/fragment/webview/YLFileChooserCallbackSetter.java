/*
 * Lets an implementer receive a ValueCallback for one Uri or for a Uri array, together with a
 * requested Uri.
 */
package li.yapp.sdk.fragment.webview;

import android.net.Uri;
import android.webkit.ValueCallback;

public interface YLFileChooserCallbackSetter {
    void setUploadMessage(ValueCallback<Uri> valueCallback, Uri requestedUri);
    void setUploadMessage2(ValueCallback<Uri[]> valueCallback, Uri requestedUri);
}
