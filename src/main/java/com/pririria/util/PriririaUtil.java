package com.pririria.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import java.security.MessageDigest;

public class PriririaUtil {

    /**
     * Reads an application meta-data value from the manifest; null when it is missing. Numeric
     * values come back from the Bundle as numbers, so they are turned into text.
     */
    public static String getConfigValue(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.containsKey(key)) {
                return String.valueOf(info.metaData.get(key));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getMetaData(Context context, String key) {
        return getConfigValue(context, key);
    }

    public static boolean hasPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * ANDROID_ID first, the Wi-Fi MAC address when there is none; null when neither is available.
     */
    public static String readDeviceInfo(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null) {
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            id = wifi.getConnectionInfo().getMacAddress();
        }
        return id;
    }

    /**
     * The device id is sent as the MD5 hex of the device info, never the raw value.
     */
    public static String encodeDeviceId(String deviceInfo) {
        if (deviceInfo == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(deviceInfo.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getDeviceId(Context context) {
        return encodeDeviceId(readDeviceInfo(context));
    }
}
