/*
 * Scrolls one horizontal row of views held in a private LinearLayout. When loop is on, a CopyView
 * after the row draws the row a second time, and scrollTo wraps every position into the row's
 * width, so scrolling past the end lands at the same picture near the start.
 */
package li.yapp.sdk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * A horizontal scroller of one row of views. With loop on, the row is followed by a copy of
 * itself and scroll positions wrap around the row's width, so the row scrolls without end.
 */
public class YLLoopHScrollView extends HorizontalScrollView {
    private final LinearLayout container;
    private View child;
    private boolean loop;

    public YLLoopHScrollView(Context context) {
        this(context, null);
    }

    public YLLoopHScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        addView(container, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * A view can only have one parent, so the row is first taken out of any other parent; the copy
     * gets its own copy of the layout params rather than sharing the row's.
     */
    public void setChildViewGroup(ViewGroup child, LinearLayout.LayoutParams params, boolean loop) {
        container.removeAllViews();
        if (child.getParent() instanceof ViewGroup) {
            ((ViewGroup) child.getParent()).removeView(child);
        }
        this.child = child;
        this.loop = loop;
        container.addView(child, params);
        if (loop) {
            container.addView(new CopyView(getContext()), new LinearLayout.LayoutParams(params));
        }
    }

    /**
     * Wraps x into 0 to width minus 1: with a row 300 wide, x = 650 gives 50 and x = -50 gives
     * (-50 + 300) % 300 = 250. A row not yet laid out (width 0) is not wrapped, which also avoids
     * a division by zero.
     */
    @Override
    public void scrollTo(int x, int y) {
        if (loop && child != null && child.getWidth() > 0) {
            x = ((x % child.getWidth()) + child.getWidth()) % child.getWidth();
        }
        super.scrollTo(x, y);
    }

    /** Draws the row once more. */
    private class CopyView extends View {
        CopyView(Context context) {
            super(context);
        }

        /**
         * Takes the row's measured size, so the copy is exactly as wide as the row it repeats; it
         * is only added after the row has been set.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(child.getMeasuredWidth(), child.getMeasuredHeight());
        }

        @Override
        protected void onDraw(Canvas canvas) {
            child.draw(canvas);
        }
    }
}
