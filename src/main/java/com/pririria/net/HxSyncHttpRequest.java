package com.pririria.net;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * 同步執行的POST，以HxRequest送出
 */
public class HxSyncHttpRequest {

	/**
	 * 以form POST送出參數並等待結果
	 * @return 回應內容，失敗時為null
	 */
	public static String hxHttpPost(String url, List<NameValuePair> params) {
		HxRequest req = new HxRequest(url);
		for (NameValuePair p : params) {
			req.setPostParameter(p.getName(), p.getValue());
		}
		req.run();
		return req.getResult();
	}
}
