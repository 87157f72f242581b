/*
 * FrameLayout that paints a coloured border with a width for each side around its content, and can
 * draw a background image fetched with Glide, either tiled or drawn once. The border widths also
 * set the padding, so children sit inside the frame. onSizeChanged and setBorder keep the outer
 * and inner rectangles in step under the view's monitor. The image becomes a BitmapDrawable only
 * once a size is known; until then, and after detach, each onDraw requests it again.
 */
package li.yapp.sdk.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import li.yapp.sdk.module.GlideApp;
import li.yapp.sdk.util.YLStringUtil;

public class YLBorderLayout extends FrameLayout {
    private static final String TAG = YLBorderLayout.class.getSimpleName();
    Paint borderPaint;

    Paint maskPaint;
    Paint layerPaint;

    int borderColor = 0;
    int borderTop = 0;
    int borderBottom = 0;
    int borderRight = 0;
    int borderLeft = 0;

    Context context;
    /** 背景リピートイメージのURL*/
    String repeatImageUrl;
    /** 背景ビットマップドローアブル */
    BitmapDrawable backgroundDrawable = null;
    /** 背景イメージをリピートさせるかどうか */
    boolean repeatBackground = true;

    Rect layoutRect;
    RectF layoutRectF;

    Rect innerRect;
    RectF innerRectF;

    public YLBorderLayout(Context context) {
        super(context);
        initPaints();
        updatePaintColors();
    }

    public YLBorderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
        updatePaintColors();
    }

    /**
     * setWillNotDraw(false) is needed because a FrameLayout skips onDraw by default, and the
     * border is painted there. The mask paint uses DST_OUT, which erases the destination wherever
     * it draws.
     */
    private void initPaints() {
        borderPaint = new Paint();
        maskPaint = new Paint();
        PorterDuffXfermode mode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
        maskPaint.setXfermode(mode);
        layerPaint = new Paint();
        setWillNotDraw(false);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        synchronized (this){
            layoutRect = new Rect(0, 0, w, h);
            layoutRectF = new RectF(layoutRect);

            // The border widths are read here and again in setBorder once the view has a size.
            innerRect = new Rect(borderLeft, borderTop, w-borderRight, h-borderBottom);
            innerRectF = new RectF(innerRect);

            // The load captures this rect, so the drawable it builds matches the new size.
            updateBackgroundBitmapDrawable(layoutRect);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Without a drawable, this call starts a load whose callback invalidates the view, so the
        // background appears on a later frame.
        if (backgroundDrawable == null) {
            updateBackgroundBitmapDrawable(layoutRect);
        } else {
            canvas.save();
            backgroundDrawable.draw(canvas);
            canvas.restore();
        }

        // アルファ付きレイヤー + フルカラーレイヤー
        int count = canvas.saveLayer(layoutRectF, layerPaint, 12);
        canvas.saveLayer(innerRectF, maskPaint, 0);
        canvas.drawPaint(maskPaint);
        canvas.saveLayer(layoutRectF, borderPaint, 0);
        canvas.drawPaint(borderPaint);
        super.onDraw(canvas);
        canvas.restoreToCount(count);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops this view's reference to the drawable; if the view is attached again, onDraw loads
        // it again.
        backgroundDrawable = null;
    }

    /**
     * ボーダーの色を設定します。
     * @param color ボーダーの色
     */
    public void setBorderColor(int color) {
        borderColor = color;
        updatePaintColors();
    }


    /**
     * Null or empty input leaves the border unchanged; the converted array is read as left, top,
     * right, bottom.
     */
    public void setCSSBorder(String cssPosition, float screenDensity){
        if (cssPosition == null || cssPosition.isEmpty()) {
            return;
        }
        int[] borderInts = YLStringUtil.cssPositionToAndroidPosition(cssPosition, screenDensity);
        setBorder(borderInts[0], borderInts[1], borderInts[2], borderInts[3]);
    }
    /**
     * ボーダーの幅を設定します。
     * @param left ボーダーの左幅
     * @param top ボーダーの上幅
     * @param right ボーダーの右幅
     * @param bottom ボーダーの下幅
     */
    public void setBorder(int left, int top, int right, int bottom) {
        borderTop = top;
        borderBottom = bottom;
        borderLeft = left;
        borderRight = right;
        // Padding equal to the border widths keeps children inside the frame.
        setPadding(borderLeft, borderTop, borderRight, borderBottom);
        synchronized (this) {
            // Before the first layout there is no size, so onSizeChanged builds the inner rect
            // later from these fields.
            if (layoutRect != null) {
                innerRect = new Rect(borderLeft, borderTop,
                        layoutRect.width() - borderRight, layoutRect.height() - borderBottom);
                innerRectF = new RectF(innerRect);
            }
        }
        updatePaintColors();
        invalidate();
    }

    /**
     * ボーダーの色を更新します。
     */
    private void updatePaintColors() {
        // ボーダーをくり抜くように色を付ける
        maskPaint.setColor(Color.parseColor("#FFFFFFFF"));
        // 上下左右のボーダーに色を付ける
        borderPaint.setColor(borderColor);
    }

    /**
     * ビットマップ画像でタイリングする場合に使うコンテキストとイメージのURLを設定します。
     * @param context 設定するコンテキスト
     * @param repeatImageUrl イメージのURL
     */
    public void setRepeatBackgroundImage(Context context, String repeatImageUrl) {
        this.context = context;
        this.repeatImageUrl = repeatImageUrl;
        updateBackgroundBitmapDrawable(layoutRect);
    }


    /**
     * Does nothing until both a context and a URL are set. rect may be null before layout; the
     * loaded bitmap then produces no drawable, and onDraw asks again.
     */
    public void updateBackgroundBitmapDrawable(Rect rect) {
        if (this.context == null || repeatImageUrl == null) return;

        GlideApp.with(this.context)
            .asBitmap()
            .load(repeatImageUrl)
            .dontTransform()
            .dontAnimate()
            .into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, Transition transition) {
                    createBackgroundDrawable(resource, rect);
                    postInvalidate();
                }
            });
    }

    /**
     * Synchronized on the view, like the rect updates. The image is scaled to the rect width and
     * the height keeps the aspect ratio: a 200x100 bitmap for a 400-wide rect becomes 400x200.
     * Tiled mode repeats that scaled bitmap across the whole rect; otherwise an unscaled copy is
     * stretched into 400x200 bounds at the top left.
     */
    private synchronized void createBackgroundDrawable(Bitmap bitmap, Rect rect) {
        BitmapDrawable drawable = null;
        if (bitmap != null && !bitmap.isRecycled() && rect != null) {
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
            int width = rect.width();
            int height = bitmapHeight * width/ bitmapWidth;
            if (repeatBackground) {
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, false);
                drawable = new BitmapDrawable(context.getResources(), scaled);
                drawable.setBounds(rect);
                drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            } else {
                Bitmap copied = Bitmap.createBitmap(bitmap);
                drawable = new BitmapDrawable(context.getResources(), copied);
                drawable.setBounds(new Rect(0, 0, width, height));
            }
        }
        backgroundDrawable = drawable;
    }


    /**
     * With the URL gone, later loads return early and onDraw draws no background.
     */
    public void clearRepeatBackgroundImage() {
        repeatImageUrl = null;
        backgroundDrawable = null;
    }

    /**
     * Takes effect on the next drawable that is built; the current one is kept.
     */
    public void setRepeatBackgroundImage(boolean repeat) {
        this.repeatBackground = repeat;
    }
}
