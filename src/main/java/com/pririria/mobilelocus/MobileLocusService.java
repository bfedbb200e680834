/*
 * Foreground service that records while a stored flag says so. onStartCommand turns ACTION_START
 * and ACTION_STOP into storing the flag and calling startRecording or stopRecording, and a plain
 * start follows the stored flag. startRecording enters the foreground, starts the manager's
 * collection, requests GPS updates and sets a 10 s repeating wake-up alarm that sends ACTION_CHECK
 * back for a single GPS fix. stopRecording undoes these steps and stops the service.
 */
package com.pririria.mobilelocus;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

public class MobileLocusService extends Service implements LocationListener {

	private Notification notification = null;
	private NotificationManager notificationManager = null;

	/**
	 * Makes repeated start or stop calls within one service instance do nothing; the stored
	 * isRecording flag is separate and survives restarts.
	 */
	private boolean recording = false;

	/**
	 * commit writes synchronously, so onStartCommand and onDestroy see the new value straight
	 * away.
	 */
	public static void setRecording(Context context, boolean b) {
		context.getSharedPreferences("dct", Context.MODE_PRIVATE).edit()
				.putBoolean("isRecording", b).commit();
	}

	public static boolean isRecording(Context context) {
		return context.getSharedPreferences("dct", Context.MODE_PRIVATE)
				.getBoolean("isRecording", false);
	}

	public void startRecording() {
		if (recording == false) {
			recording = true;
			
			// setting foreground
			{
				startForeground(65536, notification);
				MobileLocusManager.getInstance(this).startCollect();
			}

			// request GPS location updates
			{
				LocationManager locationManager = ((LocationManager) this
						.getSystemService(Context.LOCATION_SERVICE));
				// The minimum interval is 1 ms and the minimum distance 10 m, with this service as
				// the listener.
				locationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER, 1, 10, this);
			}

			startForeground(65536, notification);

			Intent intent = new Intent(this, MobileLocusService.class);
			intent.setAction("com.pririria.mobilelocus.ACTION_CHECK");
			// Request code 24500 together with the ACTION_CHECK action identifies this alarm, and
			// stopRecording rebuilds the same pair to cancel it. The first trigger is immediate,
			// then one follows every 10000 ms.
			PendingIntent pi = PendingIntent.getService(this, 24500, intent,
					PendingIntent.FLAG_CANCEL_CURRENT);
			AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 10 * 1000,
					pi);
		}
		
	}
	

	public void stopRecording() {
		if (recording == true) {
			recording = false;
			
			// cancel the check alarm and the GPS location updates
			{
				Intent intent = new Intent(this, MobileLocusService.class);
				intent.setAction("com.pririria.mobilelocus.ACTION_CHECK");
				PendingIntent pi = PendingIntent.getService(this, 24500, intent,
						PendingIntent.FLAG_CANCEL_CURRENT);

				AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				am.cancel(pi);

				LocationManager locationManager = ((LocationManager) this
						.getSystemService(Context.LOCATION_SERVICE));
				locationManager.removeUpdates(this);
			}
			
			// stop collecting
			{
				MobileLocusManager.getInstance(this).stopCollect();
			}
			
			// leave foreground
			{
				// 65536 is the id given to startForeground.
				notificationManager.cancel(65536);
				stopForeground(true);
			}

				Intent serviceIntent = new Intent(this,
						MobileLocusService.class);
				// Stopping the service leads to onDestroy, which calls stopRecording again; by
				// then recording is false, so that call does nothing.
				this.stopService(serviceIntent);
		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The foreground notification is built once here, so it exists before any start command
		// uses it.
		notification = new Notification(android.R.drawable.ic_menu_mylocation, null, System.currentTimeMillis());

	}

	@Override
	public void onDestroy() {

		stopRecording();

		// When the stored flag is still set (no ACTION_STOP received), a one-shot wake-up alarm is
		// set for 30 s later; MobileLocusReceiver then restarts the service.
		if (isRecording(this)) {
			PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0,
					new Intent(this, MobileLocusReceiver.class),
					PendingIntent.FLAG_ONE_SHOT);
			AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
					+ 30 * 1000, pendingIntent);
		}

		super.onDestroy();
	}

	@Override
	public void onLocationChanged(Location location) {
		
	}

	@Override
	public void onProviderDisabled(String provider) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		{
			// A null action comes from a plain start, and a null intent from a sticky restart; the
			// stored flag decides whether to record.
			String action = (intent == null) ? null : intent.getAction();
			if (action == null) {
				if (isRecording(this)) {
					startRecording();
				} else {
					stopRecording();
				}

			} else if ("com.pririria.mobilelocus.ACTION_START".equals(action)) {
				MobileLocusService.setRecording(this, true);
				startRecording();
				

			} else if ("com.pririria.mobilelocus.ACTION_STOP".equals(action)) {
				MobileLocusService.setRecording(this, false);
				stopRecording();

			} else if ("com.pririria.mobilelocus.ACTION_CHECK".equals(action)) {
				// Each alarm tick asks for one GPS fix with a null looper, so the callback uses
				// the calling thread's looper, which is the main thread here.
				LocationManager locationManager = ((LocationManager) this
						.getSystemService(Context.LOCATION_SERVICE));
				locationManager.requestSingleUpdate(
						LocationManager.GPS_PROVIDER, this, null);
				Log.d("com.pririria.mobilelocus.ACTION_CHECK", "com.pririria.mobilelocus.ACTION_CHECK");
			}
		}
		// Sticky: the system may recreate the service with a null intent, handled as a plain start.
		return START_STICKY;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
}
