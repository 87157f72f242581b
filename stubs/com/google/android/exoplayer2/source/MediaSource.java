/*
 * Stand-in for ExoPlayer 2's media source (not served): where the media comes from.
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;

public interface MediaSource {
    Uri getUri();
}
