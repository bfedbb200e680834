/*
 * Drives WifiMapActivity under Robolectric against ReplacementServer. Wi-Fi scans, connections and
 * locations are fed in through helpers statically imported from Device. The tests then check list
 * rows, filter counters, the map camera, dialogs and the JSON bodies the server received. Each
 * test arranges scan and connection state before calling start(), and reads private activity
 * fields through ReflectionHelpers. Between tests, setUp resets Device and the server's received
 * log, and tearDown pauses the activity and drains its request executor, so one test's requests
 * are not counted in the next.
 */
package com.pririria.app.WifiMap;

import static com.pririria.app.WifiMap.Device.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.wifi.WifiConfiguration;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.pririria.mobilelocus.MobileLocusManagerTest;
import com.pririria.app.WifiMap.api.PoiNearbyRequest;
import com.pririria.app.WifiMap.api.Signup;
import com.pririria.engine.HxLocation;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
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
public class WifiMapActivityTest {
	/**
	 * JUnit builds a new instance for each test, so this stays null until that test calls start(),
	 * and tearDown skips its cleanup while it is null.
	 */
	private ActivityController<WifiMapActivity> mController;
	/**
	 * The activity under test and its list view, both assigned by start().
	 */
	private WifiMapActivity a;
	private ListView list;

	@BeforeClass
	public static void server() {
		// before the application starts, so its signup reaches the server
		ReplacementServer.start();
	}

	@Before
	public void setUp() throws Exception {
		Device.setUp();
		// Emptied for every test so that each size and index taken from received(...) refers only
		// to this test's requests, while the server itself stays up from the class-level start.
		ReplacementServer.clearReceived();
	}

	@After
	public void tearDown() throws Exception {
		if (mController != null) {
			// An activity the test already destroyed is not paused again; the detail dialog test
			// ends that way.
			if (!a.isDestroyed())
				mController.pause();
			// this screen's queued POI requests finish before the next test counts what arrives
			ExecutorService requests = ReflectionHelpers.getField(a, "mConnectionManager");
			// shutdown lets already queued tasks run but refuses new ones; awaitTermination then
			// blocks up to 10 s, and its result is ignored, so slower tasks do not fail the test.
			requests.shutdown();
			requests.awaitTermination(10, TimeUnit.SECONDS);
		}
	}

	private void start() {
		// setup() takes the activity through create, start and resume and makes it visible, so its
		// views are laid out before the height check.
		mController = Robolectric.buildActivity(WifiMapActivity.class).setup();
		a = mController.get();
		list = a.findViewById(R.id.ListView);
	}

	/**
	 * The text of each row's name field, in list order.
	 */
	private List<String> names() {
		return texts(list, R.id.WifiListItem_TextName);
	}

	/**
	 * Joins the All, Lock and Open button labels with "/": a scan with one [ESS] network and two
	 * secured ones (WPA2, WEP) reads "3/2/1".
	 */
	private String counters() {
		return ((TextView) a.findViewById(R.id.btn_All)).getText() + "/" + ((TextView) a.findViewById(R.id.btn_Lock)).getText()
				+ "/" + ((TextView) a.findViewById(R.id.btn_Open)).getText();
	}

	/**
	 * The activity's mMacLocList, read here as a map keyed by the AP's MAC string.
	 */
	private Map<String, HxLocation> positions() {
		return ReflectionHelpers.getField(a, "mMacLocList");
	}

	private void gotFix() throws Exception {
		// Feeds LAT, LON through the location helper and waits until the activity has stored it in
		// mLastLocation, so later distance and camera checks see it.
		fix(LAT, LON, () -> ReflectionHelpers.getField(a, "mLastLocation") != null);
	}

