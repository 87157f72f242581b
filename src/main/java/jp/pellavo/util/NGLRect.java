/*
 * Pairs a point and a size to describe an integer rectangle and converts it to an Android Rect.
 */
package jp.pellavo.util;

import android.graphics.Rect;

public class NGLRect {
  public NGLSize size;
  public NGLPoint point;

  public NGLRect() {
    this.size = new NGLSize();
    this.point = new NGLPoint();
  }

  public NGLRect(int x, int y, int width, int height) {
    this.size = new NGLSize(width, height);
    this.point = new NGLPoint(x, y);
  }

  /**
   * Turns width and height into right and bottom edges. Example: (10, 20, 30, 40) becomes Rect(10,
   * 20, 40, 60).
   */
  public final Rect toAndroidRect() {
    Rect rect = new Rect(this.point.x,
                         this.point.y,
                         this.size.width + this.point.x,
                         this.size.height + this.point.y);
    return rect;
  }

  @Override
  public String toString() {
    return String.valueOf(this.point) + ' ' + this.size;
  }
}
