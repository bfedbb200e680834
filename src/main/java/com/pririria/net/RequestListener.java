package com.pririria.net;

/**
 * 完成後通知，在執行request的執行緒上呼叫
 */
public interface RequestListener {
	/**
	 * @param errorCode HTTP狀態碼，或 -2 / -3 / -999
	 * @param result 執行結果，失敗或回傳byte時為null
	 */
	void processContent(int errorCode, String result);
}
