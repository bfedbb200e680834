package com.pririria.app.WifiMap.api;

import com.pririria.net.HxRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runnable form of ServerRequest.getPoiNearby: posts the same query (plus pid) and reports the
 * parsed list to its listener on the thread that ran it. cancel() silences the run in progress;
 * running the same object again reports again.
 */
public class PoiNearbyRequest extends HxRequest {
	public static class Ret {
		public String mac, ssid, enctype;
		public double lat, lon;
		public int maxspeed, minspeed, maxrssi, minrssi;
	}

	public interface PoiNearbyRequestListener {
		void onSucceed(List<Ret> ret);
		void onError(int errorCode);
	}

	private PoiNearbyRequestListener mListener;
	private volatile boolean mIsCancel = false;

	public PoiNearbyRequest(String pid, String mac, String radius, String lat, String lon) {
		super("http://poi.example/poi/nearby/");
		setPostParameter("pid", pid);
		setPostParameter("radius", radius);
		setPostParameter("mac", mac);
		setPostParameter("lat", lat);
		setPostParameter("lon", lon);
		// Only the first 30 results, starting at offset 0, are requested.
		setPostParameter("offset", "0");
		setPostParameter("limit", "30");
	}

	public void setListener(PoiNearbyRequestListener listener) {
		mListener = listener;
	}

	@Override
	public synchronized void cancel() {
		mIsCancel = true;
		super.cancel();
	}

	@Override
	public void run() {
		mIsCancel = false;
		super.run();
	}

	/**
	 * An empty reply, an "err" other than 0 (missing counts as -999) or bad JSON is an error.
	 */
	@Override
	protected void processContent(int errorCode, String responseStr) {
		if (mIsCancel)
			return;
		if (responseStr == null || responseStr.equals("")) {
			mListener.onError(errorCode);
			return;
		}
		try {
			JSONObject rootJson = new JSONObject(responseStr);
			int err = rootJson.optInt("err", -999);
			if (err != 0) {
				mListener.onError(errorCode);
				return;
			}
			JSONArray poiJsonArr = rootJson.getJSONArray("poi_json");
			List<Ret> ret = new ArrayList<Ret>();
			for (int i = 0; i < poiJsonArr.length(); i++) {
				JSONObject poi = poiJsonArr.getJSONObject(i);
				Ret tmp = new Ret();
				tmp.mac = poi.optString("mac");
				tmp.ssid = poi.optString("ssid");
				tmp.lat = poi.optDouble("lat", 0);
				tmp.lon = poi.optDouble("lon", 0);
				tmp.enctype = poi.optString("enctype");
				tmp.maxspeed = poi.optInt("maxspeed");
				tmp.minspeed = poi.optInt("minspeed");
				tmp.maxrssi = poi.optInt("maxrssi");
				tmp.minrssi = poi.optInt("minrssi");
				ret.add(tmp);
			}
			mListener.onSucceed(ret);
		} catch (JSONException e) {
			e.printStackTrace();
			mListener.onError(errorCode);
		}
	}
}
