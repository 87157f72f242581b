/*
 * Turns a whole two-finger scale gesture into at most one pinch-out or pinch-in callback.
 * onScaleBegin records the starting finger span, onScale keeps the latest span, and onScaleEnd
 * compares their ratio.
 */
package li.yapp.sdk.fragment.home;

import android.view.ScaleGestureDetector;

public class OnScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    private OnPinchOutListener pinchOutListener;
    private OnPinchInListener pinchInListener;
    private float startSpan;
    private float lastSpan;

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        lastSpan = detector.getCurrentSpan();
        return super.onScale(detector);
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        startSpan = detector.getCurrentSpan();
        lastSpan = startSpan;
        return super.onScaleBegin(detector);
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        // ピンチの判定はジェスチャー終了時に行う
        float scale = startSpan > 0 ? lastSpan / startSpan : 1f;
        // A ratio above 1.1 counts as pinch-out; a span going from 200 to 250 gives 1.25. A zero
        // start span yields 1 and fires nothing.
        if(scale > 1.1 && pinchOutListener != null) pinchOutListener.onPinchOut();
        // A span going from 200 to 150 gives 0.75, a pinch-in; ratios from 0.9 to 1.1 fire neither
        // listener.
        if(scale < 0.9 && pinchInListener != null) pinchInListener.onPinchIn();

        super.onScaleEnd(detector);
    }

    public void setOnPinchOutListener(OnPinchOutListener pinchOutListener) {
        this.pinchOutListener = pinchOutListener;
    }

    public void setOnPinchInListener(OnPinchInListener pinchInListener) {
        this.pinchInListener = pinchInListener;
    }

    public interface OnPinchOutListener {
        public void onPinchOut();
    }

    public interface OnPinchInListener {
        public void onPinchIn();
    }
}
