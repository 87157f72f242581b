/*
 * Stand-in for ExoPlayer 2 (not served): an HLS stream.
 */
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

public class HlsMediaSource implements MediaSource {
    private final Uri uri;

    /**
     * The factory is ignored here; ExoPlayer loads segments through it.
     */
    public HlsMediaSource(Uri uri, DataSource.Factory dataSourceFactory) {
        this.uri = uri;
    }

    @Override
    public Uri getUri() {
        return uri;
    }
}
