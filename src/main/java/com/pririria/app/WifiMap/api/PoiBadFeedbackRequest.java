package com.pririria.app.WifiMap.api;

import com.pririria.net.HxRequest;

/**
 * Tells the POI server that an access point's stored position is far (distance in m) from where
 * the device sees it.
 */
public class PoiBadFeedbackRequest extends HxRequest {
	public interface PoiBadFeedbackRequestListener {
		void onSucceed();
		void onError(int errorCode);
	}

	private PoiBadFeedbackRequestListener mListener;

	public PoiBadFeedbackRequest(String pid, String mac, String curLat, String curLon, String dbLat, String dbLon, String distance) {
		super("http://poi.example/poi/badfeedback/");
		setPostParameter("pid", pid);
		setPostParameter("mac", mac);
		setPostParameter("cur_lat", curLat);
		setPostParameter("cur_lon", curLon);
		setPostParameter("db_lat", dbLat);
		setPostParameter("db_lon", dbLon);
		setPostParameter("distance", distance);
	}

	public void setListener(PoiBadFeedbackRequestListener listener) {
		mListener = listener;
	}

	@Override
	protected void processContent(int errorCode, String responseStr) {
		if (PoiReportRequest.isOk(responseStr))
			mListener.onSucceed();
		else
			mListener.onError(errorCode);
	}
}
