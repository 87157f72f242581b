/*
 * Drives the floating music ball: it adds a jacket image and a column of Prev, Play and Next
 * buttons to the given frame, and forwards button taps to the listener. The touch handler tells
 * drags from taps: a drag moves the frame, a tap calls toggle(), which scales the frame up by
 * OPEN_SCALE and shows the buttons, or scales it back down. selectControlButton sets what the play
 * button does and says, and changeMode sets the base scale from which toggle() works.
 */
package li.yapp.sdk.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.todddavies.components.progressbar.ProgressWheel;

import li.yapp.sdk.R;
import li.yapp.sdk.module.GlideApp;

/**
 * The floating music control in R.id.soundBall: the jacket of the playing track inside its
 * progress wheel. It can be dragged; a tap opens or closes its control buttons (previous, play or
 * stop, next), which the listener hears.
 */
public class YLSoundBall implements View.OnTouchListener {
    public interface YLSoundBallListener {
        void onPlay();
        void onStop();
        void onPrev();
        void onNext();
    }

    public interface MyTweenListener {
        void onComplete();
    }

    private static final float OPEN_SCALE = 1.4f;
    private static final float MINI_SCALE = 0.7f;

    public int tag;
    public ImageView sbJacketImageView;
    public ProgressWheel sbStatusBarView;
    public String selectedControl = "stop";
    /**
     * The frame's scale as last set; toggle() multiplies or divides it by OPEN_SCALE, so opening
     * from the mini scale gives 0.7 × 1.4 = 0.98.
     */
    public float currentScale = 1f;
    /** 0 closed, 1 opening, 2 closing, 3 at rest after a tween. */
    int scaleType = 0;

    private final FrameLayout frame;
    private final Point displaySize;
    private final float density;
    private final LinearLayout controls;
    private final Button playButton;
    private YLSoundBallListener listener;
    private boolean open;
    private float downX, downY, startX, startY;
    private boolean dragged;

