package li.yapp.sdk.fragment.home;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.request.RequestOptions;

import java.util.concurrent.ExecutionException;

import jp.pellavo.render.NGLRender;
import jp.pellavo.render.NGLRenderProcess;
import jp.pellavo.render.NGLRenderSurfaceView;
import jp.pellavo.render.NGLRenderView;
import jp.pellavo.ui.NGLGraphics;
import jp.pellavo.ui.NGLImage;
import jp.pellavo.util.NGLRect;
import jp.pellavo.util.NGLSize;

import li.yapp.sdk.config.YLRouter;
import li.yapp.sdk.fragment.YLBaseFragment;
import li.yapp.sdk.model.gson.YLCommonEntry;
import li.yapp.sdk.model.gson.YLLink;
import li.yapp.sdk.model.gson.fragmented.YLHomeJSON;
import li.yapp.sdk.module.GlideApp;
import li.yapp.sdk.util.YLGsonUtil;

/**
 * Full-screen slideshow of the feed's entry images drawn on a SurfaceView, each image zooming in
 * before the next.
 */
public class YLHomeMosaicFragment extends YLBaseFragment {
    private YLHomeJSON.Feed feed;
    // loads the entry images; onDestroyView cancels it
    private AsyncTask loader;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Without arguments feed stays null, and Process.onEnter() reads feed.entry.
        if (args != null) {
            String feedJson = args.getString("feed");
            feed = YLGsonUtil.gson().fromJson(feedJson, YLHomeJSON.Feed.class);
        }

        SurfaceView surfaceView = new SurfaceView(getContext());
        NGLRenderSurfaceView view = new NGLRenderSurfaceView("1", surfaceView);
        view.resolution = NGLRenderSurfaceView.Resolution.NONE;
        view.scale = NGLRenderSurfaceView.Scale.NONE;
        view.setFrameRate(60);
        view.nextProcess = new Process();
        view.start();

