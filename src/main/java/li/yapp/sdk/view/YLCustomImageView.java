/*
 * Stacks two tinted copies of one icon in a frame. The "-selected.png" variant is tinted with the
 * second color and the plain icon with the first, and both are loaded asynchronously through
 * Glide. The selected layer is added first, so it is child 0, and the plain layer is child 1,
 * drawn on top. setAlpha splits one alpha value between the two children so they cross-fade, and
 * select and isSelect write and read that split. load must have run first, because those methods
 * index the children directly.
 */
package li.yapp.sdk.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.module.GlideApp;

/**
 * 通常時のアイコンと選択時のアイコン（-selected.png）を重ねて表示するビュー。
 *
 * どちらの画像も読み込み時に指定した色で染められる。
 * select() はアルファ値の操作でどちらのアイコンを見せるかを切り替えるだけで、
 * select で色が変わるようなことはない。
 */
public class YLCustomImageView extends FrameLayout {

    public YLCustomImageView(Context context) {
        this(context, null);
    }

    public YLCustomImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public YLCustomImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Clearing the old children keeps repeated loads from piling up layers. The order of the two
     * addView calls fixes the child indices that setAlpha and isSelect depend on. The same
     * callback goes to both layers, so it can run once for each image that finishes loading.
     */
    public void load(String iconPath, int color1, int color2, Runnable callback) {
        removeAllViews();
        addView(createIconView(YLApplication.getIconPath(iconPath),true, color2, callback));
        addView(createIconView(YLApplication.getIconPath(iconPath),false, color1, callback));
    }

    private ImageView createIconView(String src,boolean isSelected, final int color, final Runnable callback) {
        final ImageView iv = new ImageView(getContext());
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setAdjustViewBounds(true);
        iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Only a path ending exactly in ".png" gets the suffix: "home.png" becomes
        // "home-selected.png", while "home.PNG" or "home.png?x=1" is loaded unchanged for both
        // layers.
        String url = isSelected ? src.replaceFirst("\\.png$", "-selected.png") : src;
        GlideApp.with(getContext())
                .asBitmap()
                .load(url)
                .into(new SimpleTarget<Bitmap>() {
                    @Override public void onResourceReady(Bitmap b, Transition<? super Bitmap> transition) {
                        // The loaded bitmap is drawn onto a fresh ARGB_8888 bitmap through a
                        // SRC_ATOP filter. Every non-transparent pixel takes the given color, and
                        // the icon's alpha, which is its shape, is kept.
                        Bitmap result = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(result);
                        Paint paint = new Paint();
                        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
                        canvas.drawBitmap(b, 0, 0, paint);
                        iv.setImageBitmap(result);

                        if (callback != null) {
                            // 少し遅らせてから callback を呼ぶ
                            new Handler().postDelayed(callback, 100);
                        }
                    }
                });

        return iv;
    }

    @Override
    public void setAlpha(float alpha) {
        // Alpha 1 shows only child 0, the selected icon, and hides child 1; 0 does the reverse;
        // 0.3 gives 0.3 and 0.7. super is not called, so the frame's own alpha stays unchanged.
        getChildAt(0).setAlpha(alpha);
        getChildAt(1).setAlpha(1-alpha);
    }

    public void select(boolean b) {
        setAlpha(b ? 1 : 0);
    }

    public boolean isSelect() {
        // True only when the selected layer is at exactly 1, so a value in mid-fade such as 0.99
        // counts as not selected.
        return getChildAt(0).getAlpha() == 1;
    }
}
