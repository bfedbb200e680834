/*
 * Keeps a pid issued by a signup server in app preferences and renews it about once a day. initPid
 * posts a device identifier, the Android ID or else the Wi-Fi MAC, to the given url. When the
 * reply's "err" is 0 it stores the returned pid with an expiry one day ahead. getPid reads the
 * stored pid back by the same preference name, with no network call.
 */
package com.pririria.app.WifiMap.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.pririria.net.HxSyncHttpRequest;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Signup {
	static final String URL = "http://signup.example/promemgr/pid";
	private static final String PREFERENCE_NAME = "HxSignupEngine";
	private static final String PREFERENCE_PID = "pid";
	private static final String PREFENENCE_TIMEOUT = "timeout";
	

	public static boolean initPid(Context context, String url){
		MySharedPreferences pref = new MySharedPreferences(context, PREFERENCE_NAME);
		
		//check if pid is already existed
		String pid = pref.get(PREFERENCE_PID);
		// Stays true when a stored pid has not yet expired, since then no request is made at all.
		boolean local_checked = true;
		// request a new pid when the stored one has expired or is missing
		if(System.currentTimeMillis()>=pref.getLong(PREFENENCE_TIMEOUT)||(pid == null)){
			ArrayList<NameValuePair> parms = new ArrayList<NameValuePair>();
			parms.add(new BasicNameValuePair("unique_str", getUniqueString(context)));
			
			String data = HxSyncHttpRequest.hxHttpPost(url, parms);
			// With no reply, an already stored pid, even an expired one, still counts as success;
			// with none stored the call fails.
			if(data == null || data.equals("")){
				if(pid!=null) {
			        return true;
				}else{
					return false;
				}
			}else{
				try {
					JSONObject json = new JSONObject(data);
					// A reply without "err" counts as -1, so it is treated as a rejection and the
					// old pid is left in place.
					if(json.optInt("err", -1)==0){
						pref.put(PREFERENCE_PID, json.optString("pid",null));
						// Expiry is now plus 86,400,000 ms (24 hours), so a request at time T is
						// repeated on the first call at or after T + 86,400,000.
						pref.putLong(PREFENENCE_TIMEOUT, System.currentTimeMillis()+ 1000 * 60 * 60 * 24);
					}else{
						local_checked = false;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					local_checked = false;
				}
			}
		}
		return local_checked;
	}
	
	public static String getPid(Context context){
		SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		return pref.getString(PREFERENCE_PID, null);
	}
	
	/**
	 * Prefers the Android ID and falls back to the Wi-Fi MAC; it returns null when neither is
	 * available.
	 */
	private static String getUniqueString(Context context){
		String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if(android_id == null){
			WifiManager wfm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wfm.getConnectionInfo();
			String mac = info.getMacAddress();
			if(mac != null){
				android_id = mac;
			}
		}
		return (android_id);
	}
}
