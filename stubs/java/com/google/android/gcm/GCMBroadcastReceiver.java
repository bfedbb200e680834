// Stand-in for the GCM client library's GCMBroadcastReceiver (com.google.android.gcm, gcm.jar):
// hands each GCM intent to the app's GCM service, by default <package>.GCMIntentService.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		Intent service = new Intent(intent);
		service.setClassName(context.getPackageName(), getGCMIntentServiceClassName(context));
		context.startService(service);
	}

	protected String getGCMIntentServiceClassName(Context context) {
		return context.getPackageName() + ".GCMIntentService";
	}
}
