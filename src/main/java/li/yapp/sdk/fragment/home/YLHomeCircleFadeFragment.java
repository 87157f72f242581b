/*
 * Shows the home feed's entry images as a full-screen slideshow drawn on a SurfaceView by an NGL
 * render view. Slides change through a circular mask that grows or shrinks. onCreateView reads the
 * feed JSON and the fade direction from the arguments, then starts the render view with the inner
 * Process. Process loads every image in onEnter, advances a small state machine in onUpdate and
 * draws the current pair of images in onDraw. Slides advance on their own until the first touch.
 * After that only flings change slides, and a tap opens the current entry through YLRouter.
 */
package li.yapp.sdk.fragment.home;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.request.RequestOptions;

import io.reactivex.Observable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.ExecutionException;

import jp.pellavo.render.NGLRender;
import jp.pellavo.render.NGLRenderProcess;
import jp.pellavo.render.NGLRenderSurfaceView;
import jp.pellavo.render.NGLRenderView;
import jp.pellavo.ui.NGLGraphics;
import jp.pellavo.ui.NGLImage;
import jp.pellavo.util.NGLSize;

import li.yapp.sdk.config.YLRouter;
import li.yapp.sdk.fragment.YLBaseFragment;
import li.yapp.sdk.model.gson.YLCommonEntry;
import li.yapp.sdk.model.gson.YLLink;
import li.yapp.sdk.model.gson.fragmented.YLHomeJSON;
import li.yapp.sdk.module.GlideApp;
import li.yapp.sdk.util.YLGsonUtil;

public class YLHomeCircleFadeFragment extends YLBaseFragment {

    /**
     * Only "fadeIn" is stored here; the "feed" JSON string that onCreateView reads must be put
     * into the same bundle by the caller.
     */
    public static YLHomeCircleFadeFragment newInstance(boolean fadeIn) {

        YLHomeCircleFadeFragment fragment = new YLHomeCircleFadeFragment();

        Bundle args = new Bundle();
        args.putBoolean("fadeIn", fadeIn);
        fragment.setArguments(args);

        return fragment;
    }

    private YLHomeJSON.Feed feed;
    private boolean fadeIn = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle args = getArguments();

        if (args != null) {
            String json = args.getString("feed");
            feed = YLGsonUtil.gson().fromJson(json, YLHomeJSON.Feed.class);
        }

        fadeIn = args.getBoolean("fadeIn");

        SurfaceView surfaceView = new SurfaceView(getContext());

        // The render view drives Process through onEnter, onUpdate, onDraw, onTouch and onExit;
        // its frame rate is set to 30 below.
        NGLRenderSurfaceView renderView = new NGLRenderSurfaceView("1", surfaceView);

        renderView.resolution = NGLRenderSurfaceView.Resolution.NONE;
        renderView.scale = NGLRenderSurfaceView.Scale.NONE;
        renderView.setFrameRate(30);
        renderView.nextProcess = new Process();
        renderView.start();

