/*
 * Runs one render thread per renderer, registered in a static map by name so that each name
 * belongs to one renderer until releaseAll. While running, the thread waits if paused and swaps in
 * nextProcess when it differs from currentProcess, calling onExit on the old process and onEnter
 * on the new one. It then copies the process's next state, calls the subclass's draw and sleeps to
 * hold the frame interval. Subclasses supply createGraphics and draw, and draw calls updateProcess
 * and drawProcess.
 */
package jp.pellavo.render;

import android.content.Context;
import android.os.Handler;

import java.util.HashMap;

import jp.pellavo.core.NGL;
import jp.pellavo.lang.NGLException;
import jp.pellavo.ui.NGLGraphics;
import jp.pellavo.util.NGLLog;
import jp.pellavo.view.input.NGLTouch;

/**
 * 描画レンダラー
 *
 */
public abstract class NGLRender {
	//==============================================================================
	// 変数定義
	//==============================================================================
	/** ハンドラ */
	private static Handler handler = null;
	/** 描画インスタンス */
	protected NGLGraphics graphics;
	/** 登録しているレンダラー一覧 */
	private static HashMap<String, NGLRender> registry = new HashMap<String, NGLRender>();
	/** 描画スレッド */
	private Thread thread = new Thread(new Processer());
	/** 描画処理スレッドが常に回転中かを示す */
	private volatile boolean running = true;
	/** サスペンドフラグ */
	boolean paused = false;
	/** 描画フレーム */
	private long frameInterval = 50;
	private String name;
	private long frameTime;
	private long avgFrameTime;
	private long startTime;
	private long sleepTime;

	/** 現在のプロセス */
	NGLRenderProcess currentProcess;
	/** プロセスの切替に使用します、実際の値は描画スレッドの処理で現在のプロセスに設定されます **/
	public NGLRenderProcess nextProcess;
			
	/**
	 * @fn
	 * @brief 新しい描画レンダラーを登録します、同じ名前を持つレンダラーは登録できません。<br>
	 * @param   key 登録するレンダラーの名前
	 */
	private NGLRender(String key) {
		// A null key skips the duplicate check; HashMap accepts null, so a second null-keyed
		// renderer replaces the first entry.
		if (key == null ? false : registry.get(key) != null)
			throw new NGLException("It already defines.");
		
		name = key;
		// createGraphics runs before any subclass field initializer or constructor body, so
		// implementations must not read subclass fields.
		graphics = createGraphics();
		registry.put(key, this);
		
		// Handler() binds to the creating thread's Looper, and post later runs tasks on that
		// thread.
		if (!hasHandler())
			handler = new Handler();
	}
	
	protected NGLRender(String key, Context context) {
		this(key);
		NGL.init(context);
		
		if (!hasHandler())
			handler = new Handler();
	}

	public static void releaseAll() {
		// Each loop ends at its next check of running, and the render thread then exits the
		// current process; a loop parked by a destroyed surface is woken for it. Clearing the
		// registry lets the names be registered again.
		for (String key : registry.keySet()) {
			NGLRender renderer = registry.get(key);
			renderer.running = false;
			// On a thread that was never started, start launches it; with running already false
			// the thread skips the loop and only calls onExit if a process is set.
			renderer.start();
		}
		
		registry.clear();
	}
	
	public final void setFrameRate(int fps) {
		// The interval is in whole milliseconds: 30 fps gives 33 ms, anything above 1000 fps gives
		// 0 so the loop never sleeps, and 0 fps throws ArithmeticException.
		frameInterval = 1000/fps;
	}

	public final NGLGraphics getGraphics() {
		return graphics;
	}

	public final void start() {
		switch (thread.getState()) {
		case NEW:
			thread.start();
			break;
		case WAITING:
			synchronized (thread) {
				thread.notify();
			}
			break;
		default:
			break;
		}
		// paused is cleared under the same monitor the wait loop holds, so after notify the
		// waiting thread rechecks it and leaves the wait.
		synchronized (thread) {
			paused = false;
			thread.notify();
		}
	}

    protected void updateProcess() {
		if (currentProcess == null || currentProcess.state == -1)
			return;

		currentProcess.onUpdate();
	}

	protected final void drawProcess() {
		if (currentProcess == null || currentProcess.state == -1)
			return;

		currentProcess.onDraw();
	}

	public NGLTouch getTouch() {
		new NGLException("unsupport touch is" + this.getClass().getName());
		return null;
	}

	protected abstract NGLGraphics createGraphics();
	
	protected abstract void draw();
    
	/**
	 * @fn
	 * @brief 描画レンダラー処理スレッド実行クラス。<br>
	 */
	private final class Processer implements Runnable {
		@Override
		public final void run() {
			while (running) {
		    	try {
		    		if (paused) {
		    			try {
		    				synchronized(thread) {
		    					while (paused)
		    						thread.wait();
		    				}
						} catch (InterruptedException e) {
							NGLLog.appendStackTrace(e);
						}
		    		}
	    			
					// Once a process has run, nextProcess must stay non-null: otherwise
					// currentProcess becomes null here, the renderer assignment throws, and the
					// catch below stops the loop.
					if (currentProcess != nextProcess) {
						if (currentProcess != null) {
							currentProcess.onExit();
							currentProcess.renderer = null;
						}
						
						currentProcess = nextProcess;
						currentProcess.renderer = NGLRender.this;
						currentProcess.onEnter();
						// state is set only after onEnter, so it is still -1 during onEnter and
						// any setNextState calls made there are ignored.
						currentProcess.state = NGLRenderProcess.STATE_START;
					}

					if (currentProcess != null)
						currentProcess.syncState();
					
					draw();

	                // １フレームの時間計算
	                sleepTime = frameInterval - (System.currentTimeMillis() - startTime);
	                // On the first frame startTime is 0, so the elapsed time is huge and there is
	                // no sleep; otherwise a 20 ms frame with a 50 ms interval sleeps 30 ms.
	                if (sleepTime > 0) {
	                    try {
	                        Thread.sleep(sleepTime);
	                    } catch (InterruptedException e) {
	        				NGLLog.appendStackTrace(e);
	                    }
	                }

	                // フレームレート計算
	                frameTime = System.currentTimeMillis() - startTime;
	                // Moves halfway toward each new frame time: an average of 40 and a frame of 60
	                // give 50.
	                if (avgFrameTime == 0) 
	                	avgFrameTime = frameTime;
	                else 
	                	avgFrameTime = (avgFrameTime + frameTime) / 2;

	                startTime = System.currentTimeMillis();
				} catch (Throwable e) {
					// Any throwable, including one from a process callback, ends the loop for
					// good.
					NGLLog.appendStackTrace(e);
					running = false;
				}
			}
			if (currentProcess != null)
				currentProcess.onExit();
		}
	}

	private static boolean hasHandler() {
		return handler != null;
	}
	
	public static void post(Runnable run) {
		// Before any renderer exists there is no handler, and the task is dropped.
		if (handler != null)
			handler.post(run);
	}
}
