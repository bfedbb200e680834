/*
 * Shows nearby Wi-Fi access points from the device's scan results, both as a list and as markers
 * on a Google map, with counts and a filter for all, secured and open networks. A ScanWifiTask
 * reads scan results off the UI thread and requests a position for each new BSSID through
 * PoiPositionRequest on a single-thread executor. Its onPostExecute then rebuilds the list rows,
 * one DialogWifiDetail per BSSID and the map markers, and posts the next scan 3 seconds later, or
 * 1 second later when there are no results. mMarkers, mDialogs and mMacLocList are all keyed by
 * BSSID, and each marker's title is that key, so a click can find its dialog. A connectivity
 * receiver, registered in onResume and unregistered in onPause, toggles the warnings and clears
 * the screen when Wi-Fi goes off, while location updates from the application object move the
 * camera.
 */
package com.pririria.app.WifiMap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.support.v4.app.FragmentActivity;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.adlocus.AdLocusLayout;
import com.adlocus.PushAd;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pririria.app.WifiMap.DialogWifiDetail.FeedbackListener;
import com.pririria.app.WifiMap.api.MyApp;
import com.pririria.app.WifiMap.api.PoiPositionRequest;
import com.pririria.app.WifiMap.api.PoiPositionRequest.PoiPositionRequestListener;
import com.pririria.app.WifiMap.api.PoiPositionRequest.Ret;
import com.pririria.app.WifiMap.api.Signup;
import com.pririria.app.WifiMap.api.WifiDetialInfo;
import com.pririria.engine.HxLocation;
import com.pririria.mobilelocus.HxLocationListener;
import com.pririria.third.adapter.AutoGrowingAdapter;
import com.pririria.third.adapter.AutoGrowingListener;
import com.pririria.third.adapter.MySimpleAdapter;
import com.pririria.third.adapter.MySimpleAdapter.ViewSetting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Acts as its own listener for location updates, marker and info-window clicks, button clicks and
 * dialog dismissal; init and initMap attach it to each source.
 */
