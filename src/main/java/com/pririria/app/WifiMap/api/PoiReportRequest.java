package com.pririria.app.WifiMap.api;

import com.pririria.net.HxRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports one scanned access point to the POI server, which adds or updates it. Null values are
 * not sent.
 */
public class PoiReportRequest extends HxRequest {
	public interface PoiReportRequestListener {
		void onSucceed();
		void onError(int errorCode);
	}

	private PoiReportRequestListener mListener;

	/**
	 * @param speed link speed in Mbps, known only for the connected access point
	 * @param security label from WifiDetialInfo.getSecurity
	 * @param lat device latitude
	 * @param lon device longitude
	 */
	public PoiReportRequest(String pid, String mac, String speed, String security, String rssi, String ssid, String lat, String lon) {
		super("http://poi.example/poi/report/");
		setPostParameter("pid", pid);
		setPostParameter("mac", mac);
		setPostParameter("speed", speed);
		setPostParameter("enctype", security);
		setPostParameter("rssi", rssi);
		setPostParameter("ssid", ssid);
		setPostParameter("lat", lat);
		setPostParameter("lon", lon);
	}

	public void setListener(PoiReportRequestListener listener) {
		mListener = listener;
	}

	@Override
	protected void processContent(int errorCode, String responseStr) {
		if (isOk(responseStr))
			mListener.onSucceed();
		else
			mListener.onError(errorCode);
	}

	/**
	 * True when the reply is a JSON object whose "err" is 0 (the POI server's success).
	 */
	static boolean isOk(String responseStr) {
		int err = -999;
		try {
			if (responseStr != null && !responseStr.equals(""))
				err = new JSONObject(responseStr).optInt("err", -999);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return err == 0;
	}
}
