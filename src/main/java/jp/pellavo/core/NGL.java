package jp.pellavo.core;

import android.content.Context;

/**
 * @file
 * @brief ライブラリの初期化を担当します。
 */
public class NGL {
	//==============================================================================
	// 変数定義
	//==============================================================================
	/** コンテキスト */
	static Context context;

	//==============================================================================
	// パブリックメソッド
	//==============================================================================
	/**
	 * @fn
	 * @brief ライブラリの初期化を行います。<br>
	 * @param ctx (in) アクティビティのコンテキストです。
	 * @return なし。
	 */
	public static void init(Context ctx) {
		// Stores the application context, not the passed activity, so this static field does not
		// keep the activity alive. Each call replaces the previous value.
		context = ctx.getApplicationContext();
	}
}
