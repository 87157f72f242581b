/*
 * An ImageView that stores the height-to-width ratio of the last non-null bitmap passed to
 * setImageBitmap (0.5 for one 200 wide and 100 high) and exposes it through getRatio. A null
 * bitmap keeps the previous ratio.
 */
package li.yapp.sdk.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageViewに縦横比を保持する機能を付加する
 *
 */
@Deprecated
public class YLImageView extends ImageView {
	private float ratio = 0;

	public YLImageView(Context context) {
		super(context);
	}

	public YLImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		super.setImageBitmap(bitmap);
		if (bitmap != null) {
			ratio = (float)bitmap.getHeight() / (float)bitmap.getWidth();
		}
	}

	public float getRatio() {
		return ratio;
	}
}