    public YLSoundBall(FrameLayout frame, Point displaySize, float density, boolean miniMode) {
        this.frame = frame;
        this.displaySize = displaySize;
        this.density = density;

        sbStatusBarView = frame.findViewById(R.id.soundBallStatuBar);
        sbJacketImageView = new ImageView(frame.getContext());
        sbJacketImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        int inset = (int) (8 * density);
        FrameLayout.LayoutParams jacketParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        jacketParams.setMargins(inset, inset, inset, inset);
        // Index 0 puts the jacket beneath the frame's existing children, such as the progress
        // wheel; the 8 dp margin leaves the wheel's ring visible around it.
        frame.addView(sbJacketImageView, 0, jacketParams);

        controls = new LinearLayout(frame.getContext());
        controls.setOrientation(LinearLayout.VERTICAL);
        controls.setBackgroundColor(Color.argb(0xcc, 0x22, 0x22, 0x22));
        controls.addView(controlButton("Prev", "prev"));
        playButton = controlButton("Play", "play");
        controls.addView(playButton);
        controls.addView(controlButton("Next", "next"));
        controls.setVisibility(View.GONE);
        frame.addView(controls, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // Sets the starting scale before any touch, so the first toggle works from 1 or 0.7.
        changeMode(miniMode);
    }

    private Button controlButton(String label, final String control) {
        Button button = new Button(frame.getContext());
        button.setText(label);
        button.setTextColor(Color.WHITE);
        button.setTextSize(10);
        button.setAllCaps(false);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setPadding((int) (6 * density), (int) (2 * density), (int) (6 * density), (int) (2 * density));
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before a listener is set are ignored.
                if (listener == null) {
                    return;
                }
                // One button does both play and stop: while selectedControl is "play" the tap asks
                // to stop, otherwise it asks to play.
                if (control.equals("play")) {
                    if (selectedControl.equals("play")) {
                        listener.onStop();
                    } else {
                        listener.onPlay();
                    }
                } else if (control.equals("prev")) {
                    listener.onPrev();
                } else {
                    listener.onNext();
                }
            }
        });
        return button;
    }

    public void setEventListener(YLSoundBallListener listener) {
        this.listener = listener;
    }

    /**
     * Shows which control is in effect: "play" while playing, "stop" while stopped.
     */
    public void selectControlButton(String control) {
        if (control == null) {
            return;
        }
        selectedControl = control;
        // The label names the action a tap would take, the opposite of the state: "play" shows
        // Stop, anything else shows Play.
        playButton.setText(control.equals("play") ? "Stop" : "Play");
    }

    /**
     * The mini ball is smaller, for screens where the ball must not cover the content.
     */
    public void changeMode(boolean miniMode) {
        // Sets the frame's scale directly without animation and resets currentScale, from which
        // later toggles work; the open flag is left as it was.
        currentScale = miniMode ? MINI_SCALE : 1f;
        frame.setScaleX(currentScale);
        frame.setScaleY(currentScale);
        if (sbStatusBarView != null) {
            sbStatusBarView.scale = 1f;
            sbStatusBarView.invalidate();
        }
    }

    public void setJacketImage(Activity activity, String url) {
        if (url != null && !url.isEmpty()) {
            GlideApp.with(activity).load(url).centerCrop().into(sbJacketImageView);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            // Records the finger's raw screen position and the frame's translation at the start;
            // returning true is what brings the MOVE and UP events of this gesture here.
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                startX = frame.getTranslationX();
                startY = frame.getTranslationY();
                dragged = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                // A move counts as a drag only past 8 dp in either axis (16 px at density 2); once
                // set, dragged stays true until the next DOWN.
                if (Math.abs(dx) > 8 * density || Math.abs(dy) > 8 * density) {
                    dragged = true;
                }
                if (dragged) {
                    // The new offset is the start offset plus the finger's travel, clamped to plus
                    // or minus the display size so the ball cannot be pushed arbitrarily far off
                    // screen.
                    frame.setTranslationX(clamp(startX + dx, displaySize.x));
                    frame.setTranslationY(clamp(startY + dy, displaySize.y));
                }
                return true;
            case MotionEvent.ACTION_UP:
                // A gesture that never passed the drag threshold is a tap.
                if (!dragged) {
                    toggle();
                }
                return true;
            default:
                return false;
        }
    }

    private static float clamp(float value, int range) {
        return Math.max(-range, Math.min(range, value));
    }

    /**
     * Opening shows the buttons at once and grows the scale, 1 to 1.4; closing shrinks it back,
     * 1.4 to 1. The flag and currentScale change before the animation runs.
     */
    private void toggle() {
        float from = currentScale;
        float to;
        if (open) {
            scaleType = 2;
            to = from / OPEN_SCALE;
        } else {
            scaleType = 1;
            to = from * OPEN_SCALE;
            controls.setVisibility(View.VISIBLE);
        }
        open = !open;
        currentScale = to;
        if (sbStatusBarView != null) {
            sbStatusBarView.barVisible = false;
        }
        // The animation runs on top of the frame's current scale, so it goes from 1 to the ratio
        // to/from, scaling about the frame's centre.
        ScaleAnimation animation = new ScaleAnimation(1f, to / from, 1f, to / from,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(200);
        final YLSoundBallCompleteListener completeListener = new YLSoundBallCompleteListener(this);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {}
            @Override public void onAnimationRepeat(Animation animation) {}
            // A ScaleAnimation only changes how the frame is drawn, so when it ends the frame's
            // own scale is set to the new value to keep that size.
            @Override public void onAnimationEnd(Animation animation) {
                frame.setScaleX(currentScale);
                frame.setScaleY(currentScale);
                completeListener.onComplete();
            }
        });
        frame.startAnimation(animation);
    }

    /**
     * The last step of closing: the control buttons go away.
     */
    void hideControls() {
        controls.setVisibility(View.GONE);
    }
}
