/*
 * Draws NGLImage bitmaps onto an Android Canvas, either one taken from an NGLImage or one assigned
 * to the public canvas field. Each draw method shifts its destination by the offset point. The
 * rect and scaled variants go through one helper that builds the source and destination
 * rectangles. Circle-masked drawing is composed in a static scratch bitmap, shared by every
 * instance, before it is copied out.
 */
package jp.pellavo.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import jp.pellavo.util.NGLRect;

public class NGLGraphics {
  public static int DEFAULT_MODE = 0;
  public static int MODE_ALT = 1;
  public static int MODE_THREE = 3;
  public static int DEFAULT_FLAGS = 0;
  public static int MODE_FOUR = 4;
  public static int DEFAULT_TEXT_SIZE = 12;
  /**
   * The scratch bitmap and its canvas are static, so every NGLGraphics shares them and they
   * persist between drawMaskedImage calls.
   */
  private static Canvas bufferCanvas;
  private static Paint fillPaint;
  private static Bitmap buffer;

  private Rect[] rects;
  public Canvas canvas;
  private Paint textPaint;
  /**
   * Added to the destination position of every draw; it starts at the origin from the no-arg
   * NGLRect constructor.
   */
  public NGLRect offset;
  private Paint paint;

  /**
   * Leaves canvas null, so a canvas must be assigned before any draw method is called.
   */
  public NGLGraphics() {
    this.textPaint = new Paint();
    this.paint = new Paint();
    this.offset = new NGLRect();
    this.rects = new Rect[4];
    for (int i = 0; i < 4; ++i) {
      this.rects[i] = new Rect();
    }
    initPaint();
  }

  /**
   * Draws go straight into the image's bitmap through the canvas that getCanvas returns.
   */
  public NGLGraphics(NGLImage image) {
    this.textPaint = new Paint();
    this.paint = new Paint();
    this.offset = new NGLRect();
    this.rects = new Rect[4];
    for (int i = 0; i < 4; ++i) {
      this.rects[i] = new Rect();
    }
    initPaint();
    this.canvas = image.getCanvas();
  }

  static {
    // Shared by every instance as the paint for all final bitmap copies.
    NGLGraphics.fillPaint = new Paint();
    NGLGraphics.fillPaint.setAntiAlias(true);
    NGLGraphics.fillPaint.setStyle(Paint.Style.FILL);
  }

  private void initPaint() {
    this.textPaint.setAntiAlias(true);
    this.textPaint.setTextSize(12.0f);
    this.textPaint.setColor(Color.WHITE);
    this.textPaint.setAlpha(-1);
    this.textPaint.setStrokeCap(Paint.Cap.ROUND);
    this.textPaint.setStrokeJoin(Paint.Join.ROUND);
  }

  /**
   * The circle at (x, y) is in image coordinates, not canvas coordinates. SRC_IN keeps image
   * pixels only where the circle was painted, and the result is copied to the canvas at the
   * offset.
   */
  public final void drawMaskedImage(NGLImage image, int x, int y, float radius) {
    final int originX = this.offset.point.x + 0;
    final int originY = this.offset.point.y + 0;
    final int width = image.getWidth();
    final int height = image.getHeight();

    Paint paint = new Paint();
    paint.setColor(0xffff0000);
    paint.setStyle(Paint.Style.FILL);
    paint.setFilterBitmap(true);

    // prepare buffer
    if (NGLGraphics.buffer != null && (NGLGraphics.buffer.getWidth() < width || NGLGraphics.buffer.getHeight() < height)) {
      NGLGraphics.buffer.recycle();
      NGLGraphics.buffer = null;
      NGLGraphics.bufferCanvas = null;
    }

    if (NGLGraphics.buffer == null) {
      NGLGraphics.buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      NGLGraphics.bufferCanvas = new Canvas(NGLGraphics.buffer);
    }

    // clear buffer
    Canvas bufferCanvas = new Canvas(NGLGraphics.buffer);
    // CLEAR erases to full transparency, so the mask and pixels from an earlier call do not show
    // through.
    bufferCanvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);

    // mask
    NGLGraphics.bufferCanvas.drawCircle(x, y, radius, paint);
    // Applied after the circle is drawn, so only the bitmap draw composites against the mask.
    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    NGLGraphics.bufferCanvas.drawBitmap(image.bitmap, 0, 0, paint);

    // draw bitmap
    this.canvas.drawBitmap(NGLGraphics.buffer,
                           new Rect(0, 0, width, height),
                           new Rect(originX, originY, originX + width, originY + height),
                           NGLGraphics.fillPaint);
  }

  /**
   * Adds the offset to rectangle2 in place, so the NGLRect a caller passes to drawImageInRect
   * comes back shifted by the offset.
   */
  private void drawImageOffset(NGLImage bg, NGLRect rectangle1, NGLRect rectangle2) {
    rectangle2.point.x += this.offset.point.x;
    rectangle2.point.y += this.offset.point.y;

    this.canvas.drawBitmap(bg.bitmap,
                           rectangle1.toAndroidRect(),
                           rectangle2.toAndroidRect(),
                           NGLGraphics.fillPaint);
  }

  public final void drawImageInRect(NGLImage image, NGLRect rectangle) {
    NGLRect rectangle1 = new NGLRect(0, 0, image.getWidth(), image.getHeight());
    NGLRect rectangle2 = rectangle;
    this.drawImageOffset(image, rectangle1, rectangle2);
  }

  /**
   * Example: a 100x50 image at scale 2 and (10, 10) is drawn into a 200x100 destination at (10,
   * 10) plus the offset. The scaled size is truncated to int.
   */
  public final void drawScaledImage(NGLImage object, int x, int y, float scale) {
    int width = object.getWidth();
    int height = object.getHeight();
    this.drawImageOffset(object, new NGLRect(0, 0, width, height), new NGLRect(x, y, (int) ((float) width * scale), (int) ((float) height * scale)));
  }

  /**
   * Draws unscaled at the offset point alone; the image has no position argument of its own.
   */
  public final void drawImage(NGLImage image) {
    int x = this.offset.point.x + 0;
    int y = this.offset.point.y + 0;
    this.canvas.drawBitmap(image.bitmap, x, y, NGLGraphics.fillPaint);
  }
}
