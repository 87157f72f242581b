/*
 * Shows a camera picture on a SurfaceView that it fills. Starting needs two things that can come
 * in either order: a start() call with a camera source, which sets startRequested, and the
 * surface's creation, which sets surfaceAvailable. Whichever comes second calls startIfReady(),
 * which starts the source on the surface once and clears the request.
 */
package li.yapp.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.android.gms.vision.CameraSource;

import java.io.IOException;

/**
 * Shows the camera's picture: starts the camera source on its surface once the surface exists,
 * and stops or releases it with the screen.
 */
public class YLCameraSourcePreview extends ViewGroup {
    private final SurfaceView surfaceView;
    private boolean startRequested;
    private boolean surfaceAvailable;
    private CameraSource cameraSource;

    public YLCameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // If start() came first, this is where the camera actually starts; an IOException
                // from the camera is only printed.
                surfaceAvailable = true;
                try {
                    startIfReady();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                surfaceAvailable = false;
            }
        });
        addView(surfaceView);
    }

    /**
     * Passing null stops the source held so far before the field is cleared; with a source, the
     * start waits for the surface if it does not exist yet.
     */
    public void start(CameraSource cameraSource) throws IOException {
        if (cameraSource == null) {
            stop();
        }
        this.cameraSource = cameraSource;
        if (cameraSource != null) {
            startRequested = true;
            startIfReady();
        }
    }

    public void stop() {
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    /**
     * Frees the source and drops it, so later stop() and startIfReady() calls do nothing until
     * start() is given a new one.
     */
    public void release() {
        if (cameraSource != null) {
            cameraSource.release();
            cameraSource = null;
        }
    }

    /**
     * Clearing startRequested after the start keeps a later surfaceCreated, for example after the
     * surface is destroyed and rebuilt, from starting the same source again.
     */
    private void startIfReady() throws IOException {
        if (startRequested && surfaceAvailable && cameraSource != null) {
            cameraSource.start(surfaceView.getHolder());
            startRequested = false;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The only child is laid out to cover this view's whole area, given in its own
        // coordinates.
        surfaceView.layout(0, 0, right - left, bottom - top);
    }
}
