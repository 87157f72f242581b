/*
 * Robolectric shadow that gives every SurfaceView an in-memory holder so app code can draw to it
 * without a real surface. Attaching registers two listeners: a global-layout listener that creates
 * the surface the first time the view has a positive size, and a detach listener that destroys it
 * and unregisters both. Drawing goes lockCanvas, then unlockCanvasAndPost, which snapshots the
 * buffer into posted. The holder's monitor guards buffer, size and posted, so frame() can read
 * while the app draws on another thread.
 */
package li.yapp.sdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's display under a SurfaceView: Robolectric has no surfaces, so this gives each
 * SurfaceView a bitmap that the app draws into through its holder. The surface is created once the
 * view is laid out and destroyed when it leaves the window; the last frame posted is what the
 * screen shows (see {@link #frame()}).
 */
@Implements(SurfaceView.class)
public class SurfaceScreen extends ShadowSurfaceView {
    /**
     * Robolectric injects the SurfaceView this shadow stands behind, which supplies the size and
     * view tree the listeners use.
     */
    @RealObject
    private SurfaceView view;
    /**
     * One holder per view, so every getHolder call returns the same instance and callbacks added
     * before layout still receive surfaceCreated.
     */
    private final Holder holder = new Holder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Implementation
    @Override
    protected void onAttachedToWindow() {
        // Global layout fires on every pass; the created flag limits it to one create per attach,
        // and a view laid out at 0x0 waits for a later pass.
        final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (view.getWidth() > 0 && view.getHeight() > 0 && !holder.created) {
                    holder.create(view.getWidth(), view.getHeight());
                }
            }
        };
        view.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // Destroy comes before unregistering so callbacks still hear surfaceDestroyed;
                // removing both listeners keeps a later re-attach from stacking a second pair.
                holder.destroy();
                v.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                v.removeOnAttachStateChangeListener(this);
            }
        });
    }

    /** The last frame the app posted, or null. */
    public Bitmap frame() {
        // Uses the same monitor as the holder's synchronized methods, so a post cannot replace
        // posted halfway through the copy; the caller gets its own bitmap.
        synchronized (holder) {
            return holder.posted == null ? null : holder.posted.copy(Bitmap.Config.ARGB_8888, false);
        }
    }

    private final class Holder implements SurfaceHolder {
        private final List<Callback> callbacks = new ArrayList<>();
        private boolean created;
        private int width;
        private int height;
        private Bitmap buffer;
        private Bitmap posted;

        void create(int width, int height) {
            created = true;
            setFixedSize(width, height);
            // Dispatch runs over a copy, so a callback may add or remove callbacks without a
            // ConcurrentModificationException.
            for (Callback callback : new ArrayList<>(callbacks)) {
                callback.surfaceCreated(this);
                // A 320x480 view yields surfaceChanged(this, RGBA_8888, 320, 480), right after
                // surfaceCreated for the same callback.
                callback.surfaceChanged(this, PixelFormat.RGBA_8888, width, height);
            }
        }

        void destroy() {
            // A view detached before its first layout sends nothing; buffer and posted are kept,
            // so frame() still shows the last frame after detach.
            if (created) {
                created = false;
                for (Callback callback : new ArrayList<>(callbacks)) {
                    callback.surfaceDestroyed(this);
                }
            }
        }

        @Override
        public void addCallback(Callback callback) {
            callbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void setType(int type) {
        }

        @Override
        public synchronized void setFixedSize(int width, int height) {
            // Non-positive sizes are ignored; the same size keeps the buffer and its pixels, while
            // a new size allocates a blank bitmap and drops what was drawn.
            if (width > 0 && height > 0 && (width != this.width || height != this.height)) {
                this.width = width;
                this.height = height;
                buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
        }

        @Override
        public void setSizeFromLayout() {
        }

        @Override
        public void setFormat(int format) {
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }

        @Override
        public Canvas lockCanvas() {
            return lockCanvas(null);
        }

        @Override
        public synchronized Canvas lockCanvas(Rect dirty) {
            // Returns null before create and after destroy, so drawing loops must check; the
            // canvas writes straight into buffer and the dirty rect is ignored.
            return created && buffer != null ? new Canvas(buffer) : null;
        }

        @Override
        public synchronized void unlockCanvasAndPost(Canvas canvas) {
            // Snapshots the whole buffer whatever canvas is passed, so drawing after this post
            // stays out of frame() until the next post.
            posted = buffer.copy(Bitmap.Config.ARGB_8888, false);
        }

        @Override
        public synchronized Rect getSurfaceFrame() {
            // Before any positive size is set this is the empty rect (0, 0, 0, 0).
            return new Rect(0, 0, width, height);
        }

        @Override
        public Surface getSurface() {
            return null;
        }
    }
}
