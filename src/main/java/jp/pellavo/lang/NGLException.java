package jp.pellavo.lang;

/**
 * Unchecked, so callers need not declare it.
 */
public class NGLException extends RuntimeException {

	/**
	 * @fn
	 * @brief コンストラクタ。<br>
	 * @param msg (in) 例外発生時のメッセージ。
	 * @return なし。
	 */
	public NGLException(String msg) {
		super(msg);
	}
}
