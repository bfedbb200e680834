/*
 * Reads this app's own version name and code from its package info. If the lookup throws
 * NameNotFoundException, the name falls back to an empty string and the code to 0, so callers
 * never receive an exception.
 */
package com.brivelor.cloud.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's version from its package info.
 */
public class MetadataUtil {

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
