/*
 * Draws the current process straight onto a SurfaceView whose buffer is resized to a logical
 * resolution. The surface callbacks drive the render thread: creation starts or wakes it, and
 * destruction pauses it. A size change recomputes the fixed buffer size, the scale factors and the
 * offset of the resolution area, which are shared with the graphics object and the touch mapper.
 * Each frame, draw locks only that area and runs the process's update and draw inside it.
 */
package jp.pellavo.render;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import jp.pellavo.ui.NGLGraphics;
import jp.pellavo.util.NGLRect;
import jp.pellavo.view.input.NGLTouch;

/**
 * @file
 * @brief	NGLRenderSurfaceViewはRendererによりSurfaceViewに直接描画するためのクラスです。<br>
 */
public class NGLRenderSurfaceView extends NGLRenderView implements SurfaceHolder.Callback {
	public static enum Scale {
		NONE, FIT, SCALE
	}
	
	public static enum Resolution {
		NONE, QVGA, HVGA, VGA, WVGA
	}

	public Scale scale = Scale.FIT;
	public Resolution resolution = Resolution.VGA;
	
	/**
	 * Set in setView, which NGLRenderView's constructor calls before this class's field
	 * initializers run. The field has no initializer, so the value survives; an added initializer
	 * would reset it to null.
	 */
	private SurfaceHolder holder;
	private Rect bounds = new Rect();
	private float scaleX;
	private float scaleY;
	/**
	 * These bits are checked in setSurfaceSize: MODE_THREE centers horizontally and MODE_ALT
	 * aligns right, while DEFAULT_TEXT_SIZE centers vertically and MODE_FOUR aligns bottom.
	 */
	private int gravity = NGLGraphics.MODE_THREE | NGLGraphics.DEFAULT_TEXT_SIZE;
	
	/**
	 * @fn
	 * @brief  新しい描画レンダラーを登録します、同じ名前を持つレンダラーは登録できません。<br>
	 * @param  key 登録するレンダラーの名前
	 * @param  surfaceView 描画する画面
	 */
	public NGLRenderSurfaceView(String key, SurfaceView surfaceView) {
		super(key, surfaceView);
	}

	@Override
	public final void setView(View view) {
		super.setView(view);
		holder = ((SurfaceView)this.view).getHolder();
		holder.addCallback(this);
	}

	@Override
	protected final void draw() {
		Rect offset = graphics.offset.toAndroidRect();
		bounds.set(offset);
		
		// lockCanvas returns null while no surface is available, and the whole frame is then
		// skipped, updateProcess included, so queued touch events wait.
		Canvas canvas = holder.lockCanvas(bounds);

		if (canvas != null) {
			graphics.canvas = canvas;
			graphics.canvas.clipRect(offset);
			
			updateProcess();

			drawProcess();

			holder.unlockCanvasAndPost(canvas);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		setSurfaceSize(width, height);
	}

	private synchronized void setSurfaceSize(int width, int height) {
		int viewWidth = view.getWidth();
		int viewHeight = view.getHeight();
		int[] resolutionSize = {0, 0};
		
		switch (resolution) {
		case QVGA:
			resolutionSize[0] = 240;
			resolutionSize[1] = 320;
			break;
		case HVGA:
			resolutionSize[0] = 320;
			resolutionSize[1] = 480;
			break;
		case VGA:
			resolutionSize[0] = 480;
			resolutionSize[1] = 640;
			break;
		case WVGA:
			resolutionSize[0] = 480;
			resolutionSize[1] = 800;
			break;
		case NONE:
			resolutionSize[0] = width;
			resolutionSize[1] = height;
			break;
		}
		
		int x, y;
		// True when the view is taller than wide; x then takes index 0, the smaller dimension of
		// each preset, for the width.
		boolean landscape = viewWidth < viewHeight;
		if (landscape) {
			x = 0;
			y = 1;
		} else {
			x = 1;
			y = 0;
		}
		switch (scale) {
		case NONE:
			scaleX = scaleY = 1;
			break;
		case FIT:
			// Example: VGA on a 960x1280 view gives 0.5 on both axes and a 480x640 buffer.
			scaleX = resolutionSize[x] / (float)viewWidth;
			scaleY = resolutionSize[y] / (float)viewHeight;
			break;
		case SCALE:
			// Keeps the aspect ratio. On a 720x1280 view with VGA, scaled is 360, which is below
			// 480, so scaleX is 480/720 (about 0.667) and the buffer is 480x853.
			float scaled = (float)viewWidth / viewHeight * resolutionSize[y];
			if (scaled < resolutionSize[x])
				scaleX = (float)viewHeight / viewWidth * resolutionSize[x] / viewHeight;
			else
				scaleX = scaled / viewWidth;
			scaleY = scaleX;
			break;
		}
		
		int surfaceWidth = (int)(viewWidth * scaleX);
		int surfaceHeight = (int)(viewHeight * scaleY);
		int offsetX;
		int offsetY;
		
		holder.setFixedSize(surfaceWidth, surfaceHeight);
		
		offsetX = offsetY = 0;
		// With the default bits, that 480x853 buffer gets offsetX 0 and offsetY (853-640)>>1 =
		// 106.
		if ((NGLGraphics.MODE_THREE & gravity) == NGLGraphics.MODE_THREE) offsetX = (surfaceWidth - resolutionSize[x]) >> 1;
		else if ((NGLGraphics.MODE_ALT & gravity) == NGLGraphics.MODE_ALT) offsetX = surfaceWidth - resolutionSize[x];
		if ((NGLGraphics.DEFAULT_TEXT_SIZE & gravity) == NGLGraphics.DEFAULT_TEXT_SIZE) offsetY = (surfaceHeight - resolutionSize[y]) >> 1;
		else if ((NGLGraphics.MODE_FOUR & gravity) == NGLGraphics.MODE_FOUR) offsetY = surfaceHeight - resolutionSize[y];
		
		// Offsets go negative when the buffer is smaller than the resolution, as with Scale.NONE
		// on a small view, and are clamped to the edge.
		offsetX = offsetX < 0 ? 0 : offsetX;
		offsetY = offsetY < 0 ? 0 : offsetY;
		
		graphics.offset = new NGLRect(offsetX, offsetY, resolutionSize[x], resolutionSize[y]);
		System.out.println("rect " + graphics.offset.toAndroidRect().toString());
		
		// The touch mapper gets the same scale and offset so that input coordinates land in the
		// area being drawn.
		touch.scaleX = scaleX;
		touch.scaleY = scaleY;
		touch.offset = graphics.offset.toAndroidRect();
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The loop sees this at the top of its next iteration and waits until surfaceCreated calls
		// start.
		paused = true;
	}

	@Override
	protected final NGLGraphics createGraphics() {
		return new NGLGraphics();
	}
}
