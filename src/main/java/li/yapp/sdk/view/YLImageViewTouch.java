/*
 * Extends a pinch-zoom image view so an outside listener hears every zoom step. A zoom animation
 * that ends below the minimum scale springs back to that minimum.
 */
package li.yapp.sdk.view;

import android.content.Context;
import android.util.AttributeSet;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

/**
 * ImageViewTouch with zoom animation listener.
 */
public class YLImageViewTouch extends ImageViewTouch {
    private OnZoomListener zoomListener;

    public YLImageViewTouch(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public void setZoomListener(OnZoomListener listener){
        this.zoomListener = listener;
    }

    @Override
    protected void onZoomAnimationCompleted(float scale) {
        // Only an animation that finishes under the minimum scale is acted on. The listener then
        // gets the scale the animation ended at, not the minimum it is being returned to.
        if(scale < getMinScale()){
            zoomTo(getMinScale(), 50);
            if(zoomListener != null){
                zoomListener.OnZoomAnimationCompleted(scale);
            }
        }
    }

    @Override
    protected void onZoom(float scale) {
        if(zoomListener != null){
            zoomListener.OnZoom(scale);
        }
    }

    public interface OnZoomListener {
        void OnZoomAnimationCompleted(float scale);
        void OnZoom(float scale);
    }
}
