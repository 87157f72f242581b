/*
 * Draws a filled rounded rectangle as a moving selection marker, placed by a horizontal offset and
 * width and inset by margins. When the marker runs past the right edge, a second copy is drawn
 * shifted left by the view's width, so it wraps around to the left edge.
 */
package li.yapp.sdk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class YLTabMenuSelecterView extends View {

    private int x = 0;
    private int width = 100;
    private Paint paint;
    private int color;
    private int radius;
    /**
     * Margins in left, top, right, bottom order; onDraw reads all four entries, so an array set
     * here needs at least four.
     */
    private int[] margin = new int[4];

    public YLTabMenuSelecterView(Context context) {
        this(context, null);
    }

    public YLTabMenuSelecterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public YLTabMenuSelecterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        paint  = new Paint();
        paint.setStyle(Paint.Style.FILL);
        // The default fill is black at alpha 176 until setColor is called.
        paint.setARGB(176, 0, 0, 0);
    }

    public void setWidth(int width)
    {
        this.width = width;
        invalidate();	// 明示的にinvalidateを呼ばないと、onDraw()は呼んでもらえない
    }

    /**
     * This overloads rather than overrides View.setX(float): an int argument moves the marker
     * inside the view, while a float still moves the view itself.
     */
    public void setX(int x)
    {
        this.x = x;
        invalidate();
    }

    /**
     * Splits the packed ARGB int into its four channels. Unlike setX and setWidth, this setter and
     * the margin and radius setters do not invalidate, so their changes appear on the next redraw.
     */
    public void setColor(int color){
        this.color = color;
        int alpha = (color >> 24) & 0xff;
        int red = (color >> 16) & 0xff;
        int green = (color >> 8) & 0xff;
        int blue = (color >> 0) & 0xff;
        paint.setARGB(alpha, red, green, blue);
    }

    public int color(){
        return this.color;
    }

    public void setMargin(int left, int top, int right, int bottom){
        this.setMargin(new int[]{left, top, right, bottom});
    }

    public void setMargin(int[] margin){
        this.margin = margin;
    }

    public void setRadius(int radius){
        this.radius = radius;
    }

    public int radius(){
        return this.radius;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        int height = getHeight();
        int left = x + margin[0];
        int top = margin[1];
        int right = x + width - margin[2];
        int bottom = height - margin[3];
        canvas.drawRoundRect(new RectF(left,top,right,bottom), radius, radius, paint);

        // Example: in a view 1000 wide, x of 900 and width of 200 with no margins draws from 900
        // to 1100 and again from -100 to 100.
        int pagerWidth = getWidth();
        if(right > pagerWidth){
            canvas.drawRoundRect(
                    new RectF(left-pagerWidth,top,right-pagerWidth,bottom),
                    radius,
                    radius,
                    paint);
        }
    }
}
