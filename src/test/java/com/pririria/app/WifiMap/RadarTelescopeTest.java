package com.pririria.app.WifiMap;

import static com.pririria.app.WifiMap.Device.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.pririria.mobilelocus.MobileLocusManagerTest;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
// the app may still take GpsStatus listeners (it targets API 22); Robolectric refuses them above API 30
@Config(shadows = MobileLocusManagerTest.GpsStatusShadow.class)
public class RadarTelescopeTest {
	private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

	@Before
	public void setUp() throws Exception {
		Device.setUp();
		ReplacementServer.clearReceived();
	}

	private static List<String> names(ListView list) {
		return texts(list, R.id.WifiListItem_TextName);
	}

	private static String counters(android.app.Activity a) {
		return ((TextView) a.findViewById(R.id.btn_All)).getText() + "/" + ((TextView) a.findViewById(R.id.btn_Lock)).getText()
				+ "/" + ((TextView) a.findViewById(R.id.btn_Open)).getText();
	}

	private static String dialogTitle() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.Dialog_TxtTitle)).getText().toString();
	}

	@Test
	public void radarListsScanFiltersMarksAndSwitchesToTelescope() throws Exception {
		scan(ap("CafeNova", CAFE, "[ESS]", -50), ap("Xinyi-Office-5F", OFFICE, "[WPA2-PSK-CCMP][ESS]", -60),
				ap("LibraryGuest", LIBRARY, "[WPA2-EAP-CCMP][ESS]", -70));
		// saved elsewhere, with no BSSID, as networks usually are
		WifiConfiguration saved = new WifiConfiguration();
		saved.SSID = "\"CafeNova\"";
		wifi().addNetwork(saved);
		connectTo(OFFICE);
		RadarModeActivity r = Robolectric.buildActivity(RadarModeActivity.class).setup().get();
		ListView list = r.findViewById(R.id.listView1);
		Map<String, Marker> markers = ReflectionHelpers.getField(r, "mMarkers");
		waitFor(500, () -> markers.size() == 3);
		assertEquals(Arrays.asList("Xinyi-Office-5F", "CafeNova", "LibraryGuest"), names(list));
		assertEquals("3/2/1", counters(r));

		r.findViewById(R.id.btn_Open).performClick();
		waitFor(500, () -> names(list).equals(Arrays.asList("CafeNova")));
		assertFalse(markers.get(OFFICE).isVisible());

		r.onMarkerClick(markers.get(CAFE));
		assertEquals("CafeNova", dialogTitle());
		assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.Dialog_BtnClearPassword).getVisibility());
		assertTrue((Boolean) ReflectionHelpers.getField(r, "mLastClickEnctypeIsOpen"));
		r.onMarkerClick(markers.get(OFFICE));
		// an EAP network, which has no configuration to build
		r.onMarkerClick(markers.get(LIBRARY));
		assertEquals("LibraryGuest", dialogTitle());
		assertFalse((Boolean) ReflectionHelpers.getField(r, "mIsConnected"));

		r.findViewById(R.id.btn_Poi).performClick();
		Intent next = shadowOf(r).getNextStartedActivity();
		assertEquals(TelescopeModeActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY, next.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY);
	}

	@Test
	public void telescopeListsNearbyFiltersMarksSearchesAndSwitchesToRadar() throws Exception {
		TelescopeModeActivity t = Robolectric.buildActivity(TelescopeModeActivity.class).setup().get();
		fix(LAT, LON, () -> (Boolean) ReflectionHelpers.getField(t, "mHasLocation"));
		ListView list = t.findViewById(R.id.listView1);
		waitFor(() -> names(list).equals(Arrays.asList("CafeNova", "TPE-Free")));
		assertEquals(Arrays.asList("open", "open"), texts(list, R.id.WifiListItem_TextStatus));
		assertEquals("3/1/2", counters(t));

		t.findViewById(R.id.btn_All).performClick();
		waitFor(() -> names(list).equals(Arrays.asList("CafeNova", "TPE-Free", "Xinyi-Office-5F")));
		assertEquals(1, received("poi.example/poi/nearby/").size());

		Map<String, Marker> markers = ReflectionHelpers.getField(t, "mMarkers");
		t.onMarkerClick(markers.get(OFFICE));
		assertEquals("Xinyi-Office-5F", dialogTitle());

		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			t.onMapLongClick(new LatLng(25.0413, 121.5437));
		} finally {
			Locale.setDefault(locale);
		}
		waitFor(() -> names(list).equals(Arrays.asList("LibraryGuest")));
		assertEquals(Arrays.asList(LIBRARY), new ArrayList<String>(markers.keySet()));
		assertEquals("25.0413000", received("poi.example/poi/nearby/").get(1).getString("lat"));

		t.findViewById(R.id.btn_Scan).performClick();
		assertEquals(RadarModeActivity.class.getName(), shadowOf(t).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backTwiceClosesBothScreens() {
		ActivityController<RadarModeActivity> radar = Robolectric.buildActivity(RadarModeActivity.class).setup();
		RadarModeActivity r = radar.get();
		r.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		assertFalse(r.isFinishing());
		assertEquals(r.getString(R.string.public_click_two_back_finish), ShadowToast.getTextOfLatestToast());

		// from Telescope: it finishes and tells the running Radar (singleTask) to finish too
		r.findViewById(R.id.btn_Poi).performClick();
		TelescopeModeActivity t = Robolectric.buildActivity(TelescopeModeActivity.class, shadowOf(r).getNextStartedActivity()).setup().get();
		t.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		t.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		assertTrue(t.isFinishing());
		radar.newIntent(shadowOf(t).getNextStartedActivity());
		assertTrue(r.isFinishing());

		// from Radar: it finishes and the Telescope it starts finishes at once
		RadarModeActivity r2 = Robolectric.buildActivity(RadarModeActivity.class).setup().get();
		r2.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		r2.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		assertTrue(r2.isFinishing());
		assertTrue(Robolectric.buildActivity(TelescopeModeActivity.class, shadowOf(r2).getNextStartedActivity()).create().get().isFinishing());
	}

	/** Counts the scans requested while the main looper runs for ms (in 500 ms steps). */
	private static int scansIn(int ms) throws Exception {
		final int[] scans = { 0 };
		BroadcastReceiver counter = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				scans[0]++;
			}
		};
		app().registerReceiver(counter, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		run(ms);
		app().unregisterReceiver(counter);
		return scans[0];
	}

	/** Runs the main looper for ms, in 500 ms steps that let background work land. */
	private static void run(int ms) throws Exception {
		for (int t = 0; t < ms; t += 500) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			Thread.sleep(20);
		}
	}

	@Test
	public void radarKeepsOneScanLoopUntilItFinishes() throws Exception {
		scan(ap("CafeNova", CAFE, "[ESS]", -50));
		ActivityController<RadarModeActivity> radar = Robolectric.buildActivity(RadarModeActivity.class).setup();
		RadarModeActivity r = radar.get();
		waitFor(500, () -> names(r.findViewById(R.id.listView1)).size() == 1);
		// each filter tap scans at once; the timed rescan stays one loop, every 3 s
		for (int id : new int[] { R.id.btn_Open, R.id.btn_Lock, R.id.btn_All }) {
			r.findViewById(id).performClick();
			scansIn(1000);
		}
		assertTrue(scansIn(9000) <= 4);
		// leaving ends the loop
		r.finish();
		radar.pause().stop().destroy();
		assertTrue(scansIn(15000) <= 1);
	}

	@Test
	public void radarFeedbackWorksForAnApThatLeftTheMap() throws Exception {
		scan(ap("LibraryGuest", LIBRARY, "[WPA2-PSK-CCMP][ESS]", -70));
		RadarModeActivity r = Robolectric.buildActivity(RadarModeActivity.class).setup().get();
		ListView list = r.findViewById(R.id.listView1);
		Map<String, Marker> markers = ReflectionHelpers.getField(r, "mMarkers");
		fix(LAT, LON, () -> (Boolean) ReflectionHelpers.getField(r, "mHasLocation"));
		waitFor(500, () -> texts(list, R.id.WifiListItem_TextDis).equals(Arrays.asList("2km")));
		list.getAdapter().getView(0, null, list).performClick();
		Dialog d = ShadowDialog.getLatestDialog();

		// while its dialog is open the AP drops out of the scan, and its marker with it
		scan(ap("CafeNova", CAFE, "[ESS]", -50));
		waitFor(500, () -> !markers.containsKey(LIBRARY));
		d.findViewById(R.id.Dialog_BtnFeedback).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> !d.isShowing());
		assertEquals(r.getString(R.string.dialog_feedback_success), ShadowToast.getTextOfLatestToast());
		assertEquals(LIBRARY, received("poi.example/poi/badfeedback/").get(0).getString("mac"));
	}

	@Test
	public void telescopeStopsRetryingOnceItFinishes() throws Exception {
		ActivityController<TelescopeModeActivity> telescope = Robolectric.buildActivity(TelescopeModeActivity.class).setup();
		// with no fix yet the query has no position, so each fetch fails and is retried a second later
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(500, () -> received("poi.example/poi/nearby/").size() >= 2);
		telescope.get().finish();
		telescope.pause().stop().destroy();
		int sent = received("poi.example/poi/nearby/").size();
		run(5000);
		assertTrue(received("poi.example/poi/nearby/").size() <= sent + 1);
	}
}
