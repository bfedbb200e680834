/*
 * Posts the package name and the last peid, as a JSON string in a "data" parameter, to the EDM
 * endpoint and parses the reply into a ServerRequestEdmData. The reply's err code decides what is
 * read: only REQUEST_OK fills count, peid and ret, and when ret is 1 it also fills the edm list.
 */
package com.pririria.edm;

import android.util.Log;

import com.pririria.net.HxRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ServerRequest {
	public final static int REQUEST_OK = 0;
	public final static int REQUEST_ERR_POST_IS_NULL = 1;
	public final static int REQUEST_ERR_POST_PACKAGE_NAME_IS_EMPTY = 2;
	public final static int REQUEST_ERR_MORE_PACKAGE_NAME = 3;
	public final static int REQUEST_ERR_PACKAGE_NAME_DOES_NOT_EXSIT = 4;
	private final static int REQUEST_ERR_UNEXPECTED = -1;
	
	static String RD_HOST = "http://edm-testbed.example/edm/get_edm";
	static String PROD_HOST = "";  
	static String HOST = ServerRequest.RD_HOST;
	/**
	 * Built once when the class loads, so changing HOST afterwards does not change this endpoint.
	 */
	static String API_GET_EDM = ServerRequest.HOST+"/edm/api/get_edm";
	
	static ServerRequestEdmData getEdm(String packageName,int peid){
		ServerRequestEdmData edmData = new ServerRequestEdmData();
		
		JSONObject data = new JSONObject();
		// The request is still sent after this, and a parsed reply overwrites this error code.
		if(packageName==null||"".equals(packageName)){
			edmData.setErr(REQUEST_ERR_POST_PACKAGE_NAME_IS_EMPTY);
		}
		
		try {
			data.put("package_name", packageName);
			data.put("peid", peid);
		} catch (JSONException e1) {
			e1.printStackTrace();
			return null;
		}
		
		HxRequest post = new HxRequest(API_GET_EDM);
		post.setPostParameter("data", data.toString());
		post.run();
		Log.d("edm-log", post.getPostString());
		
		try {
			String result = post.getResult();
			// A null result is parsed as an empty string, which throws and gives
			// REQUEST_ERR_UNEXPECTED; a reply with no err key gets the same code.
			JSONObject json = new JSONObject(result == null ? "" : result);
			int err = json.optInt("err",REQUEST_ERR_UNEXPECTED);
			edmData.setErr(err);
			Log.d("edm-log", result);
			switch(err){
				case REQUEST_OK:
				{
					int count = json.optInt("count",0);
					int newPeid = json.optInt("peid", 0);
					int ret = json.optInt("ret", 0);
					edmData.setCount(count);
					edmData.setPeid(newPeid);
					edmData.setRet(ret);
					if(json.optInt("ret", 0)==1){
						JSONArray edms = json.getJSONArray("edm");
						edmData.setEdm(edms);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			edmData.setErr(REQUEST_ERR_UNEXPECTED);
		}
		
		return edmData;
	}	
}
