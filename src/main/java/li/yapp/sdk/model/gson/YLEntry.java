/*
 * Entry that adds a content block and derives an image URL from it, caching the result in _url.
 * The image size is then worked out from that URL.
 */
package li.yapp.sdk.model.gson;

import android.content.Context;

import li.yapp.sdk.util.YLImageUtil;

public class YLEntry extends YLCommonEntry {

    private static final String TAG = YLEntry.class.getSimpleName();

    public YLContent content = new YLContent();

    String _url = null;

    public String getContentImageUrl() {
        // The empty string is cached too, so an entry without an image is checked only once.
        // Changes to content after the first call are not reflected.
        if (_url != null) {
            return _url; // return cached value.
        }
        // calculate and cache.

        // content, src, src内がimage のみに限定された値
        if (content != null && content.isImage() && content._src != null && !content._src.isEmpty()) {
            _url = content._src;
        } else {
            _url = "";
        }
        return _url;
    }

    /**
     * @param context 適当なcontext
     * @return content の画像URLから求めた imageSize
     */
    public YLImageUtil.Size getContentImageSize(Context context) {
      // Goes through getContentImageUrl, so an entry without an image passes "" to YLImageUtil.
      return YLImageUtil.parseImageUrlToSize(context, getContentImageUrl());
    }
}
