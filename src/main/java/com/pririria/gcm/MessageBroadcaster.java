package com.pririria.gcm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public final class MessageBroadcaster {
	
	/**
	 * Notifies UI to display a message.
	 * 
	 * @param context
	 *            application's context.
	 * @param message
	 *            message to be displayed.
	 */
	static void broadcastMessage(Context context, String message) {
		// Receivers must register for this action and read the "message" extra.
		Intent intent = new Intent("com.google.android.gcm.demo.app.DISPLAY_MESSAGE");
		// Every message is also logged at debug level.
		Log.d("message", message);
		intent.putExtra("message", message);
		context.sendBroadcast(intent);
	}
}