	private GoogleMap map() {
		// The map of the layout's map fragment, used only to read the camera position.
		return ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	@Test
	public void listsScanWithCountersFiltersAndConnectedFirst() throws Exception {
		// The office network is connected and listed first, even though CafeNova's signal value of
		// -50 is higher than its -60.
		scan(ap("CafeNova", CAFE, "[ESS]", -50), ap("Xinyi-Office-5F", OFFICE, "[WPA2-PSK-CCMP][ESS]", -60),
				ap("HomeNet_7F", HOME, "[WEP][ESS]", -80));
		connectTo(OFFICE);
		start();
		// The screen opens in list mode, so the map fragment's view is hidden.
		assertEquals(View.GONE, a.getSupportFragmentManager().findFragmentById(R.id.map).getView().getVisibility());

		waitFor(() -> names().size() == 3);
		assertEquals(Arrays.asList("Xinyi-Office-5F", "CafeNova", "HomeNet_7F"), names());
		// Status follows the capabilities: the connected row shows the connected string, [ESS]
		// alone shows open and [WEP] shows WEP.
		assertEquals(Arrays.asList(a.getString(R.string.connected), "open", "WEP"), texts(list, R.id.WifiListItem_TextStatus));
		assertEquals("3/2/1", counters());
		// A non-zero height shows the list was laid out, not only filled.
		assertTrue(list.getHeight() > 0);

		// Open keeps only the [ESS] network; Lock keeps both secured ones, still in
		// connected-first order.
		a.findViewById(R.id.btn_Open).performClick();
		waitFor(() -> names().equals(Arrays.asList("CafeNova")));
		a.findViewById(R.id.btn_Lock).performClick();
		waitFor(() -> names().equals(Arrays.asList("Xinyi-Office-5F", "HomeNet_7F")));
	}

	@Test
	public void reportsEachApOnceAndPlacesKnownOnes() throws Exception {
		String unknown = "02:11:22:33:44:55";
		// This MAC gets no position, yet it is still reported; it just has no distance and no
		// marker.
		scan(ap("CafeNova", CAFE, "[ESS]", -50), ap("Nowhere", unknown, "[WPA2-PSK-CCMP][ESS]", -70));
		start();
		// Each AP's position is asked for once, in scan order, and CafeNova's answer fills
		// positions.
		waitFor(() -> positions().containsKey(CAFE) && received("poi.example/poi/position/").size() == 2);
		assertEquals(Arrays.asList(CAFE, unknown), macsOf(received("poi.example/poi/position/")));

		gotFix();
		// The location given equals CafeNova's marker position, so its row reads 0m, while the
		// unplaced AP's distance stays empty.
		waitFor(() -> texts(list, R.id.WifiListItem_TextDis).equals(Arrays.asList("0m", "")));
		Map<String, Marker> markers = ReflectionHelpers.getField(a, "mMarkersForWifi");
		assertEquals(new LatLng(LAT, LON), markers.get(CAFE).getPosition());
		assertFalse(markers.containsKey(unknown));
		// Report requests also name each AP once, in scan order, with an [ESS] network sent as
		// enctype "open".
		assertEquals(Arrays.asList(CAFE, unknown), macsOf(received("poi.example/poi/report/")));
		assertEquals("open", received("poi.example/poi/report/").get(0).getString("enctype"));
	}

	@Test
	public void serverModeListsNearbySortedAndAlertsOnceAfterThreeFailures() throws Exception {
		start();
		gotFix();
		a.findViewById(R.id.btn_Poi).performClick();
		waitFor(() -> names().equals(Arrays.asList("CafeNova", "TPE-Free")));
		// The counters count three nearby entries, one locked and two open, although only two rows
		// are listed until All is pressed.
		assertEquals("3/1/2", counters());
		// The first nearby request carries the current latitude and a radius of 500, sent as a
		// string.
		JSONObject asked = received("poi.example/poi/nearby/").get(0);
		assertEquals(LAT, asked.getDouble("lat"), 1e-9);
		assertEquals("500", asked.getString("radius"));
		// a rebuild of the list keeps the Distance row of the reused detail dialog
		a.findViewById(R.id.btn_All).performClick();
		waitFor(() -> names().size() == 3);
		assertEquals(4, ((ListView) open(0).findViewById(R.id.Dialog_ListView)).getAdapter().getCount());

		// the POI server stops answering
		PoiNearbyRequest request = ReflectionHelpers.getField(a, "mPoiNearbyRequestRunnble");
		// The activity's own nearby request is pointed at an address that gets no answer and then
		// run once by hand, which gives failure 1.
		request.setUrl("http://poi.example:9/poi/nearby/");
		request.run();
		// Trace: the hand run gives count 1, the first 2 s idle gives 2 and the second gives 3; no
		// connection-failed alert shows before each of these.
		for (int failures = 2; failures <= 3; failures++) {
			assertNotEquals(a.getString(R.string.connection_failed), alertTitle());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
			final int n = failures;
			waitFor(() -> (Integer) ReflectionHelpers.getField(a, "mPoiGetErrorCount") == n);
		}
		// The alert appears only after a further 2 s, and 10 s more add no failures, so the
		// retries stop at three.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals(a.getString(R.string.connection_failed), alertTitle());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
		assertEquals(3, (int) (Integer) ReflectionHelpers.getField(a, "mPoiGetErrorCount"));
	}

	/**
	 * Title of the most recent AlertDialog, or null if none has been shown; a dialog with no title
	 * yields the string "null".
	 */
	private String alertTitle() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		return alert == null ? null : String.valueOf(shadowOf(alert).getTitle());
	}

