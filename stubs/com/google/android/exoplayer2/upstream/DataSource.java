/*
 * Stand-in for ExoPlayer 2 (not served): what reads the media's bytes.
 */
package com.google.android.exoplayer2.upstream;

public interface DataSource {
    interface Factory {
    }
}
