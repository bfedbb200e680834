package com.pririria.app.WifiMap.api;

import com.pririria.net.HxRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerRequest {
	public class Ret {
		public String mac, ssid, enctype;
		public double lat, lon;
		public int maxspeed, minspeed, maxrssi, minrssi;
	}

	/**
	 * Posts the query and turns each entry of "poi_json" into a Ret. Returns null when the reply
	 * is empty, its "err" is not 0 (a missing "err" counts as -999), or the JSON does not parse,
	 * lacks the "poi_json" array or holds a non-object entry.
	 */
	public ArrayList<Ret> getPoiNearby(
			String pid, String mac, String radius, String lat, String lon) {
		HxRequest req = new HxRequest("http://poi.example/poi/nearby/");
		req.setPostParameter("radius", radius);
		req.setPostParameter("mac", mac);
		req.setPostParameter("lat", lat);
		req.setPostParameter("lon", lon);
		// Only the first 30 results, starting at offset 0, are requested.
		req.setPostParameter("offset", "0");
		req.setPostParameter("limit", "30");
		req.run();
		String result = req.getResult();
		
		try {
			if (result == null ||  result == "") {
				return null;
			}
			JSONObject rootJson = new JSONObject(result);
			int err = rootJson.optInt("err", -999);
			if (err != 0) {
				return null;
			}
			
			JSONArray poiJsonArr = rootJson.getJSONArray("poi_json");
			int SIZE = poiJsonArr.length();
			
			ArrayList<Ret> ret = new ArrayList<ServerRequest.Ret>();
			for (int i = 0; i < SIZE; i++) {
				Ret tmp = new Ret();
				JSONObject poi = poiJsonArr.getJSONObject(i);
				tmp.mac = poi.optString("mac");
				tmp.ssid = poi.optString("ssid");
				// Missing coordinates become 0. Missing strings come back as "" and missing ints
				// as 0, because the opt getters are used.
				tmp.lat = poi.optDouble("lat", 0);
				tmp.lon = poi.optDouble("lon", 0);
				tmp.enctype = poi.optString("enctype");
				tmp.maxspeed = poi.optInt("maxspeed");
				tmp.minspeed = poi.optInt("minspeed");
				tmp.maxrssi = poi.optInt("maxrssi");
				tmp.minrssi = poi.optInt("minrssi");
				ret.add(tmp);
			}
			return ret;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}
}
