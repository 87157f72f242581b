/*
 * Stand-in for ExoPlayer 2's player (a media renderer; not served), with the members as the app
 * calls them. It decodes nothing: a prepared source is ready at once, and the position is the
 * time spent playing.
 */
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;

import java.util.ArrayList;
import java.util.List;

public class SimpleExoPlayer implements ExoPlayer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<EventListener> listeners = new ArrayList<>();
    private MediaSource source;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private long position;
    private long playingSince;
    private float volume = 1f;

    public void prepare(MediaSource source) {
        this.source = source;
        position = 0;
        setState(STATE_BUFFERING);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (state == STATE_BUFFERING) {
                    setState(STATE_READY);
                }
            }
        });
    }

    /**
     * Notifies listeners on every call, even with no change; ExoPlayer notifies only when the
     * value changes.
     */
    public void setPlayWhenReady(boolean playWhenReady) {
        position = getCurrentPosition();
        this.playWhenReady = playWhenReady;
        playingSince = SystemClock.elapsedRealtime();
        notifyState();
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void release() {
        position = getCurrentPosition();
        playWhenReady = false;
        source = null;
        setState(STATE_IDLE);
        listeners.clear();
    }

    /**
     * Only stored; unlike ExoPlayer, no audio volume changes.
     */
    public void setVolume(float volume) {
        this.volume = volume;
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void seekTo(long positionMs) {
        position = positionMs;
        playingSince = SystemClock.elapsedRealtime();
    }

    /**
     * Grows without bound and never reaches STATE_ENDED, unlike ExoPlayer, whose position stops at
     * the media's end.
     */
    public long getCurrentPosition() {
        if (playWhenReady && state == STATE_READY) {
            return position + SystemClock.elapsedRealtime() - playingSince;
        }
        return position;
    }

    public float getVolume() {
        return volume;
    }

    public MediaSource getSource() {
        return source;
    }

    public int getPlaybackState() {
        return state;
    }

    private void setState(int state) {
        if (state == STATE_READY && this.state != STATE_READY) {
            playingSince = SystemClock.elapsedRealtime();
        }
        this.state = state;
        notifyState();
    }

    private void notifyState() {
        for (EventListener listener : new ArrayList<>(listeners)) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }
}
