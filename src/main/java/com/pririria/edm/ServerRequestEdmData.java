/*
 * Carries one EDM server reply: the error code, peid, ret flag, count and the parsed EDM list.
 * setEdm turns each JSON object into an EdmData with defaults for missing keys, and for items with
 * an image URL it fetches the image bytes through a request that has caching turned on.
 */
package com.pririria.edm;

import com.pririria.net.HxRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ServerRequestEdmData {
	private int mErr;
	private int mPeid;
	private int mRet;
	private int mCount;
	private ArrayList<EdmData> mEdm = new ArrayList<EdmData>();
	
	int getErr() {
		return mErr;
	}
	int getPeid() {
		return mPeid;
	}
	int getRet() {
		return mRet;
	}
	int getCount() {
		return mCount;
	}
	ArrayList<EdmData> getEdm() {
		return mEdm;
	}
	void setErr(int err) {
		mErr = err;
	}
	void setPeid(int peid) {
		mPeid = peid;
	}
	void setRet(int ret) {
		mRet = ret;
	}
	void setCount(int count) {
		mCount = count;
	}
	void setEdm(JSONArray edms) {
		if (edms != null) {
			// The list is replaced rather than added to; a null array leaves it unchanged.
			mEdm.clear();
			int count = edms.length();
			for (int i = 0; i < count; i++) {
				try {
					JSONObject obj = edms.getJSONObject(i);
					EdmData edmData = new EdmData();
					edmData.setId(obj.optInt("id", -1));
					edmData.setPeid(obj.optInt("peid", -1));
					edmData.setTitle(obj.optString("title", ""));
					edmData.setType(obj.optInt("type", -1));
					edmData.setTextContent(obj.optString("text_content", ""));
					edmData.setDownloadUrl(obj.optString("download_url", ""));
					
					String downloadImageUrl = obj.optString("download_image_url", "");					
					edmData.setDownloadImageUrl(downloadImageUrl);
					
					edmData.setClickUrl(obj.optString("click_url", ""));
					edmData.setClickText(obj.optString("click_text", ""));
					// Server times and intervals come in seconds and are stored in milliseconds,
					// e.g. 1700 becomes 1700000; a missing value stays 0.
					edmData.setShowStart(obj.optLong("show_start", 0)*1000);
					edmData.setShowStop(obj.optLong("show_stop", 0)*1000);
					edmData.setShowType(obj.optInt("show_type", -1));
					edmData.setShowInterval(obj.optLong("show_interval", 0)*1000);
					mEdm.add(edmData);
					
					if(!"".equals(downloadImageUrl)){
						HxRequest request = new HxRequest(downloadImageUrl);
						request.setRetByteArray();
						request.setUseCache();
						request.run();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
