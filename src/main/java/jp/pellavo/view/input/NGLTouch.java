/*
 * Receives touch events from an Android View and queues copies of them for later processing. Each
 * event is also passed straight to an optional listener. Five Finger slots hold per-pointer state,
 * and mapPoint converts raw view coordinates using the scale factors and an optional offset.
 */
package jp.pellavo.view.input;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import java.util.concurrent.ConcurrentLinkedQueue;

public class NGLTouch {
  /**
   * Holds copies made with MotionEvent.obtain, so whoever takes them from the queue owns them.
   */
  public final ConcurrentLinkedQueue<MotionEvent> events;
  public final Finger[] fingers;
  public Rect offset;
  public float scaleX;
  public float scaleY;
  protected OnTouchListener touchListener;
  protected Listener listener;

  public NGLTouch() {
    this.events = new ConcurrentLinkedQueue<>();
    this.fingers = new Finger[5];
    this.scaleX = 1.0f;
    this.scaleY = 1.0f;
    this.touchListener = new OnTouchListener(this);
    for (int i = 0; i < this.fingers.length; ++i) {
      this.fingers[i] = new Finger();
    }
  }

  /**
   * Scales first, then subtracts the offset's left and top. Example: x = 100, scaleX = 0.5 and
   * offset.left = 10 give 40.
   */
  public final void mapPoint(Point point, float x, float y) {
    point.set((int)(x * scaleX), (int)(y * scaleY));
    if (offset != null) {
      point.offset(-offset.left, -offset.top);
    }
  }

  public final OnTouchListener getTouchListener() {
    return this.touchListener;
  }

  public final void setListener(Listener listener) {
    this.listener = listener;
  }

  public interface Listener {
    void onEvent(MotionEvent event);
  }

  public class OnTouchListener implements View.OnTouchListener {
    private NGLTouch touch;

    private OnTouchListener(NGLTouch touch) {
      this.touch = touch;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
      synchronized (events) {
        // A copy is queued because the framework may reuse the original event once onTouch
        // returns.
        events.add(MotionEvent.obtain(event));
      }

      // The listener receives the original event, which is only valid during this call.
      if (touch.listener != null) touch.listener.onEvent(event);
      // Returning true consumes the event, so the view keeps receiving the rest of the gesture.
      return true;
    }
  }

  public static final class Finger {
    public Point startPoint;
    public Point previousPoint;
    public Point currentPoint;
    public Point position;
    public int pointerId;
    public boolean pressed;
    public ConcurrentLinkedQueue<Point> history;

    /**
     * Each static setter stores the value and returns it unchanged.
     */
    public static int setPointerId(Finger finger, int pointerId) {
      finger.pointerId = pointerId;
      return pointerId;
    }

    public static Point getStartPoint(Finger finger) {
      return finger.startPoint;
    }

    public static Point getPreviousPoint(Finger finger) {
      return finger.previousPoint;
    }

    public static Point getCurrentPoint(Finger finger) {
      return finger.currentPoint;
    }
    public static Point getPosition(Finger finger) {
      return finger.position;
    }

    public static int getPointerId(Finger finger) {
      return finger.pointerId;
    }

    public static ConcurrentLinkedQueue getHistory(Finger finger) {
      return finger.history;
    }

    public static boolean setPressed(Finger finger, boolean pressed) {
      finger.pressed = pressed;
      return pressed;
    }

    {
      // Every point starts at (-1, -1), and a new finger starts unpressed with pointer id 0.
      this.startPoint = new Point(-1, -1);
      this.previousPoint = new Point(-1, -1);
      this.currentPoint = new Point(-1, -1);
      this.position = new Point(-1, -1);
      this.pointerId = 0;
      this.pressed = false;
    }
  }
}
