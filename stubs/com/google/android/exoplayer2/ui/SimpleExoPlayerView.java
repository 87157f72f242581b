/*
 * Stand-in for ExoPlayer 2's player view (a renderer; not served): a dark frame that names the
 * media of its player and shows whether it plays.
 */
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.SimpleExoPlayer;

public class SimpleExoPlayerView extends FrameLayout {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private SimpleExoPlayer player;
    private boolean useController = true;
    private int resizeMode;

    public SimpleExoPlayerView(Context context) {
        this(context, null);
    }

    public SimpleExoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setBackgroundColor(Color.BLACK);
        paint.setColor(Color.WHITE);
        paint.setTextSize(14 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    public SimpleExoPlayer getPlayer() {
        return player;
    }

    public void setPlayer(SimpleExoPlayer player) {
        this.player = player;
        invalidate();
    }

    /**
     * Only stored here; ExoPlayer's view shows or hides its playback controls with it.
     */
    public void setUseController(boolean useController) {
        this.useController = useController;
    }

    /**
     * Only stored here; ExoPlayer's view resizes the video with it.
     */
    public void setResizeMode(int resizeMode) {
        this.resizeMode = resizeMode;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (player == null || player.getSource() == null) {
            return;
        }
        String name = player.getSource().getUri().getLastPathSegment();
        String label = (player.getPlayWhenReady() ? "Playing " : "Paused ") + (name == null ? "" : name);
        canvas.drawText(label, 16, getHeight() / 2f, paint);
    }
}
