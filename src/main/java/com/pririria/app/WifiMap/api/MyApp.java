package com.pririria.app.WifiMap.api;

import android.app.Application;

import com.pririria.mobilelocus.HxLocationListener;
import com.pririria.mobilelocus.MobileLocusManager;

import java.util.ArrayList;

/**
 * Process-wide state shared by the Radar and Telescope screens: location updates, the last nearby
 * list and the process id.
 */
public class MyApp extends Application {
	private ArrayList<ServerRequest.Ret> mRets;
	private int mPid;

	@Override
	public void onCreate() {
		super.onCreate();
		// The pid sent with every POI request comes from the signup server, so it is fetched off
		// the main thread at every start (Signup keeps it 24 hours).
		new Thread(new Runnable() {
			@Override
			public void run() {
				Signup.initPid(MyApp.this, Signup.URL);
			}
		}).start();
	}

	public void startLocationManager(HxLocationListener listener) {
		MobileLocusManager.getInstance(this).registerLocationListener(listener);
	}

	public void stopLocationManager(HxLocationListener listener) {
		MobileLocusManager.getInstance(this).removeLocationListener(listener);
	}

	/**
	 * null until a Telescope screen has fetched a list.
	 */
	public ArrayList<ServerRequest.Ret> getRets() {
		return mRets;
	}

	public void setRets(ArrayList<ServerRequest.Ret> rets) {
		mRets = rets;
	}

	public void savePid(int pid) {
		mPid = pid;
	}
}
