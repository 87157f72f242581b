/*
 * Stand-in for ExoPlayer 2 (a media renderer; not served), with the members as the app calls
 * them.
 */
package com.google.android.exoplayer2;

public interface ExoPlayer {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    interface EventListener {
        void onTimelineChanged();

        void onTracksChanged();

        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayerError();
    }
}
