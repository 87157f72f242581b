/*
 * Image helpers. The first loads a remote bitmap into an ImageView with Glide and a fade-in, and
 * for the two custom view classes keeps the view's height tied to its width by a ratio. Another
 * reads a target size encoded in dot-separated parts of an asset file name. Others bridge the
 * alpha API split across platform versions. Size carries the width and height, with -1 meaning
 * unset.
 */
package li.yapp.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import java.util.List;

import li.yapp.sdk.module.GlideApp;
import li.yapp.sdk.view.YLImageButton;
import li.yapp.sdk.view.YLImageView;

public class YLImageUtil {
    private static final String simpleName = YLImageUtil.class.getSimpleName();

    @Deprecated
    static public void setImageWithUri(final Activity ctx, final ImageView image, String path) {
        // A null or empty path leaves the view and its current image untouched.
        if (path == null || path.equals("")) {
            return;
        }

        // Clears the old image before starting the load, so the view stays empty until the bitmap
        // arrives; a bitmap in the memory cache arrives during the load call.
        image.setImageDrawable(null);

        // Glideで読み込み、読み込み完了後にフェードインで表示する
        GlideApp.with(ctx).asBitmap().load(path).into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                image.setImageBitmap(resource);
                AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
                // A 300 ms fade from fully transparent to opaque, started each time a bitmap is
                // delivered.
                animation.setDuration(300);
                image.startAnimation(animation);
            }
        });
        // The test uses equals on the runtime class, so subclasses of YLImageView or YLImageButton
        // get no height adjustment.
        Class clazz = image.getClass();
        // YLImageViewとYLImageButtonの場合のみ比率に合わせて高さを調整する
        if (clazz.equals(YLImageView.class)) {
            final YLImageView viewRef = (YLImageView)image;
            // The listener is never removed, so it runs before every draw for the life of the
            // view. Returning true lets each draw proceed.
            viewRef.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    if (viewRef.getRatio() != 0.0f) {
                        // Width 300 and ratio 0.5 give height 150. A ratio of 0 turns the
                        // adjustment off.
                        int adjustHeight = Math.round(viewRef.getMeasuredWidth()*viewRef.getRatio());
                        // Layout params are reassigned only when the height differs, so a settled
                        // view does not request a new layout on each frame.
                        if (adjustHeight != viewRef.getMeasuredHeight()) {
                            ViewGroup.LayoutParams layoutParams = viewRef.getLayoutParams();
                            layoutParams.height = adjustHeight;
                            viewRef.setLayoutParams(layoutParams);
                        }
                    }
                    return true;
                }
            });
        } else if (clazz.equals(YLImageButton.class)) {
            final YLImageButton buttonRef = (YLImageButton)image;
            buttonRef.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    if (buttonRef.getRatio() != 0.0f) {
                        // Unlike the ImageView branch, the button reassigns its layout params on
                        // every pre-draw even when the height already matches.
                        int adjustHeight = Math.round(buttonRef.getMeasuredWidth()*buttonRef.getRatio());
                        ViewGroup.LayoutParams layoutParams = buttonRef.getLayoutParams();
                        layoutParams.height = adjustHeight;
                        buttonRef.setLayoutParams(layoutParams);
                    }
                    return true;
                }
            });
        }
    }



    /**
     * 指定したパスの画像のサイズを返す
     * @param context Context
     * @param path String
     * @return Size
     */

    public static Size parseImageUrlToSize(Context context, String path) {
        // パスが空の場合
        if (path == null) {
            return null;
        }

        YLUri uri = new YLUri(context, path);
        // アセットではない場合
        if (!uri.isYappliAsset()) {
            // Only asset URLs carry size data in their file name, so any other URL gives null
            // instead of a Size.
            return null;
        }

        List<String> paths = uri.getHttpUrl().pathSegments();
        String[] parts = paths.get(paths.size()-1).split("\\.");
        // 画像ファイルの名前のURLが想定外の場合
        if (parts.length != 8) {
            return null;
        }
        // A non-numeric piece throws NumberFormatException, and a source width of 0 makes the
        // division below throw ArithmeticException. Neither is caught.
        int original_width = Integer.parseInt(parts[3]);
        int original_height = Integer.parseInt(parts[4]);
        int width  = Integer.parseInt(parts[5]);

        // Integer arithmetic keeps the source aspect ratio: source 1200x800 with width 600 gives
        // (800 * 600) / 1200 = 400.
        int height = (original_height * width) / original_width; // 元の縦横比を保持する

        return new Size(width, height);
    }


    public static void setImageAlpha(ImageView imageView, int alpha) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            // Before Jelly Bean the int 0-255 image alpha goes through the older setAlpha(int)
            // overload.
            imageView.setAlpha(alpha);
        } else {
            imageView.setImageAlpha(alpha);
        }
    }
    public static int getImageAlpha(ImageView imageView) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            // On old platforms this reads the view's float alpha (0.0-1.0) and scales it to 0-255,
            // truncating, so 0.5 reads as 127.
            return (int) (imageView.getAlpha() * 255.0f);
        } else {
            return imageView.getImageAlpha();
        }
    }

    static public class Size {
        private  int width = -1;
        private int height = -1;
        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }
        public int getWidth() {
            return this.width;
        }
        public int getHeight() {
            return this.height;
        }
        public boolean isEmpty() {
            // True when either side is zero or negative, including the -1 defaults.
            return this.width <= 0 || this.height <= 0;
        }
    }
}