	@Test
	public void mapModeMyLocationAndLongPressSearch() throws Exception {
		start();
		// Map mode shows the map, hides the list and relabels the button for going back; with no
		// location yet, it toasts the GPS prompt.
		a.findViewById(R.id.btn_Map).performClick();
		assertEquals(View.VISIBLE, a.getSupportFragmentManager().findFragmentById(R.id.map).getView().getVisibility());
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(a.getString(R.string.btn_list), ((TextView) a.findViewById(R.id.btn_Map)).getText().toString());
		assertEquals(a.getString(R.string.get_gps), ShadowToast.getTextOfLatestToast());

		gotFix();
		// The first location centres the camera on it.
		assertEquals(new LatLng(LAT, LON), map().getCameraPosition().target);
		// After moving to 0,0 at zoom 5, My Location brings back the stored position but keeps
		// zoom 5.
		map().animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(0, 0), 5, 0, 0)));
		a.findViewById(R.id.Button_myLocation).performClick();
		assertEquals(new LatLng(LAT, LON), map().getCameraPosition().target);
		assertEquals(5, map().getCameraPosition().zoom, 0);

		a.findViewById(R.id.btn_Poi).performClick();
		waitFor(() -> names().size() == 2);
		LatLng library = new LatLng(25.0413, 121.5437);
		// A long press at this point sends a second nearby request with its latitude, and moves
		// the camera there; after All, only LibraryGuest is listed.
		a.onMapLongClick(library);
		waitFor(() -> received("poi.example/poi/nearby/").size() == 2);
		a.findViewById(R.id.btn_All).performClick();
		waitFor(() -> names().equals(Arrays.asList("LibraryGuest")));
		assertEquals("25.0413", received("poi.example/poi/nearby/").get(1).getString("lat"));
		assertEquals(library, map().getCameraPosition().target);
	}

	@Test
	public void detailDialogConnectsDisconnectsAndClearsPassword() throws Exception {
		scan(ap("Xinyi-Office-5F", OFFICE, "[WPA2-PSK-CCMP][ESS]", -60), ap("HomeNet_7F", HOME, "[WEP][ESS]", -80));
		start();
		waitFor(() -> names().size() == 2);

		// Row 0 is the WPA2 office network; connecting saves it with SSID and pre-shared key in
		// double quotes, and enables that saved network.
		Dialog d = open(0);
		((EditText) d.findViewById(R.id.Dialog_EditPwd)).setText("secret pass");
		d.findViewById(R.id.Dialog_BtnConnect).performClick();
		WifiConfiguration saved = wifi().getConfiguredNetworks().get(0);
		assertEquals("\"Xinyi-Office-5F\"", saved.SSID);
		assertEquals("\"secret pass\"", saved.preSharedKey);
		assertEquals(saved.networkId, (int) shadowOf(wifi()).getLastEnabledNetwork().first);

		// now connected: the dialog offers Disconnect, which forgets the network
		connectTo(OFFICE);
		// relist rebuilds the rows so the dialog reflects the new connection state.
		relist();
		open(0).findViewById(R.id.Dialog_BtnDisconnect).performClick();
		assertTrue(wifi().getConfiguredNetworks().isEmpty());

		// Row 1 is the WEP network; its key is stored in wepKeys[0] without the quotes a
		// pre-shared key gets.
		d = open(1);
		((EditText) d.findViewById(R.id.Dialog_EditPwd)).setText("0123456789");
		d.findViewById(R.id.Dialog_BtnConnect).performClick();
		assertEquals("0123456789", wifi().getConfiguredNetworks().get(0).wepKeys[0]);
		relist();
		d = open(1);
		// Once relisted, a network with a saved configuration offers Clear Password, which removes
		// that configuration.
		assertEquals(View.VISIBLE, d.findViewById(R.id.Dialog_BtnClearPassword).getVisibility());
		d.findViewById(R.id.Dialog_BtnClearPassword).performClick();
		assertTrue(wifi().getConfiguredNetworks().isEmpty());

		// saved elsewhere, with no BSSID, as networks usually are: still known as saved
		WifiConfiguration savedElsewhere = new WifiConfiguration();
		savedElsewhere.SSID = "\"HomeNet_7F\"";
		wifi().addNetwork(savedElsewhere);
		// The configuration was added outside the activity, so the test pauses and resumes it
		// before relisting, and expects the network to be matched by quoted SSID alone.
		mController.pause().resume();
		relist();
		assertEquals(View.VISIBLE, open(1).findViewById(R.id.Dialog_BtnClearPassword).getVisibility());

		// leaving within 6 s of a connect that did not come up: no late alert on the finished screen
		mController.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		assertNotEquals(a.getString(R.string.connection_error_title), alertTitle());
	}

	/**
	 * Builds the row view anew through the adapter and clicks it; this opens a dialog only through
	 * a click listener on the row view itself. Returns whichever dialog was shown last.
	 */
	private Dialog open(int row) {
		list.getAdapter().getView(row, null, list).performClick();
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Toggling Lock then All rebuilds the two-row list, so later row views and dialogs see changed
	 * Wi-Fi state.
	 */
	private void relist() throws Exception {
		a.findViewById(R.id.btn_Lock).performClick();
		a.findViewById(R.id.btn_All).performClick();
		waitFor(() -> names().size() == 2);
	}

	@Test
	public void feedbackOnFarApDropsItsPosition() throws Exception {
		// This AP is placed 2 km from the location given; confirming feedback on it sends
		// badfeedback with its MAC and a distance over 1000, and a second position request
		// follows.
		scan(ap("LibraryGuest", LIBRARY, "[WPA2-PSK-CCMP][ESS]", -70));
		start();
		waitFor(() -> positions().containsKey(LIBRARY));
		gotFix();
		waitFor(() -> texts(list, R.id.WifiListItem_TextDis).equals(Arrays.asList("2km")));

		Dialog d = open(0);
		d.findViewById(R.id.Dialog_BtnFeedback).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> received("poi.example/poi/position/").size() == 2);
		JSONObject feedback = received("poi.example/poi/badfeedback/").get(0);
		assertEquals(LIBRARY, feedback.getString("mac"));
		assertTrue(feedback.getInt("distance") > 1000);
		assertEquals(a.getString(R.string.dialog_feedback_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aboutOpensFromMenuAndLogo() {
		start();
		// Menu item 0 and the logo each start AboutActivity, and its Close button finishes it.
		shadowOf(a).clickMenuItem(0);
		assertEquals(AboutActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.findViewById(R.id.img_WifiMap).performClick();
		assertEquals(AboutActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		about.findViewById(R.id.btn_Close).performClick();
		assertTrue(about.isFinishing());
	}

	@Test
	public void signupPidIsStoredAndSentWithPoiRequests() throws Exception {
		// The pid comes from the signup sent at application start, so the test polls until it is
		// stored, then expects it in both report and position requests.
		waitFor(() -> Signup.getPid(app()) != null);
		String pid = Signup.getPid(app());

		scan(ap("CafeNova", CAFE, "[ESS]", -50));
		start();
		waitFor(() -> !received("poi.example/poi/report/").isEmpty() && !received("poi.example/poi/position/").isEmpty());
		assertEquals(pid, received("poi.example/poi/report/").get(0).getString("pid"));
		assertEquals(pid, received("poi.example/poi/position/").get(0).getString("pid"));
	}
}
