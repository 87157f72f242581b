/*
 * Stand-in for ProgressWheel (a progress View library, not served): draws the bar as an arc of
 * the progress, in degrees, around the view, with the members the app uses.
 */
package com.todddavies.components.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ProgressWheel extends View {
    /** The scale the wheel is drawn at. */
    public float scale = 1f;
    /** Whether the bar is drawn. */
    public boolean barVisible = true;

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int progress = 0;

    public ProgressWheel(Context context) {
        this(context, null);
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
        barPaint.setColor(Color.WHITE);
    }

    public void setProgress(int degrees) {
        progress = degrees;
        invalidate();
    }

    public void setBarColor(int color) {
        barPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!barVisible) {
            return;
        }
        float inset = barPaint.getStrokeWidth();
        float w = getWidth() * scale;
        float h = getHeight() * scale;
        float left = (getWidth() - w) / 2;
        float top = (getHeight() - h) / 2;
        bounds.set(left + inset, top + inset, left + w - inset, top + h - inset);
        canvas.drawArc(bounds, -90, progress, false, barPaint);
    }
}