        return surfaceView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        NGLRender.releaseAll();
    }

    /**
     * onCreateView reloads fadeIn from the arguments, so calling this before the view is created
     * has no lasting effect. onDraw reads the flag on each draw, so a later call takes effect on
     * the next draw.
     */
    public void setFadeIn() {
        fadeIn = true;
    }

    /**
     * States: 0 prepares the first slide, 1 idles, 2 prepares a transition, 3 blends, 4 commits
     * the new slide and 5 holds before auto-advancing.
     */
    private class Process extends NGLRenderProcess {

        private class GestureListener implements GestureDetector.OnGestureListener {

            @Override
            public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float velocityX, float v1) {

                // Flings are accepted only while idle, so a fling during a blend is ignored.
                if (getState() == 1) {

                    if (velocityX > 0) {
                        // A rightward fling goes back one slide with wrap-around: with 5 slides at
                        // index 0, (0 + 5 - 1) % 5 = 4. Adding slideCount keeps the operand
                        // non-negative, since Java's % keeps the sign.
                        nextIndex = (currentIndex + slideCount - 1) % slideCount;
                    } else {
                        nextIndex = (currentIndex + 1) % slideCount;
                    }

                    // The mask is centred on the touch point, and onDraw only fills in a default
                    // when center is null, so later transitions reuse this point.
                    center = getRender().getTouch().fingers[0].position;
                    setNextState(2);
                }

                return false;
            }

            @Override
            public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
                return false;
            }

            @Override
            public boolean onDown(MotionEvent motionEvent) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent motionEvent) {
            }

            @Override
            public boolean onSingleTapUp(MotionEvent motionEvent) {

                // Uses currentIndex, which is the slide last committed in state 4.
                YLCommonEntry entry = feed.entry.get(currentIndex);

                if (entry.link != null) {
                    YLLink link = entry.link.get(0);

                    if (link._href != null && !link._href.isEmpty()) {
                        YLRouter.redirectToActivity(YLHomeCircleFadeFragment.this.getActivity(),
                                getRequestCacheObservable(), entry);
                    }
                }

                return false;
            }

            @Override
            public void onLongPress(MotionEvent motionEvent) {
            }
        }

        int slideCount;

        /**
         * Cleared for good by the first touch; from then on, slides change only by fling.
         */
        boolean autoAdvance = true;
        int currentIndex = 0;
        int nextIndex = 0;
        int holdFrames = 0;

        NGLImage[] images = null;

        /**
         * Fraction of the current transition completed, from 0.01 up to 1.0.
         */
        double blendProgress = 0.01;
        /**
         * Grows by 0.01 each blending step, so the transition speeds up as it runs.
         */
        double blendSpeed = 0.01;

        NGLImage fromImage;
        NGLImage toImage;

        Point center;

        GestureDetector gestureDetector;

        @Override
        public final void onEnter() {

            slideCount = feed.entry.size();
            images = new NGLImage[slideCount];

            // GestureDetector creates a Handler and needs a thread with a Looper, so it is built
            // through NGLRender.post. onTouch skips gesture detection until it exists.
            NGLRender.post(new Runnable() {
                @Override
                public void run() {

                    gestureDetector = new GestureDetector(YLHomeCircleFadeFragment.this.getContext(),
                            new GestureListener());
                }
            });

            // 全画像を読み込み終えるまで待機する
            List<NGLImage> imageList = Observable.fromIterable(feed.entry).subscribeOn(Schedulers.io())
                .map(new Function<YLHomeJSON.Entry, Bitmap>() {
                    @Override
                    public Bitmap apply(YLHomeJSON.Entry entry) throws InterruptedException, ExecutionException {
                        try {
                            return GlideApp.with(YLHomeCircleFadeFragment.this.getActivity()).asBitmap().load(entry.content._src)
                                    // onExit recycles the images, so Glide must not hand the same bitmap out again.
                                    .apply(RequestOptions.skipMemoryCacheOf(true)).submit().get();
                        } catch (ExecutionException e) {
                            // A slide that fails to load is shown blank so the others stay in place.
                            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                        }
                    }
                })
                .map(new Function<Bitmap, NGLImage>() {
                    @Override
                    public NGLImage apply(Bitmap bitmap) {
                        return NGLImage.ofBitmap(bitmap);
                    }
                })
                .toList().blockingGet();

            // map keeps the order of a single sequential stream, so images[i] matches
            // feed.entry[i], which the tap handler's index relies on.
            images = imageList.toArray(new NGLImage[slideCount]);
        }

        @Override
        public final void onTouch(MotionEvent event) {
            super.onTouch(event);
            // A touch jumps any running blend to its end and stops auto-advance, so state 4
            // returns to idle instead of holding.
            blendProgress = 1.0;
            autoAdvance = false;
            if (gestureDetector != null) {
                gestureDetector.onTouchEvent(event);
            }
        }

        @Override
        public final void onExit() {
            // Releases both the loaded slide images and the two scaled copies made by
            // updateImages.
            for (NGLImage image : images) {
                if (image != null) {
                    image.release();
                }
            }

            if (fromImage != null) {
                fromImage.release();
                fromImage = null;
            }

            if (toImage != null) {
                toImage.release();
                toImage = null;
            }
        }

        @Override
        public final void onUpdate() {

            switch (getState()) {
                case 0:
                    // The state moves on even if images are missing; with both indices at 0, from
                    // and to are both the first slide, so it shows still.
                    setNextState(1);
                    if (images[currentIndex] == null || images[nextIndex] == null) {
                        break;
                    }

                    updateImages();
                    break;
                case 1:
                    if (!autoAdvance) {
                        break;
                    }

                    // Next slide with wrap-around: with 5 slides, index 4 goes to 0.
                    nextIndex = (currentIndex + 1) % slideCount;
                    setNextState(2);
                    break;
                case 2:
                    // Stays in state 2 until both images exist, then resets the blend and starts
                    // it.
                    if (images[currentIndex] == null || images[nextIndex] == null) {
                        break;
                    }

                    updateImages();
                    blendProgress = 0.01;
                    setNextState(3);
                    break;
                case 3:
                    // Starting at 0.01, the steps add 0.01, 0.02, 0.03 and so on. After 13 steps
                    // progress is 0.92 and after 14 it is 1.06, so a blend takes 14 updates.
                    blendProgress += blendSpeed;
                    blendSpeed += 0.01;

                    if (blendProgress > 1.0) {
                        blendProgress = 1.0;
                        // Resetting the speed here gives every transition the same acceleration
                        // from the start.
                        blendSpeed = 0.01;
                        setNextState(4);
                    }
                    break;
                case 4:
                    // The new slide becomes current; in manual mode it goes straight back to idle
                    // with no hold.
                    currentIndex = nextIndex;
                    if (autoAdvance) {
                        setNextState(5);
                    } else {
                        setNextState(1);
                    }
                    break;
                case 5:
                    holdFrames++;
                    // holdFrames counts onUpdate calls; the slide stays until the count passes 60,
                    // then the counter resets for the next hold.
                    if (holdFrames > 60) {
                        holdFrames = 0;
                        setNextState(1);
                    }
                    break;
            }
        }

        /**
         * Frees the previous scaled pair, then crops the source images to the view's size. The
         * images in images[] are left untouched so they can be scaled again.
         */
        private void updateImages() {
            View view = ((NGLRenderView) getRender()).view;

            if (fromImage != null) {
                fromImage.release();
            }

            if (toImage != null) {
                toImage.release();
            }

            fromImage = NGLImage.scaleTo(
                images[currentIndex], new NGLSize(view.getWidth(), view.getHeight()), NGLImage.Scale.Crop
            );
            toImage = NGLImage.scaleTo(
                images[nextIndex], new NGLSize(view.getWidth(), view.getHeight()), NGLImage.Scale.Crop
            );
        }

        @Override
        public final void onDraw() {
            if (fromImage == null || toImage == null) {
                return;
            }

            if (fromImage.bitmap == null || toImage.bitmap == null) {
                return;
            }

            // The default centre is the view's midpoint; >> 1 halves each dimension, so a
            // 1080x1920 view gives (540, 960).
            if (center == null) {
                View view = ((NGLRenderView) getRender()).view;
                center = new Point();
                center.x = view.getWidth() >> 1;
                center.y = view.getHeight() >> 1;
            }

            NGLGraphics g = ((NGLRenderView) getRender()).getGraphics();

            Canvas c = g.canvas;

            // With fadeIn, the new slide appears inside a mask whose size grows from 0 to twice
            // the canvas width; at width 1080 and progress 0.5 the size is 1080.
            if (fadeIn) {
                g.drawImage(fromImage);
                g.drawMaskedImage(toImage, center.x, center.y, (int) (c.getWidth() * 2 * blendProgress));
            } else {
                // Otherwise the old slide is drawn inside a mask shrinking toward 0 over the new
                // slide; at progress 0.25 and width 1080 the size is 1620.
                g.drawImage(toImage);
                g.drawMaskedImage(fromImage, center.x, center.y, (int) (c.getWidth() * 2 * (1.0 - blendProgress)));
            }
        }
    }
}
