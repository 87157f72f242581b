/*
 * Stand-in for ExoPlayer 2 (not served): a progressive media file.
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

public class ExtractorMediaSource implements MediaSource {
    private final Uri uri;

    /**
     * Both factories are ignored here, unlike ExoPlayer, which loads through them.
     */
    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory) {
        this.uri = uri;
    }

    @Override
    public Uri getUri() {
        return uri;
    }
}
