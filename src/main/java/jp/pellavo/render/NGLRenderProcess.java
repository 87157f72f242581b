package jp.pellavo.render;

import android.view.MotionEvent;

/**
 * @file
 * @brief 画面レンダリング処理の抽象化クラス。<br>
 *
 */
public abstract class NGLRenderProcess {
	//==============================================================================
	// 定数定義
	//==============================================================================
	/** 状態 : 開始 */
	public static final int STATE_START = 0;
	/** 初期状態 */
	private static final int STATE_NONE = -1;
	
	//==============================================================================
	// 変数定義
	//==============================================================================
	/** 現在の状態 */
	protected int state = STATE_NONE;
	/** 次の状態 */
	protected int nextState = STATE_START;
	/** 描画処理レンダラー */
	protected NGLRender renderer;
	
	//==============================================================================
	// パブリックメソッド
	//==============================================================================
	/**
	 * @fn public void onEnter()
	 * @brief このプロセスが現在のプロセスに切り替わった際に呼び出されます。<br>
	 * @return なし。
	 */
	public abstract void onEnter();
	
	/**
	 * @fn public void onExit()
	 * @brief このプロセスが切り替えられる際や、レンダラーの解放時に呼び出されます。<br>
	 * @return なし。
	 */
	public abstract void onExit();
	
	/**
	 * Called once per frame on the render thread, unless state is still the initial -1.
	 */
	public abstract void onUpdate();

	public abstract void onDraw();
	
	/**
	 * Touches are ignored by default.
	 */
	public void onTouch(MotionEvent event) {}

	/**
	 * @fn void syncState()
	 * @brief 次の状態を現在の状態に反映します。<br>
	 * @return なし。
	 */
	final void syncState() {
		// Changes requested through setNextState take effect only here, once per frame before
		// draw, so the state never changes mid-frame.
		if (state != nextState)
			state = nextState;			
	}
	
	/* *
	 * @fn
	 * @brief 状態を取得する<br>
	 * @return Returns 状態
	 */
	public final int getState() {
		return state;
	}
	
	/**
	 * @fn public final void setNextState(int nxtState)
	 * @brief 次の状態を設定します。<br>
	 * @param nxtState (in) 次の状態。
	 * @return なし。
	 */
	public final void setNextState(int nxtState) {
		// Ignored until the renderer has entered this process; until then state is still
		// STATE_NONE.
		if (state != STATE_NONE)
			nextState = nxtState;		
	}

	/**
	 * @fn
	 * @brief レンダラを取得する<br>
	 * @return Returns renderer
	 */
	public final NGLRender getRender() {
		// Null while this process is not current in any renderer.
		return renderer;
	}
}
