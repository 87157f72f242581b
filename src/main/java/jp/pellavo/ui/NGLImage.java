/*
 * Wraps an Android Bitmap as a tracked resource and hands out a lazily created Canvas for drawing
 * into it. The scaling helpers allocate a blank bitmap of the target size and draw the source into
 * it through NGLGraphics, using one of four fit modes. Releasing the image recycles the bitmap,
 * and after that the size getters throw.
 */
package jp.pellavo.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import jp.pellavo.lang.NGLException;
import jp.pellavo.util.NGLRect;
import jp.pellavo.util.NGLSize;

public class NGLImage extends NGLResourceObject {
  public Bitmap bitmap;
  private Canvas canvas;

  @Override
  public final void release() {
    super.release();
    if (this.bitmap != null && !this.bitmap.isRecycled()) {
      this.bitmap.recycle();
      this.bitmap = null;
      this.canvas = null;
    }
  }

  public final int getWidth() {
    if (this.bitmap != null) return this.bitmap.getWidth();
    throw new NGLException("no bitmap");
  }

  public final int getHeight() {
    if (this.bitmap != null) return this.bitmap.getHeight();
    throw new NGLException("no bitmap");
  }

  /**
   * Building the canvas here may replace the bitmap with a mutable copy, so the bitmap field can
   * differ from the argument.
   */
  private NGLImage(Bitmap obj) {
    this.bitmap = obj;
    this.canvas = this.getCanvas();
  }

  public static NGLImage ofBitmap(Bitmap bitmap) {
    return new NGLImage(bitmap);
  }

  private NGLImage(int width, int height, Bitmap.Config config) {
    this(Bitmap.createBitmap(width, height, config));
  }

  /**
   * Created on first use and returns null when there is no bitmap. An immutable bitmap is copied
   * to a mutable one first, because Canvas cannot draw into an immutable bitmap.
   */
  public final Canvas getCanvas() {
    if (this.canvas == null) {
      if (this.bitmap == null) return null;

      Bitmap map = this.bitmap;
      if (!map.isMutable()) {
        this.bitmap = this.bitmap.copy(this.bitmap.getConfig(), true);
      }
      this.canvas = new Canvas(this.bitmap);
    }
    return this.canvas;
  }

  private NGLGraphics getGraphics() {
    return new NGLGraphics(this);
  }

  public enum Scale {
    None,
    Inside,
    Crop,
    Fit
  }

  /**
   * Example: a 100x50 bitmap at scale 0.5 becomes a 50x25 result. Sizes are truncated, so a result
   * dimension can be zero for small scales.
   */
  public static NGLImage scale(NGLImage image, float scale) {
    Bitmap bitmap = image.bitmap;

    int width = (int) (bitmap.getWidth() * scale);
    int height = (int) (bitmap.getHeight() * scale);

    NGLImage result = new NGLImage(width, height, bitmap.getConfig());
    NGLGraphics graphics = result.getGraphics();
    graphics.drawScaledImage(image, 0, 0, scale);

    return result;
  }

  public static NGLImage scaleTo(final NGLImage image, final NGLSize size, NGLImage.Scale scaleMode) {
    final NGLImage result = new NGLImage(size.width, size.height, image.bitmap.getConfig());
    switch (scaleMode) {
      case Fit:
        result.getGraphics().drawImageInRect(image, new NGLRect(0, 0, size.width, size.height));
        break;
      // Example: 200x100 into 100x100 gives ratios 0.5 and 1.0. Height times 0.5 is 50, which
      // fits, so the scale stays 0.5 and the image is drawn as 100x50 at dy 25.
      case Inside:
        float ratioWidth = (float) (size.width) / image.getWidth();
        float ratioHeight = (float) (size.height) / image.getHeight();
        float scale = ratioWidth;

        // 幅基準の倍率で高さがはみ出す場合は、高さ基準の倍率にフォールバック
        boolean fallback = image.getHeight() * ratioWidth > size.height && !(image.getWidth() * ratioHeight > size.width);
        if (fallback) scale = ratioHeight;

        int dw = (int) (image.getWidth() * scale);
        int dh = (int) (image.getHeight() * scale);
        // The shift halves the leftover space to centre the image. A negative leftover rounds
        // toward negative infinity.
        int dx = (int) ((size.width - dw) >> 1);
        int dy = (int) ((size.height - dh) >> 1);
        result.getGraphics().drawScaledImage(image, dx, dy, scale);
        break;
      case Crop:
        ratioWidth = (float) (size.width) / image.getWidth();
        ratioHeight = (float) (size.height) / image.getHeight();

        // Scales by the larger ratio so the image covers the target in both directions. Example: 200x400 into
        // 100x100 gives 100x200 at dy -50, and the parts outside the bitmap are clipped.
        scale = Math.max(ratioWidth, ratioHeight);

        dw = (int) (image.getWidth() * scale);
        dh = (int) (image.getHeight() * scale);
        dx = (int) ((size.width - dw) >> 1);
        dy = (int) ((size.height - dh) >> 1);
        result.getGraphics().drawScaledImage(image, dx, dy, scale);
        break;
      case None:
        // Draws unscaled at the top-left corner; whatever exceeds the target size is clipped.
        result.getGraphics().drawImage(image);
        break;
      default:
        return null;
    }
    return result;
  }
}
