package com.pririria.app.WifiMap;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import stubserver.ReplacementServer;

/** The device side the tests give the screens: Wi-Fi scan, connection, location fix. */
final class Device {
	// access points of stubs/hotspots.json
	static final String CAFE = "a4:2b:b0:11:22:31", OFFICE = "c8:3a:35:5e:10:02", FREE = "00:1d:aa:7c:90:4e",
			HOME = "f4:f2:6d:18:c3:a0", LIBRARY = "d8:07:b6:42:e1:9f";
	static final double LAT = 25.0340, LON = 121.5640; // at CAFE

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Grants the Wi-Fi and location permissions and begins behind the location SDK's licence check
	 * with the check's own 7-day success record, as KeyVerifier keeps it.
	 */
	static void setUp() throws Exception {
		ReplacementServer.start();
		shadowOf(app()).grantPermissions(Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
		Method keyJson = Class.forName("com.pririria.engine.KeyVerifier").getDeclaredMethod("buildKeyJson", Context.class);
		keyJson.setAccessible(true);
		app().getSharedPreferences("pririria_v", 0).edit()
				.putLong(keyJson.invoke(null, app()) + app().getPackageName(), System.currentTimeMillis()).commit();
		// a fresh process: the location singletons of an earlier test are gone
		for (String singleton : new String[] { "com.pririria.mobilelocus.MobileLocusManager",
				"com.pririria.mobilelocus.CellLocationManager", "com.pririria.engine.HxCellEngine" })
			ReflectionHelpers.setStaticField(Class.forName(singleton), "instance", null);
	}

	static ScanResult ap(String ssid, String bssid, String capabilities, int level) {
		return ShadowScanResult.newInstance(ssid, bssid, capabilities, level, 2437);
	}

	static void scan(ScanResult... aps) {
		shadowOf(wifi()).setScanResults(new ArrayList<ScanResult>(Arrays.asList(aps)));
	}

	static void connectTo(String bssid) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setBSSID(bssid);
		shadowOf(info).setLinkSpeed(54);
		shadowOf(wifi()).setConnectionInfo(info);
	}

	static WifiManager wifi() {
		return (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
	}

	/** Delivers a GPS fix until the given condition shows it arrived. */
	static void fix(final double lat, final double lon, Callable<Boolean> arrived) throws Exception {
		final LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		waitFor(() -> {
			Location l = new Location(LocationManager.GPS_PROVIDER);
			l.setLatitude(lat);
			l.setLongitude(lon);
			l.setAccuracy(5);
			l.setTime(System.currentTimeMillis());
			l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			shadowOf(lm).simulateLocation(l);
			return arrived.call();
		});
	}

	/** Runs the main looper until the condition holds, for at most 15 s. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		waitFor(0, condition);
	}

	/** The same, moving the clock on by tick ms each round (for screens that rescan on a timer). */
	static void waitFor(long tick, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(tick));
			if (condition.call())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** JSON objects of the requests that reached host/path. */
	static List<JSONObject> received(String hostAndPath) throws Exception {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (String s : ReplacementServer.received(hostAndPath))
			list.add(new JSONObject(s));
		return list;
	}

	/** The "mac" field of each request (the first one of a JSON array). */
	static List<String> macsOf(List<JSONObject> requests) {
		List<String> macs = new ArrayList<String>();
		for (JSONObject r : requests)
			macs.add(r.optJSONArray("mac") != null ? r.optJSONArray("mac").optString(0) : r.optString("mac"));
		return macs;
	}

	/** The text of one view in each shown row of a list (a row without it, as the pending one, is left out). */
	static List<String> texts(ListView list, int viewId) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView v = (TextView) list.getAdapter().getView(i, null, list).findViewById(viewId);
			if (v != null)
				out.add(v.getText().toString());
		}
		return out;
	}
}
