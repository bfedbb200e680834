/*
 * Shows nearby Wi-Fi hotspots around the user's first location fix, or around a long-pressed map
 * point, as map markers and as list rows that a button swaps with the map. Location fixes,
 * connectivity changes, the mode radio buttons and map long-clicks all start GetPoiTask, which
 * fetches through ServerRequest, caches the list in the application object, then rebuilds markers,
 * per-hotspot detail dialogs and list rows. Markers and dialogs share the hotspot MAC as key in
 * mMarkers and mDialogs, and each marker's title holds that same key, so clicks and the info
 * window find their dialog by title. Failed fetches schedule a retry one second later through
 * mHandler, and the isLockGetPoi flag keeps a mode change from starting a second task while one
 * runs.
 */
package com.pririria.app.WifiMap;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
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
import com.google.android.gms.maps.GoogleMap.OnMapLongClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pririria.app.WifiMap.api.MyApp;
import com.pririria.app.WifiMap.api.PoiNearbyRequest;
import com.pririria.app.WifiMap.api.ServerRequest;
import com.pririria.app.WifiMap.api.Signup;
import com.pririria.app.WifiMap.api.WifiDetialInfo;
import com.pririria.engine.HxLocation;
import com.pririria.mobilelocus.HxLocationListener;
import com.pririria.third.adapter.AutoGrowingAdapter;
import com.pririria.third.adapter.AutoGrowingListener;
import com.pririria.third.adapter.MySimpleAdapter.ViewSetting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class TelescopeModeActivity extends FragmentActivity
		implements HxLocationListener,
		OnMarkerClickListener, OnInfoWindowClickListener, OnClickListener, OnMapLongClickListener {
	/**
	 * Sent as the radius of every nearby-hotspot request, both after the first fix and after a
	 * long-click.
	 */
	private final String RADIUS = "500";
	/**
	 * Filter modes read by onPostExecute; MODE_LOCK and MODE_OPEN hide markers of the opposite
	 * kind and give them no row.
	 */
	private final int MODE_ALL = 0;
	private final int MODE_LOCK = 1;
	private final int MODE_OPEN = 2;

	private TelescopeModeActivity mActivity = this;
	private SupportMapFragment mSupportMapFragment;
	private GoogleMap mMap;
	private UiSettings mUiSettings;
	private ServerRequest mServerRequest;
	private ArrayList<ServerRequest.Ret> mRets;
	private RadioButton mBtnOpen, mBtnLock, mBtnAll;
	private TextView mTextViewLongclickPrompt;
	private Toast mToast;
	private Button mBtnMap;
	private ListView mListView;
	/**
	 * Request parameters shared by every GetPoiTask; doInBackground reads this field, and refresh
	 * forces a new fetch instead of reusing mRets.
	 */
	private Param mParam = new Param();
	private CameraPosition mCameraPosition;
	/**
	 * Keyed by hotspot MAC, which is also each marker's title; after a click the highlighted
	 * replacement marker sits here under the same key.
	 */
	private HashMap<String, Marker> mMarkers = new HashMap<String, Marker>();
	/**
	 * Detail dialogs keyed by MAC, created with a hotspot's first marker and cleared whenever the
	 * markers are.
	 */
	private HashMap<String, DialogWifiDetail> mDialogs = new HashMap<String, DialogWifiDetail>();
	private AutoGrowingAdapter mAutoGrowingAdapter;
	private Data mListner;
	/**
	 * Backing rows of the list adapter, each mapping a row view id to its setting; onPostExecute
	 * clears and rebuilds it.
	 */
	private ArrayList<HashMap<Integer, ViewSetting>> mData = new ArrayList<HashMap<Integer, ViewSetting>>();
	private boolean isMapState = true;
	/**
	 * Starts in MODE_OPEN, so the first load lists only open hotspots.
	 */
	private int mModeState = MODE_OPEN;
	/**
	 * These three fields describe the highlighted marker so it can later be re-added with its
	 * normal icon; mLastClickMarker null means none is highlighted.
	 */
	private boolean mLastClickEnctypeIsOpen;
	private PoiNearbyRequest.Ret mLastClickRet;
	private Marker mLastClickMarker;
	private BroadcastReceiver mNetworkStateIntentReceiver;
	private IntentFilter mNetworkStateChangedFilter;
	private ConnectivityManager mCm;
	private NetworkInfo mNi;
	private Handler mHandler = new Handler();
	private TextView mNetworkWarning;
	/**
	 * Set by the connectivity receiver; failed fetches add to mTimeoutCount only while this is
	 * true.
	 */
	private boolean hasConnection = true;
	private ProgressDialog mDialogLoading;
	private HxLocation mHxLocation;
	/**
	 * Makes onLocationChanged act on the first fix only.
	 */
	private boolean mHasLocation = false;
	private Object LOCK_GET_POI_TASK = new Object();
	/**
	 * Busy flag of GetPoiTask, set at the start of doInBackground and cleared in onPostExecute;
	 * setChangeState and the retry runnable skip starting a task while it is set.
	 */
	private boolean isLockGetPoi = false;
	private int mTimeoutCount = 0;
	/**
	 * Time of the last back press, 0 until the first one.
	 */
	private long mclikcBackLastTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_telescope);

		// The extra is read and then removed from the stored intent, so later reads of getIntent()
		// no longer see it.
		boolean closeActivity = getIntent().getBooleanExtra("close-activity", false);
		getIntent().removeExtra("close-activity");

		if (closeActivity) {
			finish();
		} else {
			init();
			initAdLocus();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {

		boolean closeActivity = intent.getBooleanExtra("close-activity", false);
		getIntent().removeExtra("close-activity");

		if (closeActivity) {
			finish();
			getIntent().removeExtra("close-activity");
		}

		super.onNewIntent(intent);
	}

	/**
	 * Back needs two presses within 2000 ms: the first records the time and shows a toast, the
	 * second opens RadarModeActivity without history, passing close-activity2, and finishes this
	 * screen. Presses at 10000 and 11500 ms differ by 1500 and exit; at 10000 and 12500 they
	 * differ by 2500, so the second press only restarts the window. Returns false for every key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			long currentTime = System.currentTimeMillis();

			if (((currentTime - mclikcBackLastTime) <= 2000) && mclikcBackLastTime != 0) {
				Intent intent = new Intent(this, RadarModeActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				intent.putExtra("close-activity2", true);
				startActivity(intent);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				finish();
			} else {
				mclikcBackLastTime = currentTime;
				mToast.setText(getString(R.string.public_click_two_back_finish));
				mToast.show();
			}
		}
		return false;
	}

	@Override
	protected void onDestroy() {
        super.onDestroy();
		// Drops retry runnables still queued by onPostExecute, so no new GetPoiTask starts after
		// destroy.
		mHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Enables push ads and adds a centered rotating ad banner to mainLayout; when the layout is
	 * missing it only logs an error.
	 */
	private void initAdLocus() {

		// Push Ad
		PushAd.enablePush(this,
				"YOUR_ADLOCUS_PID");

		final LinearLayout layout = (LinearLayout) findViewById(R.id.mainLayout);
		if (layout == null) {
			Log.e("AdLocus", "Layout is null!");
		} else {

			// Ad rotation interval
			final int rotateInterval = 15;
			// Set up string s_pid
			final String s_pid = "YOUR_ADLOCUS_PID";

			final AdLocusLayout adlocusLayout = new AdLocusLayout(this,
					0, s_pid, rotateInterval);
			adlocusLayout.setTransitionAnimation(8);

			final LinearLayout.LayoutParams proMeLayoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			proMeLayoutParams.gravity = Gravity.CENTER;
			layout.addView(adlocusLayout, proMeLayoutParams);
			layout.setGravity(Gravity.CENTER_HORIZONTAL);
			layout.invalidate();
		}
	}

	/**
	 * Needs mCm from init. True only when an active network exists and reports connected; no
	 * active network gives false.
	 */
	public boolean checkInternetConnection() {
		boolean result;
		mNi = mCm.getActiveNetworkInfo();
		if (mNi != null && mNi.isConnected()) {
			result = mNi.isConnected();
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Prepares the receiver, filter and mCm that onResume registers and uses, wires the views,
	 * sets up the map, then binds the adapter to mData. The loading dialog shown at the end stays
	 * up until a fetch succeeds, connectivity is lost or repeated failures time out.
	 */
	private void init() {
		mNetworkStateChangedFilter = new IntentFilter();
		mNetworkStateChangedFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		mNetworkStateIntentReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				// A change to a connected state starts a fetch right away; losing connection shows
				// the warning and drops the loading dialog.
				if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
					if (checkInternetConnection()) {
						hasConnection = true;
						mNetworkWarning.setVisibility(View.GONE);
						new GetPoiTask().execute();
					} else {
						hasConnection = false;
						mNetworkWarning.setText(getString(R.string.no_connection_function));
						mNetworkWarning.setVisibility(View.VISIBLE);
						if (mDialogLoading != null && mDialogLoading.isShowing()) {
							mDialogLoading.cancel();
						}
					}
				}
			}
		};

		mCm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

		mSupportMapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
		mListView = (ListView) findViewById(R.id.listView1);
		mBtnMap = (Button) findViewById(R.id.btn_Map);
		findViewById(R.id.btn_Map).setOnClickListener(this);
		findViewById(R.id.btn_Scan).setOnClickListener(this);
		findViewById(R.id.img_WifiMap).setOnClickListener(this);

		// Map visible and list hidden, matching the initial isMapState of true.
		mSupportMapFragment.getView().setVisibility(View.VISIBLE);
		mListView.setVisibility(View.GONE);

		mNetworkWarning = (TextView) findViewById(R.id.network_warning);
		mNetworkWarning.setVisibility(View.GONE);

		mBtnAll = (RadioButton) findViewById(R.id.btn_All);
		mBtnLock = (RadioButton) findViewById(R.id.btn_Lock);
		mBtnOpen = (RadioButton) findViewById(R.id.btn_Open);
		mTextViewLongclickPrompt = (TextView) findViewById(R.id.tv_lognclick_prompt);
		mBtnAll.setOnClickListener(this);
		mBtnLock.setOnClickListener(this);
		mBtnOpen.setOnClickListener(this);
		// One toast is reused, so a new message replaces the text of the last.
		mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		mServerRequest = new ServerRequest();
		initMap();

		mListner = new Data();
		mAutoGrowingAdapter = new AutoGrowingAdapter(TelescopeModeActivity.this, mData, R.layout.list_itemb, mListner);
		mListView.setAdapter(mAutoGrowingAdapter);
		mDialogLoading = ProgressDialog.show(mActivity, "", getString(R.string.scanning), true);
		mDialogLoading.setCancelable(true);
	}

	private void initMap() {
		// The map is fetched and configured only once. Listeners are set on every call that has a
		// map.
		if (mMap == null) {
			mMap = mSupportMapFragment.getMap();
			if (mMap != null) {
				setUpMap();
			}
		}
		// getMap can return null when the map is not ready; then no listeners are set and
		// setLocation only shows a toast.
		if (mMap == null) return;
		mMap.setOnMarkerClickListener(this);
		mMap.setOnInfoWindowClickListener(this);
		mMap.setOnMapLongClickListener(this);
	}

	@Override
	protected void onResume() {
        super.onResume();

		if (checkInternetConnection()) {
			mNetworkWarning.setVisibility(View.GONE);
		} else {
			mNetworkWarning.setVisibility(View.VISIBLE);
		}

		// Takes the list cached in the application, so a later task that does not force a refresh
		// can reuse it without fetching.
		mRets = ((MyApp) mActivity.getApplication()).getRets();
		((MyApp) getApplication()).startLocationManager(this);
		registerReceiver(mNetworkStateIntentReceiver, mNetworkStateChangedFilter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		((MyApp) getApplication()).stopLocationManager(this);
		// Unregistered in the same pause that stops location, keeping the registrations of
		// onResume balanced; the process id is then stored in the application.
		unregisterReceiver(mNetworkStateIntentReceiver);

		((MyApp) mActivity.getApplication()).savePid(android.os.Process.myPid());
	}

	/**
	 * Turns on gestures, zoom controls, compass and the my-location button, and installs the
	 * custom info window.
	 */
	private void setUpMap() {
		mUiSettings = mMap.getUiSettings();
		mCameraPosition = mMap.getCameraPosition();
		mUiSettings.setTiltGesturesEnabled(true);
		mUiSettings.setZoomGesturesEnabled(true);
		mUiSettings.setMyLocationButtonEnabled(true);
		mUiSettings.setCompassEnabled(true);
		mUiSettings.setZoomControlsEnabled(true);
		mUiSettings.setCompassEnabled(true);

		mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
	}

	/**
	 * Acts only on the first fix: keeps it as the origin for list distances, centers the camera at
	 * zoom 13 and starts a forced fetch (mRets null, refresh true) around it. Later fixes are
	 * ignored, so distances stay measured from this point even after a long-click moves the
	 * search.
	 */
	@Override
	public void onLocationChanged(HxLocation location) {
		if (!mHasLocation) {
			mHasLocation = true;
			mHxLocation = location;
			setLocation(location.getLatitude(), location.getLongitude(), 13.0f);

			mParam.lat = String.valueOf(location.getLatitude());
			mParam.lon = String.valueOf(location.getLongitude());
			mParam.radius = RADIUS; // Default value

			mParam.pid = Signup.getPid(this); // Wifimap PID
			mRets = null;
			mParam.refresh = true;
			new GetPoiTask().execute(); // Download
		}
	}

	private void setLocation(double lat, double lon, float zoom) {
		LatLng latLng = new LatLng(lat, lon);
		if (mMap == null) {
			mToast.setText("map is null");
			mToast.show();
		} else {
			mMap.setMyLocationEnabled(true);
			// Bearing and tilt are reset to 0 on every move.
			mCameraPosition = new CameraPosition.Builder().target(latLng).zoom(zoom).bearing(0).tilt(0).build();
			mMap.animateCamera(CameraUpdateFactory.newCameraPosition(mCameraPosition));
		}
	}

	/**
	 * Shows the hotspot's dialog and, when a different marker is clicked, swaps icons by
	 * re-creating markers: the clicked hotspot gets a new marker with the highlighted icon that
	 * replaces it in mMarkers, and the previous highlight, if any, is removed and re-added with
	 * its normal icon. Returning true consumes the click, so the map's default marker handling
	 * does not run.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		String key = marker.getTitle();
		DialogWifiDetail dialog = mDialogs.get(key);
		PoiNearbyRequest.Ret ret = dialog.getRet();
		boolean isOpen = ret.enctype.equals("open");
		dialog.show();

		// Titles are MAC keys, so a second click on the highlighted marker only reopens the
		// dialog.
		if (mLastClickMarker == null || !marker.getTitle().equals(mLastClickMarker.getTitle())) {
			BitmapDescriptor bitmapDescriptor;
			if (isOpen) {
				bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.icon_location_open_click);
			} else {
				bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.icon_location_lock_click);
			}
			MarkerOptions markerOption = new MarkerOptions()
					.position(new LatLng(ret.lat, ret.lon))
					.title(key)
					.icon(bitmapDescriptor);
			Marker locationMarker = mMap.addMarker(markerOption);

			mMarkers.put(key, locationMarker);

			// mLastClickRet supplies position and key of the previous highlight, since its marker
			// is removed here.
			if (mLastClickMarker != null && mLastClickMarker != locationMarker) {
				if (mLastClickEnctypeIsOpen) {
					bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.icon_location_open);
				} else {
					bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.icon_location_lock);
				}
				markerOption = new MarkerOptions()
						.position(new LatLng(mLastClickRet.lat, mLastClickRet.lon))
						.title(mLastClickRet.mac)
						.icon(bitmapDescriptor);

				mLastClickMarker.remove();
				Marker lastLocationMarker = mMap.addMarker(markerOption);
				mMarkers.put(mLastClickRet.mac, lastLocationMarker);
			}
			// Remember the clicked marker
			mLastClickMarker = locationMarker;
			mLastClickEnctypeIsOpen = isOpen;
			mLastClickRet = ret;
			
			// The clicked marker goes last, after mMarkers already points to its replacement.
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
	 * While a task holds the flag, the new mode is only stored and applies when that task reaches
	 * onPostExecute. Otherwise the new task usually reuses mRets, since refresh is false after a
	 * load, and only re-filters markers and rows.
	 */
	private void setChangeState() {
		if (!isLockGetPoi) {
			new GetPoiTask().execute();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_All:
			mModeState = MODE_ALL;
			setChangeState();
			break;
		case R.id.btn_Lock:
			mModeState = MODE_LOCK;
			setChangeState();
			break;
		case R.id.btn_Open:
			mModeState = MODE_OPEN;
			setChangeState();
			break;

		case R.id.btn_Map:
			// The long-click prompt is shown only together with the map.
			if (isMapState) {
				mListView.setVisibility(View.VISIBLE);
				isMapState = false;
				mSupportMapFragment.getView().setVisibility(View.GONE);
				mBtnMap.setBackgroundResource(R.drawable.abtn_map);
				mBtnMap.setText(getString(R.string.btn_map));
				mTextViewLongclickPrompt.setVisibility(View.GONE);
			} else {
				isMapState = true;
				mListView.setVisibility(View.GONE);
				mSupportMapFragment.getView().setVisibility(View.VISIBLE);
				mBtnMap.setBackgroundResource(R.drawable.abtn_list);
				mBtnMap.setText(getString(R.string.btn_list));
				mTextViewLongclickPrompt.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.img_WifiMap:
			startActivity(new Intent(this, AboutActivity.class));
			overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);
			break;

		case R.id.btn_Scan:

			// Opens the radar screen without history and without finishing this one.
			Intent intent = new Intent(this, RadarModeActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(intent);
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

			break;
		}
	}

	/**
	 * Starts a new search centered on the pressed point: markers, highlight, dialogs, rows and the
	 * cached mRets are dropped first, and the camera keeps its zoom. Coordinates are written with
	 * seven decimals in Locale.US so the separator is always a dot, e.g. 25.03396 becomes
	 * 25.0339600.
	 */
	@Override
	public void onMapLongClick(LatLng point) {
		for (Marker marker : mMarkers.values()) {
			marker.remove();
		}
		mMarkers.clear();
		mLastClickMarker = null;
		mDialogs.clear();
		mData.clear();
		mRets = null;
		mAutoGrowingAdapter.notifyDataSetChanged();
		setLocation(point.latitude, point.longitude, mMap.getCameraPosition().zoom);
		mParam.lat = String.format(Locale.US, "%.7f", point.latitude);
		mParam.lon = String.format(Locale.US, "%.7f", point.longitude);
		mParam.radius = RADIUS;
		mParam.pid = Signup.getPid(this); // Wifimap PID
		mParam.refresh = true;
		// The new loading dialog replaces mDialogLoading and closes on the next successful load or
		// after repeated failures.
		mDialogLoading = ProgressDialog.show(mActivity, "", getString(R.string.scanning), true);
		mDialogLoading.setCancelable(true);
		new GetPoiTask().execute();
	}

	/**
	 * Listener for the list adapter; appendCachedData does nothing and cacheInBackground returns
	 * false, so rows come from mData, which GetPoiTask fills. The pending view is an inflated
	 * loading row, and item clicks are ignored because each row sets its own click listener.
	 */
	class Data implements AutoGrowingListener, OnItemClickListener {

		@Override
		public void appendCachedData() {
		}

		@Override
		public boolean cacheInBackground() {
			return false;
		}

		@Override
		public View getPendingView(ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) TelescopeModeActivity.this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View row = inflater.inflate(R.layout.list_loading, null);
			return row;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		}
	}

	/**
	 * One inflated view is reused for every marker; render writes the SSID from the dialog whose
	 * key matches the marker title. Hidden markers get null from both methods.
	 */
	class CustomInfoWindowAdapter implements InfoWindowAdapter {
		private final View mContents;
		private TextView mSSIDUi;

		CustomInfoWindowAdapter() {
			mContents = getLayoutInflater().inflate(R.layout.custom_info_window, null);
			mSSIDUi = (TextView) mContents.findViewById(R.id.ssid);
		}

		@Override
		public View getInfoWindow(Marker marker) {
			View result = null;
			if (!marker.isVisible()) {
				result = null;
			} else {
				render(marker);
				result = mContents;
			}
			return result;
		}

		@Override
		public View getInfoContents(Marker marker) {
			View result = null;
			if (!marker.isVisible()) {
				result = null;
			} else {
				render(marker);
				result = mContents;
			}
			return result;
		}

		private void render(Marker marker) {
			String key = marker.getTitle();
			DialogWifiDetail dialog = mDialogs.get(key);
			mSSIDUi.setText(dialog.getRet().ssid);
		}
	}

	class Param {
		public String lat;
		public String lon;
		public String radius;
		public String mac;
		public String pid;
		public boolean refresh = false;
	}

	/**
	 * Loads nearby hotspots and rebuilds the markers and list rows. A null result counts as a
	 * failure and schedules a retry one second later, so the task keeps re-running itself until a
	 * non-null list arrives or the screen finishes.
	 */
	class GetPoiTask extends AsyncTask<Param, String, ArrayList<ServerRequest.Ret>> {

		@Override
		protected ArrayList<ServerRequest.Ret> doInBackground(Param... params) {
			synchronized (LOCK_GET_POI_TASK) {
				isLockGetPoi = true;
			}

			if (mRets == null || mParam.refresh) {
				// The map and the marker and dialog maps belong to the UI thread; this runs there
				// before onPostExecute. The highlighted marker goes too, so no marker stays without
				// its dialog.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						for (Marker marker : mMarkers.values()) {
							marker.remove();
						}
						mMarkers.clear();
						mLastClickMarker = null;
						mDialogs.clear();
					}
				});
				mRets = mServerRequest.getPoiNearby(mParam.pid, mParam.mac, mParam.radius, mParam.lat, mParam.lon);
				((MyApp) mActivity.getApplication()).setRets(mRets);
			}
			return mRets;
		}

		@Override
		protected void onPostExecute(ArrayList<ServerRequest.Ret> result) {
			mData.clear();
			// Reset before the result is checked; a failed fetch still leaves mRets null, so the
			// retry fetches again anyway.
			mParam.refresh = false;

			// A highlight only survives to here when doInBackground did not fetch, as after a mode
			// change; it is turned back into a normal marker so the filter below treats it like
			// the rest.
			if (mLastClickMarker != null) {
				BitmapDescriptor bitmapDescriptor;
				if (mLastClickEnctypeIsOpen) {
					bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.icon_location_open);
				} else {
					bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.icon_location_lock);
				}
				final MarkerOptions markerOption = new MarkerOptions()
						.position(new LatLng(mLastClickRet.lat, mLastClickRet.lon))
						.title(mLastClickRet.mac)
						.icon(bitmapDescriptor);

				mLastClickMarker.remove();
				final Marker lastLocationMarker = mMap.addMarker(markerOption);
				mMarkers.put(mLastClickRet.mac, lastLocationMarker);
				mLastClickMarker = null;
			}

			if (result != null) {
				// Counts take every result whatever the mode, so the buttons show totals: 3 open
				// and 5 locked give All 8, Lock 5, Open 3.
				int countOpen = 0;
				int countLock = 0;
				mTimeoutCount = 0;
				for (final ServerRequest.Ret ret : result) {
					boolean isOpen = ret.enctype.equals("open");
					final String key = ret.mac;
					//check the items are open and lock for counting the numbers of open and lock items.
					if(isOpen){
						countOpen++;
					}else{
						countLock++;
					}

					// MODE_ALL has no case, so every hotspot falls through to a row; in the other
					// modes a hotspot of the other kind gets its marker hidden and no row, marker
					// or dialog.
					switch (mModeState) {
					case MODE_LOCK:
						if (isOpen) {
							if (mMarkers.containsKey(key)) {
								Marker marker = mMarkers.get(key);
								marker.setVisible(false);
							}
							continue;
						}
						break;

					case MODE_OPEN:
						if (!isOpen) {
							if (mMarkers.containsKey(key)) {
								Marker marker = mMarkers.get(key);
								marker.setVisible(false);
							}
							continue;
						}
						break;
					}

					// Distance from the first fix, truncated to whole meters; 1000 or more shows
					// integer kilometers, so 2750 becomes 2km and 999 stays 999m. With no fix the
					// cell is blank and dis stays 0.
					int dis = 0;
					ViewSetting secDistance = new ViewSetting();
					if(mHxLocation != null) {
						HxLocation poiLocation = new HxLocation(ret.lat, ret.lon, 0, 0, 0);
						dis = (int) poiLocation.distanceTo(mHxLocation);
						
						if(1000 <= dis) {
							secDistance.setText(String.valueOf(dis / 1000)+"km");
						}else{
							secDistance.setText(String.valueOf(dis)+"m");
						}
					}else{
						secDistance.setText("");
					}
					
					// An existing marker is shown again, so markers hidden by an earlier mode
					// reappear; a new hotspot gets a normal marker and a dialog holding the
					// distance computed now.
					if (mMarkers.containsKey(key)) {
						Marker marker = mMarkers.get(key);
						marker.setVisible(true);
					} else {
						BitmapDescriptor bitmapDescriptor;
						if (isOpen) {
							bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.icon_location_open);
						} else {
							bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.icon_location_lock);
						}
						MarkerOptions markerOption = new MarkerOptions()
								.position(new LatLng(ret.lat, ret.lon))
								.title(key)
								.icon(bitmapDescriptor);
						Marker locationMarker = mMap.addMarker(markerOption);
						mMarkers.put(key, locationMarker);

						DialogWifiDetail dialog = new DialogWifiDetail(mActivity);
						dialog.setListResult(ret);
						dialog.setDistance(ret.mac, dis, null, null);
						mDialogs.put(key, dialog);
					}

					HashMap<Integer, ViewSetting> hm = new HashMap<Integer, ViewSetting>();

					ViewSetting ssid = new ViewSetting();
					ssid.setText(ret.ssid);
					hm.put(R.id.WifiListItem_TextName, ssid);

					ViewSetting secName = new ViewSetting();
					String sec = ret.enctype;
					secName.setText(sec);
					hm.put(R.id.WifiListItem_TextStatus, secName);

					ViewSetting secImg = new ViewSetting();
					if (isOpen) {
						secImg.setImageResource(R.drawable.icon_list_open);
					} else {
						secImg.setImageResource(R.drawable.icon_list_lock2);
					}
					hm.put(R.id.WifiListItem_ImgSec, secImg);
					
					ViewSetting secItemLayout = new ViewSetting();
					secItemLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The dialog is looked up by MAC at click time, so the row opens
							// whichever dialog mDialogs holds then.
							DialogWifiDetail dialog = mDialogs.get(key);
							dialog.show();
						}
					});
					hm.put(R.id.WifiListItem, secItemLayout);
					
					// The warning is hidden only when at least one hotspot passes the filter.
					mNetworkWarning.setVisibility(View.GONE);
					
					hm.put(R.id.WifiListItem_TextDis, secDistance);
					mData.add(hm);
				}
				
				//Set text for the buttons
				mBtnAll.setText(String.valueOf(countLock+countOpen));
				mBtnLock.setText(String.valueOf(countLock));
				mBtnOpen.setText(String.valueOf(countOpen));
				
				mAutoGrowingAdapter.notifyDataSetChanged();
				// The flag is cleared only after rows and counts are rebuilt.
				synchronized (LOCK_GET_POI_TASK) {
					isLockGetPoi = false;
				}
				
				if (mDialogLoading != null && mDialogLoading.isShowing()) {
					mDialogLoading.cancel();
				}
				
			} else {
				mBtnAll.setText("0");
				mBtnLock.setText("0");
				mBtnOpen.setText("0");
				// Success resets the count to 0, and only retries made while connected add one, so
				// with a connection the fourth failure in a row is the first to show the warning.
				if (3 <= mTimeoutCount) {
					if (mDialogLoading != null && mDialogLoading.isShowing()) {
						mDialogLoading.cancel();
					}
					mNetworkWarning.setText(getString(R.string.check_connected_warning));
					mNetworkWarning.setVisibility(View.VISIBLE);
				}
				// Cleared before scheduling so the retry check is not blocked by this finished
				// task.
				synchronized (LOCK_GET_POI_TASK) {
					isLockGetPoi = false;
				}
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						// Skips this retry while another task holds the flag, so two fetches do
						// not overlap, and stops once the screen is finishing.
						if (!isLockGetPoi && !isFinishing()) {
							if (hasConnection) {
								mTimeoutCount++;
							}
							// The new task reads the shared mParam field, so it repeats the last
							// request.
							new GetPoiTask().execute(mParam);
						}
					}
				}, 1000);
			}

			super.onPostExecute(result);
		}
	}
}
