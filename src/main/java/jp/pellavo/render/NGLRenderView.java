/*
 * Adds touch input to a renderer bound to an Android View. NGLTouch receives the view's touch
 * events, and its listener forwards each raw event to the current process's onTouch. On the render
 * thread, updateProcess turns the events held in touch.events into per-finger state before the
 * process's onUpdate runs.
 */
package jp.pellavo.render;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import java.util.Iterator;

import jp.pellavo.view.input.NGLTouch;

/**
 * 描画レンダラー
 *
 */
public abstract class NGLRenderView extends NGLRender {

	private class TouchListener implements NGLTouch.Listener {
		@Override
		public final void onEvent(MotionEvent event) {
			// Copied into a local so that the null check and the call use the same process even if
			// the render thread swaps it in between.
			NGLRenderProcess currentProcess = NGLRenderView.this.currentProcess;
			if (currentProcess != null)
				currentProcess.onTouch(event);
		}
	}

	public View view;
	NGLTouch touch;
	
	protected NGLRenderView(String key, View view) {
	    super(key, view.getContext());
	    
	    // touch must exist before setView, which registers its listener on the view. A subclass
	    // override of setView also runs here, before the subclass's fields are initialized.
	    touch = new NGLTouch();
	    touch.setListener(new TouchListener());
	    setView(view);
    }
	
	public void setView(View view) {
		this.view = view;
		if (this.view != null)
			this.view.setOnTouchListener(touch.getTouchListener());
	}
	
	@Override
	public final NGLTouch getTouch() {
		return touch;
	}

	// 1:press 2:move 4:release
	@Override
    protected final void updateProcess() {
	    // pointerId serves as a per-frame bit mask: it is cleared here and then OR-ed for each
	    // event with 1 for press, 2 for move and 4 for release, so a press and a release in one
	    // frame leave 5.
	    for (NGLTouch.Finger finger : touch.fingers)
	        finger.pointerId = 0;
	    
	    for (Iterator<MotionEvent> iterator = touch.events.iterator(); iterator.hasNext();) {
	        MotionEvent event = iterator.next();
	        int index = event.getActionIndex();
	        NGLTouch.Finger finger = touch.fingers[event.getPointerId(index)];
	        Point point;
	        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                if (finger.history != null)
                    finger.history.clear();
                finger.pointerId |= 1;
                finger.pressed = true;
                point = finger.startPoint;
                break;
            case MotionEvent.ACTION_MOVE:
                finger.pointerId |= 2;
                point = finger.currentPoint;
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            // Any other action, such as a cancel, is treated as a release.
            default:
                finger.pointerId |= 4;
                finger.pressed = false;
                point = finger.previousPoint;
                break;
            }

	        int count = event.getHistorySize();
	        // Historical samples are mapped in order into the same point; each is recorded in
	        // history, then overwritten by the next.
	        for (int i = 0; i < count; i++) {
	            touch.mapPoint(point, event.getHistoricalX(index, i), event.getHistoricalY(index, i));
	            if (finger.history != null)
	                finger.history.add(new Point(point.x, point.y));
	        }

	        // The current sample is mapped last, so position ends at the newest coordinate.
	        touch.mapPoint(point, event.getX(index), event.getY(index));
            if (finger.history != null)
                finger.history.add(new Point(point.x, point.y));
	        finger.position.set(point.x, point.y);
	        // Each event is recycled and removed after use, so it is handled in only one frame.
	        event.recycle();
	        iterator.remove();
	    }
	    
		// Runs after the queue is drained so that onUpdate sees this frame's finger state.
		super.updateProcess();
	}
}
