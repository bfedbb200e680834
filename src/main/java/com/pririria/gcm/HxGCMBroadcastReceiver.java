package com.pririria.gcm;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

/**
 * Hands the GCM intents to HxGCMIntentService (the library looks for <package>.GCMIntentService).
 */
public class HxGCMBroadcastReceiver extends GCMBroadcastReceiver {

	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		return HxGCMIntentService.class.getName();
	}
}
