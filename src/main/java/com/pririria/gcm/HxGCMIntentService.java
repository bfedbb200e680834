/*
 * Handles GCM callbacks: every event is logged and turned into a text broadcast through
 * MessageBroadcaster. Registration changes are mirrored through ServerUtilities. A new
 * registration ID goes to registerOnServer, and unregistration calls unregisterOnServer only while
 * GCMRegistrar still marks the device as registered on the server.
 */
package com.pririria.gcm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

public class HxGCMIntentService extends GCMBaseIntentService {

	// Android creates the service through this one.
	public HxGCMIntentService() {
		super();
	}

	/**
	 * Passes a sender ID straight to the GCM base service.
	 */
	public HxGCMIntentService(String SENDER_ID) {
		super(SENDER_ID);
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		Log.i("HxGCMIntentService", "Received deleted messages notification");
		// %1$d inserts the count, so 3 gives "From GCM: server deleted 3 pending messages!".
		String message = String.format("From GCM: server deleted %1$d pending messages!", total);
		MessageBroadcaster.broadcastMessage(context, message);
	}

	@Override
	public void onError(Context context, String errorId) {
		Log.i("HxGCMIntentService", "Received error: " + errorId);
		String message = String.format("From GCM: error (%1$s).", errorId);
		MessageBroadcaster.broadcastMessage(context, message);
	}

	@Override
	protected void onMessage(Context context, Intent data) {
		Log.i("HxGCMIntentService", "Received message");
		// you can put the message to any where you want
		String message = "From GCM: you got message!";
		MessageBroadcaster.broadcastMessage(context, message);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		// log message
		Log.i("HxGCMIntentService", "Received recoverable error: " + errorId);
		String message = String.format("From GCM: recoverable error (%1$s).", errorId);
		MessageBroadcaster.broadcastMessage(context, message);
		// The base class still decides whether GCM retries; this override only adds the log and
		// broadcast.
		return super.onRecoverableError(context, errorId);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.i("HxGCMIntentService", "Device registered: regId = "
				+ registrationId);
		String message = "From GCM: device successfully registered!";
		MessageBroadcaster.broadcastMessage(context, message);
		// registerOnServer sets the registered-on-server flag that onUnregistered later checks.
		ServerUtilities.registerOnServer(context, registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.i("HxGCMIntentService", "Device unregistered");
		String message = "From GCM: device successfully unregistered!";
		MessageBroadcaster.broadcastMessage(context, message);
		if (GCMRegistrar.isRegisteredOnServer(context)) {
			ServerUtilities.unregisterOnServer(context, registrationId);
		} else {
			// This callback results from the call to unregister made on
			// ServerUtilities when the registration to the server failed.
			Log.i("HxGCMIntentService", "Ignoring unregister callback");
		}
	}

}
