/*
 * Stand-in for ExoPlayer 2 (not served).
 */
package com.google.android.exoplayer2.trackselection;

public interface TrackSelector {
}
