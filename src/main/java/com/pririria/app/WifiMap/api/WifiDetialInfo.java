/*
 * Holds one Wi-Fi network's MAC, name, security label, signal strength, connected flag and saved
 * flag. Static helpers turn a scan capabilities string into a security label and an RSSI into a
 * localized poor, fair or excellent text.
 */
package com.pririria.app.WifiMap.api;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.pririria.app.WifiMap.R;

public class WifiDetialInfo{
	
	public static final String WIFI_SEC_OPEN = "open";
	public static final String WIFI_SEC_WPA = "WPA";
	public static final String WIFI_SEC_WEP = "WEP";
	public static final String WIFI_SEC_ADHOC = "Ad-Hoc";
	public static final String WIFI_SEC_WPA2 = "WPA2";
	/**
	 * Only used for matching; a network whose capabilities contain IBSS is reported as Ad-Hoc.
	 */
	private static final String WIFI_SEC_IBSS = "IBSS";

	private String mName;
	private String mMac;
	private String mSecurity;
	private boolean mIsConn;
	private int mRssi = 0;
	/**
	 * Starts false and can only be switched on by setSave; nothing in this class clears it.
	 */
	private boolean mIsSave = false;
	
	public void setSave(){
		mIsSave = true;
		
	}
	public boolean isSave(){
		return mIsSave;
	}
		
	public boolean isConn() {
		return mIsConn;
	}

	public void setIsConn(boolean mIsConn) {
		this.mIsConn = mIsConn;
	}

	public String getName() {
		return mName;
	}

	public void setName(String mName) {
		this.mName = mName;
	}

	public String getMac() {
		return mMac;
	}

	public void setMac(String mMac) {
		this.mMac = mMac;
	}

	public int getRssi() {
		return mRssi;
	}

	public void setRssi(int mRssi) {
		this.mRssi = mRssi;
	}

	public String getSecurity() {
		return mSecurity;
	}

	public void setSecurity(String security){
		mSecurity = security;
	}
	
	public WifiDetialInfo(String mac, String name, String security, boolean isConnected, int rssi) {
		mMac = mac;
		mName = name;
		mSecurity = security;
		mIsConn = isConnected;
		mRssi = rssi;
	}
	
	/**
	 * Maps a scan capabilities string to a label. WPA2 must be tested before WPA because "WPA2"
	 * also contains "WPA". For example, "[WPA2-PSK-CCMP]" gives WPA2. A null or empty string, or
	 * just "[ESS]" (as newer systems report an open access point), means an open network.
	 * Unrecognised strings are logged and labelled "Unknow".
	 */
	public static String getSecurity(String capabilities){
		String security = null;

        // Every "[ESS]" is removed before the empty test, so "[ESS]" alone counts as open while
        // "[WEP][ESS]" still reaches the checks below.
        if (capabilities != null && !capabilities.replace("[ESS]", "").equals("")) {
        	if (capabilities.contains(WIFI_SEC_WPA2)) {
				security = WIFI_SEC_WPA2;
			} else if (capabilities.contains(WIFI_SEC_WPA)) {
				security = WIFI_SEC_WPA;
			} else if (capabilities.contains(WIFI_SEC_WEP)) {
				security = WIFI_SEC_WEP;
			} else if (capabilities.contains(WIFI_SEC_IBSS)) {
				security = WIFI_SEC_ADHOC;
			} else {
				Log.d("WiFi Map", capabilities);
				security = "Unknow";
			}
            
        } else {
        	security = WIFI_SEC_OPEN;
        }
        
        return security;
	}
	
	public static String getSignalStrength(Context context, int rssi){
		// Buckets the RSSI into levels 0 to 2, with a weaker signal giving a lower level. The
		// default label is reached only if the platform returns a level outside that range.
		switch (WifiManager.calculateSignalLevel(rssi, 3)){  
		 case 0:
			 return context.getString(R.string.signal_poor);
		 case 1:  
			 return context.getString(R.string.signal_fair);
		 case 2:  
			 return context.getString(R.string.signal_excellent);
		 default:
			 return "Unknow";
		 }
	}
}