public class RadarModeActivity extends FragmentActivity implements
		HxLocationListener, OnMarkerClickListener,
		OnInfoWindowClickListener, OnClickListener, OnDismissListener {
	// view
	private TextView mTextViewWiFiWarning;
	private Button mBtnMap;
	/**
	 * Obtained once in initMap; stays null when the fragment returns no map.
	 */
	private GoogleMap mMap;
	private SupportMapFragment mSupportMapFragment;
	private ListView mListView;
	private UiSettings mUiSettings;
	/**
	 * Camera target that setLocation rebuilds on every location update; it is animated to only on
	 * the first location.
	 */
	private CameraPosition mCameraPosition;
	// listener
	private Data mListner;
	/**
	 * Same object as this; onPause uses it to reach the application object.
	 */
	private RadarModeActivity _this = this;
	/**
	 * Latest location from onLocationChanged; while it is null, list rows show no distance.
	 */
	private HxLocation mHxLocation;
	private AutoGrowingAdapter mAutoGrowingAdapter;
	/**
	 * Marker per BSSID currently on the map. The marker title is the same BSSID, which
	 * onMarkerClick and the info window use to look up mDialogs.
	 */
	private HashMap<String, Marker> mMarkers = new HashMap<String, Marker>();
	/**
	 * Detail dialog per BSSID, created once in onPostExecute and kept until the connected network
	 * changes.
	 */
	private HashMap<String, DialogWifiDetail> mDialogs = new HashMap<String, DialogWifiDetail>();
	/**
	 * Rows backing the list adapter, rebuilt on each scan with the connected network first.
	 */
	private ArrayList<HashMap<Integer, ViewSetting>> mData = new ArrayList<HashMap<Integer, ViewSetting>>();
	/**
	 * Rows for networks that are not connected; they are appended after the connected row at the
	 * end of each rebuild.
	 */
	private ArrayList<HashMap<Integer, ViewSetting>> mDataTmp = new ArrayList<HashMap<Integer, ViewSetting>>();
	private TextView mNetworkWarning;
	/**
	 * Whether Wi-Fi was enabled as last seen by init or the receiver; decides whether the list or
	 * the warning shows when leaving map view.
	 */
	private boolean hasWifi = false;
	/**
	 * True while the map is shown in place of the list.
	 */
	private boolean isMapState = false;
	private RadioButton mBtnAll;
	private RadioButton mBtnLock;
	private RadioButton mBtnOpen;
	/**
	 * Filter modes set by the three radio buttons; mModeState decides which rows and markers
	 * onPostExecute shows.
	 */
	private final int MODE_ALL = 0;
	private final int MODE_LOCK = 1;
	private final int MODE_OPEN = 2;
	private int mModeState = MODE_ALL;
	/**
	 * Marker that a click redrew with the highlighted icon; the next click elsewhere or the next
	 * scan puts back its normal icon.
	 */
	private Marker mLastClickMarker;
	/**
	 * Scan result of the highlighted marker, used to rebuild its normal marker.
	 */
	private ScanResult mLastClickConfig;
	/**
	 * Security of the highlighted network, which picks the open or lock icon when it is restored.
	 */
	private boolean mLastClickEnctypeIsOpen;
	/**
	 * BSSID of the connected network found in the last scan; when it changes, the map, markers,
	 * dialogs and rows are rebuilt. It stays empty until the first match.
	 */
	private String mLastConnectedKey = "";
	/**
	 * Runs the delayed rescans; its callbacks are dropped before each new post and in onDestroy.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Guards the writes to hasWifi.
	 */
	private Object LOCK_WIFI_CHANGE = new Object();
	/**
	 * BSSIDs with a position request in flight, so getMacLoc sends at most one request per BSSID
	 * at a time.
	 */
	private HashMap<String, Boolean> mRequestList = new HashMap<String, Boolean>();
	/**
	 * Known position per BSSID from the position service; a network without an entry gets no
	 * marker and no distance.
	 */
	private HashMap<String, HxLocation> mMacLocList = new HashMap<String, HxLocation>();
	/**
	 * One worker thread, so position requests run one after another.
	 */
	private ScheduledExecutorService mConnectionManager = Executors
			.newScheduledThreadPool(1);
	/**
	 * Scratch list of marker keys missing from the latest scan; keys are collected first so
	 * mMarkers is not changed while its key set is being iterated.
	 */
	private ArrayList<String> mRemoveKey = new ArrayList<String>();
	private IntentFilter mNetworkStateChangedFilter;
	private BroadcastReceiver mNetworkStateIntentReceiver;
	private ConnectivityManager mCm;
	private NetworkInfo mNi;
	/**
	 * False until the first location arrives. That location zooms to level 13 and animates the
	 * camera, while later ones keep the current zoom.
	 */
	private boolean mHasLocation = false;
	/**
	 * Time of the last back press in milliseconds; 0 means no press yet.
	 */
	private long mclikcBackLastTime;
	private WifiManager mWifiMgr = null;
	/**
	 * True while a scan task runs. New tasks are not started from the receiver or the filter
	 * buttons, and a task that starts anyway returns null.
	 */
	private boolean isLockScanWifi = false;
	/**
	 * One Toast is reused so new text replaces the message on screen instead of queueing behind
	 * it.
	 */
	private Toast mToast;
	private Object LOCK_SCAN_WIFI = new Object();
	/**
	 * Saved network ids keyed by quoted SSID, filled by reloadWifiConfigurations; null before the
	 * first load.
	 */
	private HashMap<String, Integer> mSaveKeyList;
	private String mNowConnectedBSSID = "";
	/**
	 * Whether the highlighted marker is the connected network; onPostExecute uses it to restore
	 * the link icon and then resets it.
	 */
	private boolean mIsConnected = false;
	/**
	 * Set by a marker click so the next scan keeps the highlight; filter taps and Wi-Fi changes
	 * clear it.
	 */
	private boolean mNotChangeMarkerIcon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_radar);

		// close all
		boolean closeActivity = getIntent().getBooleanExtra("close-activity2",
				false);
		// Removed so that later reads of getIntent() no longer see the close request.
		getIntent().removeExtra("close-activity2");

		// A close request finishes the activity at once, without building views, the receiver or
		// the scan loop.
		if (closeActivity != false)
			finish();
		else {
			init();
			this.initAdLocus();
		}
	}

	/**
	 * Turns on push ads and adds an ad banner centered in mainLayout; returns early when that
	 * layout is not in this content view.
	 */
	private void initAdLocus() {
		final String publisherID = "YOUR_ADLOCUS_PUBLISHER_ID";
		PushAd.enablePush(this, publisherID);
		
		LinearLayout mMainLayout = (LinearLayout) findViewById(R.id.mainLayout);
		if (mMainLayout == null) {
			Log.e("AdLocus", "Layout is null!");
			return;
		}

		final int rotateInterval = 15;

		// Add AdLocus Ad Layout in a LinearLayout area
		AdLocusLayout adLocusLayout = new AdLocusLayout(this, 0, publisherID,
				rotateInterval);

		// Optional : set transition animation
		adLocusLayout.setTransitionAnimation(8);

		LinearLayout.LayoutParams proMeLayoutParams = new LinearLayout.LayoutParams(
		LinearLayout.LayoutParams.WRAP_CONTENT,
		LinearLayout.LayoutParams.WRAP_CONTENT);

		proMeLayoutParams.gravity = Gravity.CENTER;
		mMainLayout.addView(adLocusLayout, proMeLayoutParams);
		mMainLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		mMainLayout.invalidate();		
	}

	/**
	 * Used when Wi-Fi goes off: empties the rows, markers and map and sets the three counts to
	 * zero. mDialogs and mMacLocList are kept, so known positions need no new request.
	 */
	private void setNotWifiState() {
		mData.clear();
		mMarkers.clear();
		mMap.clear();
		mBtnAll.setText("0");
		mBtnLock.setText("0");
		mBtnOpen.setText("0");
		mAutoGrowingAdapter.notifyDataSetChanged();
	}

	/**
	 * True only when there is an active network and it is connected; refreshes mNi as a side
	 * effect.
	 */
	public boolean checkInternetConnection() {
		mNi = mCm.getActiveNetworkInfo();
		if (mNi != null && mNi.isConnected()) {
			return mNi.isConnected();
		} else {
			return false;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// The flag is read from the new intent, not from getIntent().
		boolean closeActivity = intent.getBooleanExtra("close-activity2", false);
		getIntent().removeExtra("close-activity2");

		if (closeActivity != false) {
			finish();
		}
		super.onNewIntent(intent);
	}

	/**
	 * Builds the connectivity receiver, finds views and sets listeners, prepares the map and
	 * adapter, then starts the first scan.
	 */
	private void init() {
		mNetworkStateChangedFilter = new IntentFilter();
		mNetworkStateChangedFilter
				.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		mNetworkStateIntentReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Runs on every connectivity broadcast; the internet warning is updated each time,
				// whatever the Wi-Fi state.
				String action = intent.getAction();
				if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
					if (checkInternetConnection()) {
						mNetworkWarning.setVisibility(View.GONE);
					} else {
						mNetworkWarning.setVisibility(View.VISIBLE);
					}
					if (mWifiMgr.isWifiEnabled()) {
						mNotChangeMarkerIcon = false;
						// The rescan and view switch happen only on the change from off to on, so
						// repeated broadcasts while Wi-Fi stays on do nothing more.
						if (hasWifi == false) {
							synchronized (LOCK_WIFI_CHANGE) {
								hasWifi = true;
							}
							// Skipped while a scan runs, because that task's onPostExecute already
							// schedules the next one.
							if (isLockScanWifi == false)
								new ScanWifiTask().execute();
							mTextViewWiFiWarning.setVisibility(View.GONE);
							if (isMapState == true) {
								mSupportMapFragment.getView().setVisibility(
										View.VISIBLE);
							} else {
								mListView.setVisibility(View.VISIBLE);
							}
						}
					} else {
						// Wi-Fi off: all data is cleared; the warning replaces the list only in
						// list view, and map view is left as it is.
						mNotChangeMarkerIcon = false;
						synchronized (LOCK_WIFI_CHANGE) {
							hasWifi = false;
						}
						setNotWifiState();
						if (!isMapState) {
							mTextViewWiFiWarning.setVisibility(View.VISIBLE);
							mListView.setVisibility(View.GONE);
						}
					}
				}
			}
		};

		mWifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		mCm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		if (mWifiMgr.isWifiEnabled() == true) {
			hasWifi = true;
		}

		mSupportMapFragment = ((SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map));
		mTextViewWiFiWarning = (TextView) findViewById(R.id.tv_wifi_warning);
		mListView = (ListView) findViewById(R.id.listView1);
		mBtnMap = (Button) findViewById(R.id.btn_Map);

		findViewById(R.id.btn_Map).setOnClickListener(this);
		findViewById(R.id.btn_Poi).setOnClickListener(this);
		findViewById(R.id.img_WifiMap).setOnClickListener(this);

		// Starts in list view, matching isMapState being false.
		mSupportMapFragment.getView().setVisibility(View.GONE);
		mListView.setVisibility(View.VISIBLE);

		mNetworkWarning = (TextView) findViewById(R.id.network_warning);
		mNetworkWarning.setVisibility(View.GONE);

		// get radio button
		mBtnAll = (RadioButton) findViewById(R.id.btn_All);
		mBtnLock = (RadioButton) findViewById(R.id.btn_Lock);
		mBtnOpen = (RadioButton) findViewById(R.id.btn_Open);

		mBtnAll.setOnClickListener(this);
		mBtnLock.setOnClickListener(this);
		mBtnOpen.setOnClickListener(this);

		mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

		// init              
		initMap();
		// The adapter has to exist before the first scan, because onPostExecute calls
		// notifyDataSetChanged on it.
		mListner = new Data();
		mAutoGrowingAdapter = new AutoGrowingAdapter(this, mData,
				R.layout.list_item, mListner);
		mListView.setAdapter(mAutoGrowingAdapter);
		new ScanWifiTask().execute();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// second back press within 2 sec: exit
			long now = System.currentTimeMillis();
			// For example, presses at 10,000 ms and 11,500 ms are 1,500 ms apart, within 2,000, so
			// the second press exits. A press at 13,000 ms after one at 10,000 ms only shows the
			// hint and restarts the window. The method returns false in every case.
			if (now - mclikcBackLastTime <= 2000 && mclikcBackLastTime != 0) {
				// send close request to the other activity
				Intent intent = new Intent(RadarModeActivity.this,
						TelescopeModeActivity.class);
				// Carries the close-activity flag to TelescopeModeActivity before this screen
				// finishes.
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				intent.putExtra("close-activity", true);
				startActivity(intent);
				overridePendingTransition(android.R.anim.fade_in,
						android.R.anim.fade_out);
				finish();
			} else { // not in 2 sec
				mclikcBackLastTime = now;
				// show message

				mToast.setText(getString(R.string.public_click_two_back_finish));
				mToast.show();
			}
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * Fetches the map only once; when the fragment returns null, listener setup is skipped and
	 * mMap stays null.
	 */
	private void initMap() {
		if (mMap == null) {
			mMap = mSupportMapFragment.getMap();
			if (mMap != null) {
				setUpMap();
			}
		}
		if (mMap == null) return;
		mMap.setOnMarkerClickListener(this);
		mMap.setOnInfoWindowClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		((MyApp) getApplication()).startLocationManager(this);
		reloadWifiConfigurations();
		registerReceiver(mNetworkStateIntentReceiver,
				mNetworkStateChangedFilter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		((MyApp) this.getApplication()).stopLocationManager(this);
		unregisterReceiver(mNetworkStateIntentReceiver);
		((MyApp) _this.getApplication()).savePid(Process.myPid());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops pending rescans so no ScanWifiTask is posted from the queue after destruction.
		mHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Enables gestures, compass and controls and installs the custom info window; mCameraPosition
	 * holds the map's initial camera until the first location.
	 */
	private void setUpMap() {
		mUiSettings = mMap.getUiSettings();
		mCameraPosition = mMap.getCameraPosition();

		mUiSettings.setTiltGesturesEnabled(true);
		mUiSettings.setZoomGesturesEnabled(true);
		mUiSettings.setMyLocationButtonEnabled(true);
		mUiSettings.setCompassEnabled(true);
		mUiSettings.setZoomControlsEnabled(true);

		mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
	}

	/**
	 * Reuses one inflated view for every marker and refills only the SSID each time the map asks
	 * for it.
	 */
	class CustomInfoWindowAdapter implements InfoWindowAdapter {

		private final View mContents;
		private TextView mSSIDUi;

		CustomInfoWindowAdapter() {
			mContents = getLayoutInflater().inflate(R.layout.custom_info_window,
					null);
			mSSIDUi = (TextView) mContents.findViewById(R.id.ssid);
		}

		@Override
		public View getInfoWindow(Marker marker) {
			if (marker.isVisible() == false) {
				return null;
			}
			render(marker);
			return mContents;
		}

		@Override
		public View getInfoContents(Marker marker) {
			if (marker.isVisible() == false) {
				return null;
			}
			render(marker);
			return mContents;
		}

		private void render(Marker marker) {

			// The marker title is its BSSID key, which finds the dialog that holds the scan
			// result.
			String key = marker.getTitle();
			DialogWifiDetail dialog = mDialogs.get(key);
			// From the scan result, since an EAP network has no configuration.
			mSSIDUi.setText(dialog.getScanResult().SSID);
		}
	}

	/**
	 * Sends one position request for a BSSID unless one is already pending; it is called from the
	 * scan task's background thread and synchronized on the activity.
	 */
	private synchronized void getMacLoc(final String mac) {
		if (mRequestList.get(mac) == null) {
			PoiPositionRequest r = new PoiPositionRequest(
					Signup.getPid(RadarModeActivity.this),
					PoiPositionRequest.getMacJson(new String[] { mac }));
			r.setListener(new PoiPositionRequestListener() {

				@Override
				public void onSucceed(List<Ret> ret) {

					for (Ret ret2 : ret) {
						// Entries marked as ignored are left in mRequestList, so that BSSID is not
						// requested again until feedback removes it.
						if (!ret2.isIgnore) {
							// Only latitude and longitude come back; the other three values are
							// passed as 0.
							HxLocation loc = new HxLocation(ret2.lat,
									ret2.lon, 0, 0, 0);
							mMacLocList.put(ret2.mac, loc);
							mRequestList.remove(ret2.mac);
						}
					}
				}

				@Override
				public void onError(int errorCode) {
					// On error the BSSID is released so a later scan asks again.
					mRequestList.remove(mac);
				}
			});
			// Marked before execution so an overlapping scan does not queue a second request.
			mRequestList.put(mac, true);
			mConnectionManager.execute(r);
		}
	}

	@Override
	public void onLocationChanged(HxLocation location) {
		mHxLocation = location;
		if (mHasLocation == false) {
			setLocation(location.getLatitude(), location.getLongitude(), 13);
			mMap.animateCamera(CameraUpdateFactory
					.newCameraPosition(mCameraPosition));
		} else {
			setLocation(location.getLatitude(), location.getLongitude(), mMap
					.getCameraPosition().zoom);
		}
		mHasLocation = true;
	}

	/**
	 * Builds a flat, north-up camera position and turns on the my-location layer; it shows a toast
	 * instead when there is no map.
	 */
	private void setLocation(double lat, double lon, float zoom) {
		LatLng latLng = new LatLng(lat, lon);

		if (mMap == null) {
			mToast.setText("map is null");
			mToast.show();
		} else {
			mMap.setMyLocationEnabled(true);
			mCameraPosition = new CameraPosition.Builder().target(latLng)
					.zoom(zoom).bearing(0).tilt(0).build();
		}
	}

	/**
	 * Runs on each resume and replaces the old map with a fresh one.
	 */
	private void reloadWifiConfigurations() {
		List<WifiConfiguration> wifiConfigurations = mWifiMgr
				.getConfiguredNetworks();
		if (wifiConfigurations == null) {
			if (mSaveKeyList != null) {
				mSaveKeyList.clear();
			}
		} else {
			mSaveKeyList = new HashMap<String, Integer>();
			for (WifiConfiguration conf : wifiConfigurations) {
				// Maps the quoted SSID to networkId, or -1 when wepKeys is null; a saved network
				// usually carries no BSSID. A null list from WifiManager clears the old map.
				mSaveKeyList.put(conf.SSID, conf.wepKeys == null ? -1
						: conf.networkId);
			}
		}
	}

	/**
	 * Returns the saved networkId for this SSID, or -1 when the network is not saved or no list
	 * has been loaded.
	 */
	private int isWifiSaved(String ssid) {
		int id = -1;
		if (mSaveKeyList != null) {
			// Configured SSIDs are stored with surrounding quotes, so the scan SSID is wrapped to
			// match: Home is looked up as "Home".
			Integer b = mSaveKeyList.get("\"" + ssid + "\"");
			id = (b == null) ? id : b;
		}
		return id;
	}

	/**
	 * Opens the detail dialog. For a marker that is not already highlighted, it swaps in a
	 * highlighted copy and restores the previous highlight. Returning true stops the map's default
	 * click behavior of centering and opening the info window.
	 */
	@Override
	public boolean onMarkerClick(final Marker marker) {
		// Keeps the next scan from undoing this highlight.
		mNotChangeMarkerIcon = true;
		String key = marker.getTitle();
		DialogWifiDetail dialog = mDialogs.get(key);
		ScanResult config = dialog.getScanResult();
		boolean isOpen = WifiDetialInfo.getSecurity(config.capabilities).equals("open");
		HxLocation loc = mMacLocList.get(config.BSSID);
		dialog.show();

		// Clicking the marker that is already highlighted only reopens the dialog.
		if (mLastClickMarker == null
				|| !marker.getTitle().equals(mLastClickMarker.getTitle())) {
			BitmapDescriptor bitmapDescriptor;
			// The highlighted icon is the link icon when this BSSID is the connected one,
			// otherwise the open or lock icon by security.
			mIsConnected = config.BSSID.equals(mLastConnectedKey);
			if (config.BSSID.equals(mLastConnectedKey)) {
				bitmapDescriptor = BitmapDescriptorFactory
						.fromResource(R.drawable.icon_location_link_click);
			} else {
				if (isOpen) {
					bitmapDescriptor = BitmapDescriptorFactory
							.fromResource(R.drawable.icon_location_open_click);
				} else {
					bitmapDescriptor = BitmapDescriptorFactory
							.fromResource(R.drawable.icon_location_lock_click);
				}
			}
			// The highlighted copy replaces the clicked marker in mMarkers under the same key; the
			// clicked one is removed at the end, after its title has been read.
			MarkerOptions markerOption = new MarkerOptions()
					.position(new LatLng(loc.getLatitude(), loc.getLongitude()))
					.title(key).icon(bitmapDescriptor);

			Marker marker2 = mMap.addMarker(markerOption);
			mMarkers.put(key, marker2);

			// The previous highlight is redrawn with its normal icon, but only if its position is
			// still known.
			if (mLastClickMarker != null && mLastClickMarker != marker2) {
				if (mLastClickConfig.BSSID.equals(mLastConnectedKey)) {
					bitmapDescriptor = BitmapDescriptorFactory
							.fromResource(R.drawable.icon_location_link);
				} else {
					if (mLastClickEnctypeIsOpen) {
						bitmapDescriptor = BitmapDescriptorFactory
								.fromResource(R.drawable.icon_location_open);
					} else {
						bitmapDescriptor = BitmapDescriptorFactory
								.fromResource(R.drawable.icon_location_lock);
					}
				}
				HxLocation loc2 = mMacLocList.get(mLastClickConfig.BSSID);
				if (loc2 != null) {
					markerOption = new MarkerOptions()
							.position(
									new LatLng(loc2.getLatitude(), loc2
											.getLongitude()))
							.title(mLastClickConfig.BSSID)
							.icon(bitmapDescriptor);
					mLastClickMarker.remove();
					Marker marker3 = mMap.addMarker(markerOption);
					mMarkers.put(mLastClickConfig.BSSID, marker3);
				}
			}
			// Remembered so the next click or scan can restore this marker.
			mLastClickMarker = marker2;
			mLastClickEnctypeIsOpen = isOpen;
			mLastClickConfig = config;
			marker.remove();
		}

		return true;
	}

	@Override
	public void onInfoWindowClick(Marker marker) {

		String key = marker.getTitle();
		DialogWifiDetail dialog = mDialogs.get(key);
		dialog.show();
	}

	/**
	 * Listener given to the list adapter. It caches nothing in the background, since rows come
	 * from the scan, and row taps go through each row's own click setting instead of onItemClick.
	 */
	class Data implements AutoGrowingListener, OnItemClickListener {

		@Override
		public boolean cacheInBackground() {
			return false;
		}

		@Override
		public void appendCachedData() {

		}

		@Override
		public View getPendingView(ViewGroup parent) {
			View row;
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.list_loading, null);
			return row;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
		}
	}

	/**
	 * Applies a new filter by scanning now, unless a scan is already running; in that case the
	 * change shows on the next scheduled scan.
	 */
	private void setChangeState() {
		if (isLockScanWifi == false)
			new ScanWifiTask().execute();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_All:
			// Filter taps release the marker-click hold so the next scan restores the highlighted
			// icon.
			mNotChangeMarkerIcon = false;
			this.mModeState = MODE_ALL;
			this.setChangeState();
			break;
		case R.id.btn_Lock:
			mNotChangeMarkerIcon = false;
			this.mModeState = MODE_LOCK;
			this.setChangeState();
			break;
		case R.id.btn_Open:
			mNotChangeMarkerIcon = false;
			this.mModeState = MODE_OPEN;
			this.setChangeState();
			break;
		case R.id.btn_Map:
			// Leaving the map shows the list only when Wi-Fi is on, otherwise the no-Wi-Fi
			// warning.
			if (isMapState) {
				isMapState = false;
				mSupportMapFragment.getView().setVisibility(View.GONE);
				mBtnMap.setBackgroundResource(R.drawable.abtn_map);
				mBtnMap.setText(getString(R.string.btn_map));
				if (hasWifi) {
					mListView.setVisibility(View.VISIBLE);
				} else {
					mTextViewWiFiWarning.setText(getString(R.string.no_wifi));
					mTextViewWiFiWarning.setVisibility(View.VISIBLE);
				}
			} else {
				isMapState = true;
				mListView.setVisibility(View.GONE);
				mSupportMapFragment.getView().setVisibility(View.VISIBLE);
				mBtnMap.setBackgroundResource(R.drawable.abtn_list);
				mBtnMap.setText(getString(R.string.btn_list));
				mTextViewWiFiWarning.setVisibility(View.GONE);
			}
			break;
		case R.id.img_WifiMap:
			startActivity(new Intent(RadarModeActivity.this, AboutActivity.class));
			overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);
			break;
		case R.id.btn_Poi:
			Intent intent = new Intent(RadarModeActivity.this,
					TelescopeModeActivity.class);
			// The flag applies to the started screen, so it keeps no history entry.
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(intent);
			overridePendingTransition(android.R.anim.fade_in,
					android.R.anim.fade_out);
			break;
		default:
			break;
		}
	}

	/**
	 * Scans off the UI thread and rebuilds the list and map on it; each finished run schedules the
	 * next one.
	 */
	class ScanWifiTask extends
			AsyncTask<Param, String, List<ScanResult>> {
		/**
		 * BSSIDs seen in this run, used to drop markers of networks that are no longer in range.
		 */
		private HashMap<String, Boolean> hasKeys = new HashMap<String, Boolean>();

		@Override
		protected List<ScanResult> doInBackground(Param... params) {
			// A task that starts while another runs returns null without scanning.
			if (!isLockScanWifi) {
				synchronized (LOCK_SCAN_WIFI) {
					isLockScanWifi = true;
				}
				// startScan only requests a new scan; getScanResults returns the latest results
				// available, which can come from an earlier scan.
				mWifiMgr.startScan();
				List<ScanResult> result = mWifiMgr.getScanResults();
				if (result == null) {
					return null;
				} else {
					for (ScanResult scanResult : result) {
						// Positions are requested only for BSSIDs that have none; getMacLoc also
						// skips those with a pending request.
						if (!mMacLocList.containsKey(scanResult.BSSID)) {
							getMacLoc(scanResult.BSSID);
						}
					}
					return result;
				}

			} else {
				return null;
			}

		}

		@Override
		protected void onPostExecute(
				List<ScanResult> result) {

			if (result != null) {
				// Restores the highlighted marker's normal icon unless a marker was just clicked.
				if (mLastClickMarker != null && mNotChangeMarkerIcon == false) {
					if (mMacLocList != null) {
						BitmapDescriptor bitmapDescriptor;
						if (mIsConnected) {
							mIsConnected = false;
							bitmapDescriptor = BitmapDescriptorFactory
									.fromResource(R.drawable.icon_location_link);
						} else {
							if (mLastClickEnctypeIsOpen) {
								bitmapDescriptor = BitmapDescriptorFactory
										.fromResource(R.drawable.icon_location_open);
							} else {
								bitmapDescriptor = BitmapDescriptorFactory
										.fromResource(R.drawable.icon_location_lock);
							}
						}
						HxLocation loc2 = mMacLocList
								.get(mLastClickConfig.BSSID);
						if (loc2 != null) {
							MarkerOptions markerOption = new MarkerOptions()
									.position(new LatLng(
											loc2.getLatitude(), loc2
													.getLongitude()))
									.title(mLastClickConfig.BSSID)
									.icon(bitmapDescriptor);
							mLastClickMarker.remove();
							Marker marker2 = mMap.addMarker(markerOption);
							mMarkers.put(mLastClickConfig.BSSID, marker2);
							mLastClickMarker = null;
						}
					}
				}
				mData.clear();
				mDataTmp.clear();
				int lockNum = 0;
				int openNum = 0;
				WifiInfo wi = mWifiMgr.getConnectionInfo();
				hasKeys.clear();
				// connected network changed: reset markers, dialogs and list
				for (final ScanResult scanResult : result) {
					if (scanResult.BSSID.equals(wi.getBSSID())) {
						if (!mLastConnectedKey.equals(scanResult.BSSID)) {
							mLastConnectedKey = scanResult.BSSID;
							mMap.clear();
							mMarkers.clear();
							mDialogs.clear();
							mData.clear();
							mLastClickMarker = null;
						}
					}
				}
				for (final ScanResult scanResult : result) {
					final String key = scanResult.BSSID;
					hasKeys.put(key, true);
					boolean isConn = scanResult.BSSID.equals(wi.getBSSID());
					String sec = WifiDetialInfo
							.getSecurity(scanResult.capabilities);
					boolean isOpen = sec.equals("open");

					// Counting happens before the filter check, so the three buttons always show
					// totals for all networks.
					if (isOpen) {
						openNum++;
					} else {
						lockNum++;
					}
					// check the mode state
					switch (mModeState) {
					// Networks filtered out hide their markers and get no row, but keep their
					// dialog and marker for when the filter changes.
					case MODE_LOCK:
						// open part , continue ;
						if (isOpen) {
							if (mMarkers.containsKey(key)) {
								Marker m = mMarkers.get(key);
								m.setVisible(false);
							}
							continue;
						}
						break;
					case MODE_OPEN:
						if (!isOpen) {
							if (mMarkers.containsKey(key)) {
								Marker m = mMarkers.get(key);
								m.setVisible(false);
							}
							continue;
						}
						break;
					default:
						break;
					}

					// android, list data source
					HashMap<Integer, ViewSetting> hm = new HashMap<Integer, ViewSetting>();
					HxLocation loc = mMacLocList.get(scanResult.BSSID);
					ViewSetting viewConnection = new ViewSetting();
					ViewSetting viewLayout = new ViewSetting();

					if (isConn) {
						viewConnection.setText(getString(R.string.connected));
						viewLayout.setLayout(R.layout.list_connect_item);
					} else {
						viewConnection.setText(sec);
						viewLayout.setLayout(R.layout.list_item);
					}
					hm.put(R.id.WifiListItem_TextStatus, viewConnection);
					hm.put(MySimpleAdapter.KEY_LAYOUT, viewLayout);

					ViewSetting viewDistance = new ViewSetting();
					String distance = "";
					if (loc != null && mHxLocation != null) {
						final int dis = (int) loc.distanceTo(mHxLocation);
						// An existing dialog gets the new distance; a dialog created further down
						// in this pass gets none until the next scan.
						if (mDialogs.containsKey(key)) {
							mDialogs.get(key).setDistance(scanResult.BSSID,
									dis, mHxLocation, loc);
						}
						// The distance is truncated to whole meters, and at 1000 or more it is
						// shown in whole kilometers by integer division: 2,750 m shows as 2km, 640
						// m as 640m.
						if (1000 <= dis) {
							distance = dis / 1000 + "km";
						} else {
							distance = dis + "m";
						}
					}
					viewDistance.setText(distance);
					hm.put(R.id.WifiListItem_TextDis, viewDistance);
					// Each BSSID gets one dialog. Its connected or saved state is set here and not
					// updated later, except that a change of connected network clears all dialogs.
					if (!mDialogs.containsKey(key)) {
						DialogWifiDetail dialog = new DialogWifiDetail(
								RadarModeActivity.this);
						dialog.setScanResult(scanResult);
						dialog.setFeedbackListener(new FeedbackListener() {

							@Override
							public void onFeedbackSuccess() {
								// Forgets the stored position and the pending flag so the scan
								// started here requests the position again.
								mMacLocList.remove(scanResult.BSSID);
								mRequestList.remove(scanResult.BSSID);
								// a network opened from the list may have no marker
								Marker marker = mMarkers.remove(scanResult.BSSID);
								if (marker != null)
									marker.remove();
								new ScanWifiTask().execute();
							}
						});

						// The connected dialog gets the saved id plus IP address and link speed
						// from WifiInfo; other dialogs get only the saved id.
						if (isConn) {
							dialog.setConnect(isWifiSaved(scanResult.SSID));
							dialog.setContent(
									getString(R.string.dialog_ip),
									Formatter.formatIpAddress(wi
											.getIpAddress()));
							dialog.setContent(
									getString(R.string.dialog_speed), wi
											.getLinkSpeed() + "Mbps");
						} else {
							dialog.setIsWifiSave(isWifiSaved(scanResult.SSID));
						}
						dialog.setOnDismissListener(RadarModeActivity.this);
						mDialogs.put(key, dialog);
					}
					// Existing markers are made visible again; new ones need a known position, so
					// a network without one appears only in the list.
					if (mMarkers.containsKey(key)) {
						Marker m = mMarkers.get(key);
						m.setVisible(true);
					} else {
						BitmapDescriptor bitmapDescriptor = null;
						if (isConn) {
							bitmapDescriptor = BitmapDescriptorFactory
									.fromResource(R.drawable.icon_location_link);
						} else if (isOpen) {
							bitmapDescriptor = BitmapDescriptorFactory
									.fromResource(R.drawable.icon_location_open);
						} else {
							bitmapDescriptor = BitmapDescriptorFactory
									.fromResource(R.drawable.icon_location_lock);
						}
						if (loc != null) {
							MarkerOptions markerOption = new MarkerOptions()
									.position(
											new LatLng(loc.getLatitude(), loc
													.getLongitude()))
									.title(key).icon(bitmapDescriptor);

							Marker marker2 = mMap.addMarker(markerOption);
							mMarkers.put(key, marker2);
						}
					}

					ViewSetting ssid = new ViewSetting();
					ssid.setText(scanResult.SSID);
					hm.put(R.id.WifiListItem_TextName, ssid);

					ViewSetting single = new ViewSetting();
					// Maps RSSI to one of 4 levels, 0 to 3, each with its own signal icon.
					switch (WifiManager.calculateSignalLevel(scanResult.level,
							4)) {
					case 0:
						single.setImageResource(R.drawable.icon_signal0);
						break;
					case 1:
						single.setImageResource(R.drawable.icon_signal1);
						break;
					case 2:
						single.setImageResource(R.drawable.icon_signal2);
						break;
					case 3:
						single.setImageResource(R.drawable.icon_signal3);
						break;
					default:
						break;
					}

					hm.put(R.id.WifiListItem_ImgRssi, single);

					ViewSetting secImg = new ViewSetting();
					if (isOpen) {
						secImg.setImageResource(R.drawable.icon_list_open);
					} else {
						secImg.setImageResource(R.drawable.icon_list_lock);
					}

					hm.put(R.id.WifiListItem_ImgSec, secImg);
					ViewSetting secItemLayout = new ViewSetting();
					// A row tap shows this BSSID's dialog; the key is captured separately for each
					// row.
					secItemLayout.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							DialogWifiDetail dialog = mDialogs.get(key);
							dialog.show();
						}
					});
					hm.put(R.id.WifiListItem, secItemLayout);
					// The connected row goes to mData, the others to mDataTmp, so after the append
					// below the connected network heads the list.
					if (isConn) {
						mData.add(hm);
					} else {
						mDataTmp.add(hm);
					}
				}
				mData.addAll(mData.size(), mDataTmp);
				mRemoveKey.clear();
				Set<String> keySet = mMarkers.keySet();
				// Any marker whose BSSID was not in this scan is collected for removal.
				for (String key : keySet) {
					if (!hasKeys.containsKey(key)) {
						mRemoveKey.add(key);
					}
				}

				for (String key : mRemoveKey) {
					Marker removeMarker = mMarkers.get(key);
					removeMarker.remove();
					mMarkers.remove(key);
				}

				int allNum = lockNum + openNum;
				mBtnAll.setText(String.valueOf(allNum));
				mBtnLock.setText(String.valueOf(lockNum));
				mBtnOpen.setText(String.valueOf(openNum));
				mAutoGrowingAdapter.notifyDataSetChanged();
				// The lock is released only after the list and map are updated.
				synchronized (LOCK_SCAN_WIFI) {
					isLockScanWifi = false;
				}
				// With results, rescan every 3 seconds. With none, retry after 1 second below.
				// Either replaces a pending run, so an extra scan (a filter tap) starts no second
				// loop, and none runs once the screen is finishing.
				mHandler.removeCallbacksAndMessages(null);
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!isFinishing())
							new ScanWifiTask().execute();
					}
				}, 3000);
			} else {
				// no scan results
				if (mData.size() <= 0) {
					mBtnAll.setText("0");
					mBtnLock.setText("0");
					mBtnOpen.setText("0");
				}
				synchronized (LOCK_SCAN_WIFI) {
					isLockScanWifi = false;
				}
				mHandler.removeCallbacksAndMessages(null);
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!isFinishing())
							new ScanWifiTask().execute();
					}
				}, 1000);
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Param type of the scan task; every execute() call in this class passes no arguments.
	 */
	class Param {
		public String mac;
		public String radius;
		public String pid;
		public String lat;
		public String lon;
	}

	/**
	 * Registered on every detail dialog; dismissal triggers no action here.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		
	}
}
