// Stand-in for the AdLocus SDK's com.adlocus.PushAd: push ads are neither enabled nor shown.
package com.adlocus;

import android.content.Context;

public class PushAd {
	public static void enablePush(Context context, String key) {
	}

	public static void disablePush(Context context) {
	}
}
