package com.pririria.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.pririria.analytics.AnalyticsTracker;

/**
 * Helper class used to communicate with the server.
 */
public final class ServerUtilities {

	/**
	 * Throwing here stops initGCM before any GCM call is made.
	 */
	private static void requireConstant(Object val, String keyName) {
		// assert constants
		if (val == null) {
			throw new NullPointerException(String.format(
					"Please set the %1$s constant and recompile the app.",
					keyName));
		}
	}

	/**
	 * Register this account/device pair within the server.
	 */
	static boolean registerOnServer(Context context, String gcmRegistrationId) {
		Log.i("GCMDemo", "registering device (regId = " + gcmRegistrationId + ")");
		
		// We register on server
		AnalyticsTracker.getInstance().trackEvent(context,
				"rw_gcm_reg_id", gcmRegistrationId);
		// Registration is reported as an analytics event, then uploaded right away.
		AnalyticsTracker.getInstance().upload(context);
		
		// The flag is set without waiting for the upload result.
		GCMRegistrar.setRegisteredOnServer(context, true);
		String message = "From Demo Server: successfully added device!";
		MessageBroadcaster.broadcastMessage(context, message);
		return true;
	}

	/**
	 * Unregister this account/device pair within the server.
	 */
	static void unregisterOnServer(Context context, String gcmRegistrationId) {
		Log.i("GCMDemo", "unregistering device (regId = " + gcmRegistrationId
				+ ")");
		
		// We unregister on server
		AnalyticsTracker.getInstance().trackEvent(context,
				"rw_gcm_reg_id", "");
		AnalyticsTracker.getInstance().upload(context);
		
		// no need to wait for server response
		GCMRegistrar.setRegisteredOnServer(context, false);
		String message = "From Demo Server: successfully removed device!";
		MessageBroadcaster.broadcastMessage(context, message);
	}
	
	static void saveToken(Context context, String token) {
		// commit writes the token synchronously.
		context.getSharedPreferences("hx_gcm", Context.MODE_PRIVATE).edit()
			.putString("t", token).commit();
	}
	
	public static String getToken(Context context) {
		SharedPreferences settings = context.getSharedPreferences("hx_gcm", Context.MODE_PRIVATE);
		// Returns "" when no token was saved. sendToken relies on that.
		return settings.getString("t", "");
	}
	
	public static void initGCM(Context context, String senderId) {
		ServerUtilities.requireConstant(senderId, "SENDER_ID");
		
		// Make sure the device has the proper dependencies.
		GCMRegistrar.checkDevice(context);

		// Make sure the manifest was properly set.
		GCMRegistrar.checkManifest(context);

		// Get GCM registration id
		String regId = GCMRegistrar.getRegistrationId(context);

		// Check if regid already presents
		if (regId.equals("")) {
			// Register with GCM
			GCMRegistrar.register(context, senderId);
		} else {
			// The token is saved here only when a registration ID already exists.
			saveToken(context, regId);
			
			// Device is already registered on GCM, check server.
			if (!GCMRegistrar.isRegisteredOnServer(context)) {
				// Try to register again; unregister from GCM if that fails.
				if ( !registerOnServer(context, regId) ) {
					GCMRegistrar.unregister(context);
				}
			}
		}
	}
	
	public static void onDestroy(Context context) {
		GCMRegistrar.onDestroy(context);
	}
	
	public static void sendToken(Context context) {
		String token = getToken(context);
		// An empty token means none was saved, so nothing is sent.
		if (!"".equals(token)) {
			AnalyticsTracker.getInstance().trackEvent(context,
					"rw_gcm_reg_id", token);
			AnalyticsTracker.getInstance().upload(context);
		}
	}
}