        return surfaceView;
    }

    private class Process extends NGLRenderProcess {
        int currentIndex;
        int frameCounter;
        int pageCount;

        NGLImage[] images;
        NGLImage renderedImage;
        NGLImage currentImage;

        double zoomScale;

        GestureDetector gestureDetector;

        boolean autoAdvance;

        public Process() {
            this.currentIndex = 0;
            this.frameCounter = 0;
            this.images = null;
            // Zoom starts at 1% of full size; case 3 in onUpdate() grows it.
            this.zoomScale = 0.01;
            this.autoAdvance = true;
        }

        // sets up the gesture detector and starts loading all entry images in the background
        @Override
        public final void onEnter() {
            pageCount = feed.entry.size();
            images = new NGLImage[pageCount];

            // GestureDetector's constructor needs a thread with a Looper. Until this Runnable has
            // run, gestureDetector stays null and touches skip it.
            NGLRender.post(new Runnable() {
                @Override
                public void run() {
                    gestureDetector = new GestureDetector(YLHomeMosaicFragment.this.getContext(), new GestureListener());
                }
            });

            loader = new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] objects) {
                    return loadImages();
                }

                private Void loadImages() {
                    // AsyncTask reuses its threads, which keep the Looper of an earlier load.
                    if (Looper.myLooper() == null) {
                        Looper.prepare();
                    }

                    try {
                        // Images load one after another, each get() blocking until Glide finishes.
                        // Cancelling the task, when the screen is left, ends the loop.
                        for (int i = 0; i < pageCount && !isCancelled(); i++) {
                            Bitmap bitmap;
                            try {
                                bitmap = GlideApp.with(YLHomeMosaicFragment.this.getActivity()).asBitmap().load(feed.entry.get(i).content._src)
                                        // onExit recycles the images, so Glide must not hand the same bitmap out again.
                                        .apply(RequestOptions.skipMemoryCacheOf(true)).submit().get();
                            } catch (ExecutionException e) {
                                // A slide that fails to load is shown blank so the others stay in place.
                                bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                            }
                            // After the cancel, onExit may already have released the slides.
                            synchronized (images) {
                                if (isCancelled())
                                    bitmap.recycle();
                                else
                                    images[i] = NGLImage.ofBitmap(bitmap);
                            }
                        }
                    } catch (InterruptedException e) {
                    }

                    return null;
                }
            }.execute();
        }

        // per-frame state machine: show, zoom in, wait, then move on to the next image
        @Override
        public final void onUpdate() {
            NGLRenderView renderView = (NGLRenderView)getRender();
            View v = renderView.view;

            switch (getState()) {
                case 0: {
                    // Waits, without touching renderedImage, until the image at currentIndex has
                    // loaded.
                    if (images[currentIndex] == null)
                        return;

                    // Scaled with Crop to the view's current size; case 2 rebuilds it for each new
                    // index.
                    currentImage = NGLImage.scaleTo(images[currentIndex], new NGLSize(v.getWidth(), v.getHeight()), NGLImage.Scale.Crop);
                    setNextState(1);
                }
                break;

                case 1: {
                    if (autoAdvance)
                        setNextState(2);
                }
                break;

                case 2: {
                    // Like state 0, waits until the image has loaded.
                    if (images[currentIndex] == null)
                        return;

                    // The previous slide's scaled copy is no longer drawn.
                    if (currentImage != null)
                        currentImage.release();
                    currentImage = NGLImage.scaleTo(images[currentIndex], new NGLSize(v.getWidth(), v.getHeight()), NGLImage.Scale.Crop);
                    zoomScale = 0.01;
                    setNextState(3);
                }
                break;

                case 3: {
                    // Grows 10% per call from 0.01: 1.1^49 is about 107, so full size is passed on
                    // the 49th call and clamped to 1.0.
                    zoomScale += zoomScale * 0.1;

                    if (zoomScale > 1.0) {
                        zoomScale = 1.0;
                        setNextState(4);
                    }
                }
                break;

                // Chooses between state 5, whose case waits before moving on, and state 1, whose case
                // waits for a fling, depending on autoAdvance.
                case 4: {
                    if (autoAdvance)
                        setNextState(5);
                    else
                        setNextState(1);
                }
                break;

                case 5: {
                    frameCounter++;

                    // Holds the fully zoomed image for 61 calls of onUpdate() before moving on.
                    if (frameCounter > 60) {
                        frameCounter = 0;
                        // Wraps from the last entry back to 0.
                        if (autoAdvance) currentIndex = (currentIndex + 1) % pageCount;
                        setNextState(1);
                    }
                }
                break;
            }

            if (renderedImage != null)
                renderedImage.release();

            // renderedImage is rebuilt from currentImage and zoomScale on every call that gets
            // past case 0.
            renderedImage = NGLImage.scale(currentImage, (float)zoomScale);
        }

        // draws the scaled image over the whole canvas
        @Override
        public final void onDraw() {
            NGLRenderView renderView = (NGLRenderView)getRender();
            NGLGraphics g = renderView.getGraphics();

            if (currentImage != null && currentImage.bitmap != null) {
                Canvas canvas = g.canvas;
                g.drawImageInRect(renderedImage, new NGLRect(0, 0, canvas.getWidth(), canvas.getHeight()));
            }
        }

        // releases the loaded images
        @Override
        public final void onExit() {
            // Slots whose load has not finished are null and skipped.
            synchronized (images) {
                for (NGLImage image : images) {
                    if (image != null)
                        image.release();
                }
            }

            if (currentImage != null)
                currentImage.release();
            if (renderedImage != null)
                renderedImage.release();
        }

        // any touch stops the automatic slideshow
        @Override
        public final void onTouch(MotionEvent e) {
            super.onTouch(e);

            // Only the constructor sets autoAdvance to true, so after the first touch the
            // slideshow stays manual. Setting zoomScale to 1.0 cuts any running zoom to full size.
            autoAdvance = false;
            zoomScale = 1.0;

            if (gestureDetector != null)
                gestureDetector.onTouchEvent(e);
        }

        private class GestureListener implements GestureDetector.OnGestureListener {
            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Flings count only while getState() returns 1, the case that does nothing once
                // autoAdvance is off.
                if (getState() == 1) {
                    // A fling to the right goes back one entry; adding pageCount keeps the result
                    // non-negative, so index 0 of 5 becomes 4.
                    if (velocityX > 0)
                        currentIndex = (currentIndex + pageCount - 1) % pageCount;
                    else
                        currentIndex = (currentIndex + 1) % pageCount;
                    setNextState(2);
                }

                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Only the first link is checked; a null or empty href ignores the tap, otherwise
                // the whole entry is routed.
                YLCommonEntry entry = feed.entry.get(currentIndex);
                if (entry.link != null && !entry.link.isEmpty()) {
                    YLLink link = entry.link.get(0);
                    if (link._href != null && !link._href.isEmpty()) {
                        YLRouter.redirectToActivity(YLHomeMosaicFragment.this.getActivity(), YLHomeMosaicFragment.this.getRequestCacheObservable(), entry);
                    }
                }

                return false;
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelled before the render thread's onExit releases the slides.
        if (loader != null)
            loader.cancel(true);
        NGLRender.releaseAll();
    }
}
