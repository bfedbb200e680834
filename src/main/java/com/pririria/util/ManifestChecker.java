package com.pririria.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Throws IllegalStateException when the manifest lacks something the SDK needs.
 */
public class ManifestChecker {

    public static void checkPermission(PackageManager pm, String packageName, String permission) {
        if (pm.checkPermission(permission, packageName) != PackageManager.PERMISSION_GRANTED) {
            throw new IllegalStateException(
                    String.format("No permission '%s' added in AndroidManifest", permission));
        }
    }

    public static void checkReceiver(Context context, String receiverClassName) {
        try {
            context.getPackageManager().getReceiverInfo(new ComponentName(context, receiverClassName), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(
                    String.format("No receiver '%s' added in AndroidManifest", receiverClassName));
        }
    }
}
