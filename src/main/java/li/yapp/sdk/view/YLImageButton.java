/*
 * An ImageButton that records the height-to-width ratio of the last non-null bitmap passed to
 * setImageBitmap, for callers to read through getRatio. When setSquareImage(true) is on, it
 * measures itself as a square whose side is the width given by the measure spec.
 */
package li.yapp.sdk.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * ImageButtonに縦横比を保持する機能を付加する
 *
 */
@Deprecated
public class YLImageButton extends ImageButton {
	private float ratio = 0;
	private boolean squareImage = false;

	public YLImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		super.setImageBitmap(bitmap);
		if (bitmap != null) {
			// For a bitmap 200 wide and 100 high, the ratio is 0.5.
			ratio = (float)bitmap.getHeight() / (float)bitmap.getWidth();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int width = MeasureSpec.getSize(widthMeasureSpec);
		if (squareImage ) {
			setMeasuredDimension(width, width);
		}
	}

	public void setSquareImage(boolean square) {
		squareImage = square;
	}

	public float getRatio() {
		return ratio;
	}
}
