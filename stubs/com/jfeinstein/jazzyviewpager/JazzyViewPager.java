/*
 * Stand-in for JazzyViewPager (a ViewPager with page transition effects; not served): a ViewPager
 * whose pages turn with the chosen effect and fade, and whose swiping can be switched off.
 */
package com.jfeinstein.jazzyviewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

public class JazzyViewPager extends ViewPager {
    public enum TransitionEffect { Standard, Tablet, Stack, FlipVertical }

    private final Map<Integer, Object> objects = new HashMap<>();
    private TransitionEffect effect = TransitionEffect.Standard;
    private boolean fadeEnabled;
    private boolean pagingEnabled = true;

    public JazzyViewPager(Context context) {
        this(context, null);
    }

    public JazzyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPageTransformer(false, new PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                transform(page, position);
            }
        });
    }

    public void setTransitionEffect(TransitionEffect effect) {
        this.effect = effect;
    }

    public void setFadeEnabled(boolean enabled) {
        fadeEnabled = enabled;
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    /** Remembers the page view of a position, for the effects. */
    public void setObjectForPosition(Object object, int position) {
        objects.put(position, object);
    }

    public Object findViewFromObject(int position) {
        return objects.get(position);
    }

    private void transform(View page, float position) {
        float offset = Math.max(-1f, Math.min(1f, position));
        page.setAlpha(fadeEnabled ? 1f - Math.abs(offset) * 0.5f : 1f);
        switch (effect) {
            case Tablet:
                page.setRotationY(-30f * offset);
                break;
            case FlipVertical:
                page.setRotationX(180f * offset);
                page.setVisibility(Math.abs(offset) < 0.5f ? View.VISIBLE : View.INVISIBLE);
                break;
            case Stack:
                // The page coming in waits under the current one, growing, until it is turned.
                if (offset > 0 && offset < 1) {
                    page.setTranslationX(-offset * page.getWidth());
                    float scale = 1f - 0.2f * offset;
                    page.setScaleX(scale);
                    page.setScaleY(scale);
                } else {
                    page.setTranslationX(0);
                    page.setScaleX(1f);
                    page.setScaleY(1f);
                }
                break;
            default:
                break;
        }
    }

    /** Pages laid out anew (a changed adapter) take the effect of where they stand. */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        for (int i = 0; i < getChildCount() && width > 0; i++) {
            View page = getChildAt(i);
            transform(page, (float) (page.getLeft() - getPaddingLeft() - getScrollX()) / width);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return pagingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return pagingEnabled && super.onTouchEvent(ev);
    }
}
