package com.pririria.app.WifiMap.api;

import com.pririria.net.HxRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the POI server for the stored positions of some access points. The listener gets one Ret
 * per MAC; isIgnore marks a MAC the server has no position for.
 */
public class PoiPositionRequest extends HxRequest {
	public static class Ret {
		public String mac;
		public double lat, lon;
		public boolean isIgnore;
	}

	public interface PoiPositionRequestListener {
		void onSucceed(List<Ret> ret);
		void onError(int errorCode);
	}

	private PoiPositionRequestListener mListener;

	/**
	 * @param macJson the MACs as a JSON array text, see getMacJson
	 */
	public PoiPositionRequest(String pid, String macJson) {
		super("http://poi.example/poi/position/");
		setPostParameter("pid", pid);
		setPostParameter("mac", macJson);
	}

	/**
	 * For example {"aa:bb:cc:dd:ee:ff"} gives ["aa:bb:cc:dd:ee:ff"].
	 */
	public static String getMacJson(String[] macs) {
		return new JSONArray(Arrays.asList(macs)).toString();
	}

	public void setListener(PoiPositionRequestListener listener) {
		mListener = listener;
	}

	@Override
	protected void processContent(int errorCode, String responseStr) {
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
				tmp.lat = poi.optDouble("lat", 0);
				tmp.lon = poi.optDouble("lon", 0);
				tmp.isIgnore = poi.optInt("ignore") != 0;
				ret.add(tmp);
			}
			mListener.onSucceed(ret);
		} catch (JSONException e) {
			e.printStackTrace();
			mListener.onError(errorCode);
		}
	}
}
