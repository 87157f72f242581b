/*
 * Stand-in for ExoPlayer 2 (not served): a source played over and over.
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;

public class LoopingMediaSource implements MediaSource {
    private final MediaSource childSource;

    public LoopingMediaSource(MediaSource childSource) {
        this.childSource = childSource;
    }

    @Override
    public Uri getUri() {
        return childSource.getUri();
    }
}
