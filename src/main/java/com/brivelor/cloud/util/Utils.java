/*
 * Static helpers: logging under one fixed tag, and permission and device id lookups passed through
 * to PriririaUtil and MobileLocusManager.
 */
package com.brivelor.cloud.util;

import android.content.Context;
import android.util.Log;

import com.pririria.mobilelocus.MobileLocusManager;
import com.pririria.util.PriririaUtil;

public class Utils {

    private static final String TAG = "BrivelorCollector";

    public static void logDebug(String message) {
        Log.d(TAG, message);
    }

    /**
     * e may be null.
     */
    public static void logError(String message, Throwable e) {
        Log.e(TAG, message, e);
    }

    public static boolean isPermissionGranted(Context context, String permission) {
        return PriririaUtil.hasPermission(context, permission);
    }

    public static String getEncodedDeviceId(Context context) {
        // Agent.getDeviceEvent puts this value under device_id in every event it builds.
        return MobileLocusManager.getDiviceId(context);
    }
}
