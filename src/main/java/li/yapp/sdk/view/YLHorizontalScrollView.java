/*
 * Adds page snapping to a horizontal scroll view. When a drag ends, the view jumps to the nearest
 * page, using the page width set by enablePaging, and reports the new page index to the delegate
 * if one is set. computeScroll is emptied, so the built-in scroll animation does not run. Call
 * enablePaging with a nonzero width before any drag, because the page is found by dividing the
 * scroll position by it.
 */
package li.yapp.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import li.yapp.sdk.delegate.YLHorizontalScrollViewDelegate;

/**
 * 通常のHorizontalScrollViewに改ページの概念を持たせた拡張クラス。
 *
 */
@Deprecated
public class YLHorizontalScrollView extends HorizontalScrollView {

	public YLHorizontalScrollViewDelegate delegate = null;
	private Boolean dragging = false;
	private float currentPage;
	private float pageWidth = 0;

	public YLHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_UP:
			// Only a gesture with at least one move snaps, so a plain tap leaves the position
			// alone.
			if (dragging) {
				currentPage = getScrollX() / pageWidth;
				scrollToPage(currentPage);
			}
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			dragging = true;
			break;
		}
		return super.onTouchEvent(ev);
	}

	public void enablePaging(float width) {
		pageWidth = width;
	}

	@Override
	public void computeScroll() {
		// スクロールアニメーションは行わない
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
	}

	public void scrollToPage(float page) {
		// Exactly half rounds down: page 2.5 stays at 2, while 2.6 goes to 3, and targetX then
		// becomes 3 × pageWidth.
		Boolean overHalf = page - (int)page > 0.5;
		float targetX = ((int)page);
		if(overHalf) {
			targetX += 1;
		}
		currentPage = targetX;
		targetX = targetX*pageWidth;
		scrollTo((int) targetX, 0);
		if (delegate != null) {
			delegate.onHorizontalScrollPageChanged((int)(targetX/pageWidth));
		}
	}

	public int getCurrentPage() {
		return (int)currentPage;
	}

}
