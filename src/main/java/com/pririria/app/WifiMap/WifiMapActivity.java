/*
 * Shows nearby Wi-Fi access points as a list or on a Google map, taken either from the device's
 * own periodic scans or from a server search around a point. A Timer starts a scan every 30
 * seconds and posts reloadScan to the main-thread Handler. reloadScan rebuilds the shared
 * mListItems rows and per-BSSID marker and dialog maps, reports each access point and asks for its
 * position through requests on a one-thread executor. In server mode, setModePoi and
 * poiNearbyRequest fetch results into mRet, and reloadPoi renders them into the server marker and
 * dialog maps. The flags mIsModePoi (scan versus server) and mIsModeMap (list versus map), plus a
 * separate all/locked/open filter for each source, decide what is shown; the radio groups, the map
 * button, connectivity broadcasts and location updates change them.
 */
package com.pririria.app.WifiMap;

import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.adlocus.Ad;
import com.adlocus.AdLocusLayout;
import com.adlocus.AdLocusLayout.ErrorCode;
import com.adlocus.AdLocusTargeting;
import com.adlocus.InterstitialAd;
import com.adlocus.PushAd;
import com.adwhirl.AdWhirlLayout;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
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
import com.pririria.app.WifiMap.DialogWifiDetail.ConnectedListener;
import com.pririria.app.WifiMap.api.MySimpleAdapter;
import com.pririria.app.WifiMap.api.MyViews;
import com.pririria.app.WifiMap.api.PoiNearbyRequest;
import com.pririria.app.WifiMap.api.PoiNearbyRequest.Ret;
import com.pririria.app.WifiMap.api.PoiPositionRequest;
import com.pririria.app.WifiMap.api.PoiReportRequest;
import com.pririria.app.WifiMap.api.Signup;
import com.pririria.app.WifiMap.api.SortItem;
import com.pririria.app.WifiMap.api.WifiDetialInfo;
import com.pririria.edm.EdmData;
import com.pririria.edm.PriririaEdmListener;
import com.pririria.engine.HxLocation;
import com.pririria.mobilelocus.HxLocationListener;
import com.pririria.mobilelocus.MobileLocusManager;
import com.brivelor.cloud.cncollector.CnAgent;
import com.brivelor.cloud.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class WifiMapActivity extends FragmentActivity implements OnClickListener, 
																 HxLocationListener, OnDismissListener, OnCheckedChangeListener, 
																 OnMarkerClickListener, OnMapLongClickListener, ConnectedListener, PriririaEdmListener {
	/**
	 * Interface variables
	 */
	private TextView mNetworkWarning;
	private TextView mTextViewLognClickPrompt;
	private TextView mTextViewPoiUseGuide;
	private TextView mTextViewWifiWarning;
	/**
	 * These three look up the same ids as mRadioGroupSSIDTypeAll/Lock/Open; through these
	 * references the code only writes the per-category counts as button text.
	 */
	private RadioButton mBtnAll;
	private RadioButton mBtnLock;
	private RadioButton mBtnOpen;
	private ImageButton mButtonMyLocation;
	
	/**
	 * Map View
	 */
	private SupportMapFragment mSupportMapFragment;
	/**
	 * Obtained from the map fragment in initMap and used for every marker and camera call
	 * afterwards.
	 */
	private GoogleMap mMap;
	private UiSettings mUiSettings;
	/**
	 * Holds the last camera target built by setMapCenter or onMapLongClick; reassigned on each
	 * move rather than read back.
	 */
	private CameraPosition mCameraPosition;
	
	/**
	 * List View
	 */
	private RadioGroup mRadioGroupSSIDType;
	private RadioButton mRadioGroupSSIDTypeAll;
	private RadioButton mRadioGroupSSIDTypeLock;
	private RadioButton mRadioGroupSSIDTypeOpen;
	
	private ListView mListView;
	/**
	 * Rows backing mAdapter; each row is keyed by the LIST_* constants plus a "layout" entry, and
	 * the reload runnables clear and refill it in place, so the adapter must be notified after
	 * every change.
	 */
	private LinkedList<HashMap<String, Object>> mListItems = new LinkedList<HashMap<String, Object>>();
	private MySimpleAdapter mAdapter;

	private static final String LIST_IMG_RSSI = "imgRssi";
	private static final String LIST_IMG_SEC = "imgSec";
	private static final String LIST_TEXT_NAME = "txtName";
	private static final String LIST_TEXT_STATE = "txtState";
	private static final String LIST_TEXT_DIS = "txtDis";
	private static final String LIST_ClK = "clk";
	
	/**
	 * FROM and TO are parallel arrays: the key at each index fills the view id at the same index,
	 * so both must keep the same length and order; LIST_ClK pairs with the whole row view.
	 */
	private static final String[] FROM = { LIST_IMG_RSSI, LIST_IMG_SEC, LIST_TEXT_NAME, LIST_TEXT_STATE, LIST_TEXT_DIS, LIST_ClK };
	private static final int[] TO = { R.id.WifiListItem_ImgRssi, R.id.WifiListItem_ImgSec, R.id.WifiListItem_TextName, R.id.WifiListItem_TextStatus, R.id.WifiListItem_TextDis, R.id.WifiListItem };
	
	/**
	 * Container of the list and the map
	 */
	private LinearLayout mLayoutListAndMapContent;

	/**
	 *  Scan recording
	 */
	protected static final int WIFI_SCAN_INTERVAL = 1000 * 30; // unit=millisecond
	/**
	 * Sent as text to PoiNearbyRequest as the search radius of every server query.
	 */
	protected static final String WIFI_SEARCH_RADIUS = "500";
	/**
	 * Non-null only while periodic scanning runs; startRecord and stopRecord are synchronized so
	 * two timers are never started together.
	 */
	private Timer mRecordTimer;
	private WifiManager mWifiMgr = null;

	/**
	 * Created with the activity on the main thread, so every post and postDelayed here runs its
	 * work on the UI thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * A single worker runs the report and position requests one at a time, in the order they are
	 * submitted.
	 */
	private ScheduledExecutorService mConnectionManager = Executors.newScheduledThreadPool(1);

	/***
	 * [final variable for mode]
	 */
	private static final int MODE_ALL = 0;
	private static final int MODE_LOCK = 1;
	private static final int MODE_OPEN = 2;

	/**
	 * Filled by reloadWifiConfigurations and read only through isWifiSaved.
	 */
	private HashMap<String, Integer> mSaveKeyList = new HashMap<String, Integer>();
	/**
	 * BSSIDs already queued for a report; an entry stays after success, so each BSSID is reported
	 * once while this activity lives, and is removed on error so the next scan retries it.
	 */
	private HashMap<String, String> mReportList = new HashMap<String, String>();
	/**
	 * BSSIDs whose position request is in flight, used by getMacLoc to avoid asking twice for the
	 * same BSSID.
	 */
	private HashMap<String, Boolean> mRequestList = new HashMap<String, Boolean>();
	/**
	 * BSSID to position, filled by position lookups and by every server result; reloadScan shows a
	 * distance and a marker only for BSSIDs found here.
	 */
	private HashMap<String, HxLocation> mMacLocList = new HashMap<String, HxLocation>();
	
	/**
	 * Latest location fix; null until the first update, and onLocationChanged treats that null as
	 * the cue to center the map.
	 */
	private HxLocation mLastLocation;
	private Marker mMarkerOfMyLocation;
	
	
	/***
	 * Conditional flag
	 */
	// whether switching map to another mode
	// the true is map mode, the false is list mode
	private boolean mIsModeMap = false;
	
	// whether the nearby hotspots from the server are shown
	// the true is the server mode, the false is the local wifi scan
	private boolean mIsModePoi = false;
	
	// the mode of Wifi type. 
	// the all, lock or open mode is list by each value
	private int mModeForWifi = MODE_ALL;
	/**
	 * Each source keeps its own filter, so scan mode starts on all and server mode on open;
	 * onCheckedChanged re-checks the matching radio button when the source switches.
	 */
	private int mModeForServer = MODE_OPEN;
	
	// whether to connect to the wifi
	// it is true only when netstate is wifi connect
	private boolean mIsConn = false;
	
	/***
	 * Others
	 */	
	private MobileLocusManager mLocationManager;
	/**
	 * Same object as this, used inside anonymous classes where this would name the inner instance.
	 */
	private WifiMapActivity _this = this;
	private NetworkInfo mNi;
	private ConnectivityManager mCm;
	private boolean mNotChangeMarkerIcon;
	/**
	 * Both marker maps are keyed by BSSID or MAC and each marker's title holds that key, which the
	 * marker click handlers use to find the matching dialog.
	 */
	private HashMap<String, Marker> mMarkersForWifi = new HashMap<String, Marker>();
	private HashMap<String, Marker> mMarkersForServer = new HashMap<String, Marker>();
	private HashMap<String, DialogWifiDetail> mDialogsForWifi = new HashMap<String, DialogWifiDetail>();
	private HashMap<String, DialogWifiDetail> mDialogsForServer = new HashMap<String, DialogWifiDetail>();
	private WifiConfiguration mLastClickConfigForWifi;
	private PoiNearbyRequest.Ret mLastClickRet;
	private boolean mLastClickEnctypeIsOpenForWifi, mLastClickEnctypeIsOpenForServer;
	private Marker mLastClickMarkerForWifi, mLastClickMarkerForServer;
	private String mLastConnectedKey = "";
	/**
	 * Category counts from the last scan and server render, read by setListMode to decide whether
	 * to show the no-data warning without rendering again.
	 */
	private int mWifiLock = 0, mWifiOpen = 0 ,mServerLock = 0, mServerOpen = 0;
	private boolean mIsConnected = false;
	/**
	 * True for three seconds after a connectivity broadcast rebuilds the scan view, so further
	 * broadcasts in that window do not rebuild it again.
	 */
	private boolean mIsReloadWifi = false;
	/**
	 * Last server result, null until a request succeeds; setModePoi renders this cached list
	 * instead of searching again when it is set.
	 */
	private List<Ret> mRet;
	private Boolean setModePoiFirst = false;
	private IntentFilter mNetworkStateChangedFilter;
	/**
	 * The receiver acts only on CONNECTIVITY_ACTION; intents with any other action leave it
	 * unchanged.
	 */
	private BroadcastReceiver mNetworkStateIntentReceiver;
	/**
	 * One Toast is reused so a new message replaces the shown text instead of queueing another
	 * toast.
	 */
	private Toast mToast;
	private boolean hasConnection;
	
	/**
	 * Shown while a server search runs and dismissed on success or when retries stop.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Created once and reused, so mHandler.removeCallbacks can drop a render that is posted but
	 * has not run yet.
	 */
	private Runnable mReloadScanRunnble;
	/**
	 * The scan runnable reads this field when it runs, so a render always uses the newest results
	 * stored before it.
	 */
	private List<ScanResult> mScanResults;
	private Runnable mReloadPoiRunnble;
	/**
	 * The request in flight; poiNearbyRequest cancels it before starting a new one, leaving server
	 * mode cancels it, and the retry path restarts this same object.
	 */
	private PoiNearbyRequest mPoiNearbyRequestRunnble;
	/**
	 * Failures counted across searches; reset on success and on leaving server mode, and each
	 * multiple of three stops the retries.
	 */
	private int mPoiGetErrorCount = 0;
	/**
	 * Keeps the failure alert to at most once per search started by poiNearbyRequest.
	 */
	private boolean mIsShowErrorDialog = false;
	
	
	/**
	 * Asks the server for one BSSID's position unless a request for it is pending. On success,
	 * each result not marked ignore is stored in mMacLocList and its pending entry removed. An
	 * ignored result keeps its entry, so that BSSID is not asked again. An error removes the entry
	 * so a later scan can retry.
	 */
	private	synchronized void getMacLoc(final String mac) {
		if (mRequestList.get(mac) == null) {
			PoiPositionRequest r = new PoiPositionRequest(Signup.getPid(this), PoiPositionRequest.getMacJson(new String[] { mac }));
			r.setListener(new PoiPositionRequest.PoiPositionRequestListener(){
				
				@Override
				public void onSucceed(List<PoiPositionRequest.Ret> ret) {
					for (PoiPositionRequest.Ret ret2 : ret) {
						if (!ret2.isIgnore) {
							HxLocation loc = new HxLocation(ret2.lat, ret2.lon, 0, 0.0, 0);
							mMacLocList.put(ret2.mac, loc);
							mRequestList.remove(ret2.mac);
						}
					}
				}

				@Override
				public void onError(int errorCode) {
					mRequestList.remove(mac);
				}				
			});
			// Marked before execute, so a second call for the same BSSID in one scan pass is
			// skipped even if the request has not started yet.
			mRequestList.put(mac, true);
			mConnectionManager.execute(r);
		}
	}
	
	/**
	 * Queues one report per BSSID carrying its security text, signal level, SSID and, only for the
	 * connected access point, the link speed; other scan results send a null speed.
	 */
	private void addReportQueue(final ScanResult scanResult, String speed) {
		final String mac = scanResult.BSSID;
		if (mReportList.get(mac) == null) {
			// Recorded before the request runs, so repeated scans do not queue duplicates while
			// the report is pending.
			mReportList.put(mac, mac);
			PoiReportRequest r = new PoiReportRequest(Signup.getPid(this), 
													  scanResult.BSSID, 
													  speed, 
													  WifiDetialInfo.getSecurity(scanResult.capabilities), 
													  String.valueOf(scanResult.level), 
													  String.valueOf(scanResult.SSID), 
													  null, 
													  null);
			r.setListener(new PoiReportRequest.PoiReportRequestListener() {

				@Override
				public void onSucceed() {
				}

				@Override
				public void onError(int errorCode) {
					// Forgetting the BSSID on error lets the next scan render queue the report
					// again.
					mReportList.remove(mac);
				}
			});
			mConnectionManager.execute(r);
		}		
	}
	
	/**
	 * Refreshes mNi from the ConnectivityManager and returns true only when an active network
	 * exists and reports itself connected; with no active network it returns false.
	 */
	public boolean checkInternetConnection() {
		mNi = mCm.getActiveNetworkInfo();
		if (mNi != null && mNi.isConnected()) {
			return mNi.isConnected();
		}
		return false;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// The banner ad in the layout is loaded once per creation.
		AdView mAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
		
		Locale locale = getResources().getConfiguration().locale;
		String country = locale.getCountry();
		// Push ads are enabled only when the device locale's country equals that of Locale.TAIWAN,
		// and disabled otherwise.
		if (Locale.TAIWAN.getCountry().equals(country)) {
			PushAd.enablePush(this, "YOUR_ADLOCUS_APP_KEY");
		} else
			PushAd.disablePush(this);
		
		CnAgent.register(getApplicationContext());
		
		// Starts loading the interstitial ad, which checkFullscreen shows as soon as it arrives.
		checkFullscreen();		
		
		// This filter is registered in onResume and removed in onPause, so connectivity changes
		// are handled only while the screen is in the foreground.
		mNetworkStateChangedFilter = new IntentFilter();
		mNetworkStateChangedFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);		
		mNetworkStateIntentReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
					// Coming back online hides the warning and, in server mode, reruns setModePoi,
					// which renders the cached mRet or starts a search.
					if (checkInternetConnection()) {
						hasConnection = true;
						mNetworkWarning.setVisibility(View.GONE);
						if (mIsModePoi)
							setModePoi();
					} else {
						hasConnection = false;
						mNetworkWarning.setText(getString(R.string.no_connection_function));
						mNetworkWarning.setVisibility(View.VISIBLE);
					}
					
					if (mWifiMgr.isWifiEnabled()) {
						// Only in scan mode and outside the three-second window: scan markers are
						// removed from the map, not just hidden, and rebuilt by setModeScan.
						// Broadcasts at 0 s and 1 s rebuild once; another at 4 s rebuilds again.
						if (!mIsModePoi && !mIsReloadWifi) {
							// The reset and the flag both run on the main thread, so posting the
							// reset before setting the flag cannot clear it early.
							mHandler.postDelayed(new Runnable() {
								
								@Override
								public void run() {
									mIsReloadWifi = false;
								}
							}, 3000);
							
							mIsReloadWifi = true;
							for (Marker marker : mMarkersForWifi.values())
								marker.remove();
							mMarkersForWifi.clear();
							
							setModeScan();
						}
						mTextViewWifiWarning.setVisibility(View.GONE);
						mLayoutListAndMapContent.setVisibility(View.VISIBLE);
					} else {
						// With Wi-Fi off the scan timer stops and only onResume restarts it; in
						// list scan mode the list and map give way to the no-Wi-Fi warning with
						// all counts at zero.
						stopRecord();
						if (!mIsModeMap && !mIsModePoi) {
							mListView.setVisibility(View.GONE);
							mSupportMapFragment.getView().setVisibility(View.GONE);
							mTextViewWifiWarning.setText(getString(R.string.no_wifi));
							mTextViewWifiWarning.setVisibility(View.VISIBLE);
							mBtnAll.setText("0");
							mBtnLock.setText("0");
							mBtnOpen.setText("0");
						}
					}
				}
			}
		};
		// Set before the receiver is registered, since onReceive calls checkInternetConnection,
		// which reads mCm.
		mCm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

		// initViews must run first because initMap reads mSupportMapFragment, which initViews
		// looks up.
		initViews();
		initMap();
		
		IntentFilter inf = new IntentFilter();
		inf.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		// This registration is for scan-result intents, which onReceive ignores; onPause's
		// unregisterReceiver drops it too, and onResume registers the receiver again with the
		// connectivity filter only.
		registerReceiver(mNetworkStateIntentReceiver, inf);
		// Receivers run on the main thread, so onReceive cannot read mWifiMgr before onCreate
		// returns and this assignment has happened.
		mWifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		mLocationManager = MobileLocusManager.getInstance(this);
		// Registered once here and removed in onDestroy; each fix arrives in onLocationChanged.
		mLocationManager.registerLocationListener(this);
		mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		
	}
	
	private void initAdWhirl() {
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, "YOUR_ADWHIRL_KEY");

		LayoutParams adWhirlLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		adWhirlLayoutParams.gravity = Gravity.CENTER;

		LinearLayout layout = (LinearLayout) findViewById(R.id.mainLayout);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		layout.invalidate();
	}
	
	private void initAdLocus() {
		Locale locale = getResources().getConfiguration().locale;
		String country = locale.getCountry();
		if (Locale.TAIWAN.getCountry().equals(country)) {
			PushAd.enablePush(this, "YOUR_ADLOCUS_APP_KEY");
		} else
			PushAd.disablePush(this);
		
		LinearLayout layout = (LinearLayout) findViewById(R.id.mainLayout);
        if (layout == null)
            Log.e("AdLocus", "Layout is null!");
        else
        {
			int rotateInterval = 15;
			AdLocusLayout adlocusLayout = new AdLocusLayout(this, 0,
					"YOUR_ADLOCUS_APP_KEY",
					rotateInterval);
			
			adlocusLayout.setTransitionAnimation(8);
	        LayoutParams proMeLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	        proMeLayoutParams.gravity = Gravity.CENTER;

	        layout.addView(adlocusLayout, proMeLayoutParams);
	        layout.setGravity(Gravity.CENTER_HORIZONTAL);
	        layout.invalidate();
    	}	
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Restarts scanning, whose first scan fires after 100 ms, and refreshes the saved-network
		// table before any dialog reads it.
		startRecord();
		reloadWifiConfigurations();
		
		if (checkInternetConnection())
			mNetworkWarning.setVisibility(View.GONE);
		else
			mNetworkWarning.setVisibility(View.VISIBLE);
		
		registerReceiver(mNetworkStateIntentReceiver, mNetworkStateChangedFilter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Scanning stops while the screen is paused, so no renders are posted in the background.
		stopRecord();
		 	
		unregisterReceiver(mNetworkStateIntentReceiver);		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 0 is the one onOptionsItemSelected handles, opening the about screen.
		menu.add(0, 0, 0, getString(R.string.btn_about));
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			startActivity(new Intent(this, AboutActivity.class));
			overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	
	/**
	 * Rebuilds SSID (quoted, as saved) to networkId, or -1 when wepKeys is null; a saved network
	 * usually carries no BSSID. A null configuration list leaves the previous entries in place.
	 */
	private void reloadWifiConfigurations() {
		List<WifiConfiguration> wifiConfigurations = mWifiMgr.getConfiguredNetworks();
		if (wifiConfigurations != null) {
			if (mSaveKeyList != null)
				mSaveKeyList.clear();
			for (WifiConfiguration conf : wifiConfigurations) 
				mSaveKeyList.put(conf.SSID, conf.wepKeys == null ? -1 : conf.networkId);
		}
	}
	
	private void initViews() {

		// The SSID-type group and the mode group share onCheckedChanged, which tells them apart
		// only by the id of the checked button.
		mRadioGroupSSIDType = (RadioGroup) findViewById(R.id.RadioGroup);
		mRadioGroupSSIDType.setOnCheckedChangeListener(this);
		((RadioGroup) findViewById(R.id.RadioGroup_Mode)).setOnCheckedChangeListener(this);
		mRadioGroupSSIDTypeAll = (RadioButton) findViewById(R.id.btn_All);
		mRadioGroupSSIDTypeLock = (RadioButton) findViewById(R.id.btn_Lock);
		mRadioGroupSSIDTypeOpen = (RadioButton) findViewById(R.id.btn_Open);
		mListView = (ListView) findViewById(R.id.ListView);
		
		
		// The adapter wraps mListItems itself, so the reload code mutates that list and then calls
		// notifyDataSetChanged.
		mAdapter = new MySimpleAdapter(this, mListItems, R.layout.list_item, FROM, TO);
		mListView.setAdapter(mAdapter);
		
		mBtnAll = (RadioButton) findViewById(R.id.btn_All);
		mBtnLock = (RadioButton) findViewById(R.id.btn_Lock);
		mBtnOpen = (RadioButton) findViewById(R.id.btn_Open);
		
		findViewById(R.id.img_WifiMap).setOnClickListener(this);
		findViewById(R.id.btn_Map).setOnClickListener(this);
		
		mNetworkWarning = (TextView) findViewById(R.id.network_warning);
		mNetworkWarning.setVisibility(View.GONE);
		
		mSupportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		// list mode at start
		mSupportMapFragment.getView().setVisibility(View.GONE);
		mTextViewWifiWarning = (TextView) findViewById(R.id.tv_wifi_warning);
		mLayoutListAndMapContent = (LinearLayout) findViewById(R.id.ll_list_and_map);
		mButtonMyLocation = (ImageButton) findViewById(R.id.Button_myLocation);
		mButtonMyLocation.setOnClickListener(this);
		mTextViewLognClickPrompt = (TextView) findViewById(R.id.tv_lognclick_prompt);
		mTextViewPoiUseGuide = (TextView) findViewById(R.id.tv_PoiUseGuide);
	}

	/***
	 * To set the map 
	 */
	private void initMap() {
		// The map object is fetched once and configured by setUpMap; the marker click and
		// long-click callbacks are attached afterwards to this activity.
		if (mMap == null) {
			mMap = mSupportMapFragment.getMap();
			if (mMap != null)
				setUpMap();
		}
		mMap.setOnMarkerClickListener(this);
		mMap.setOnMapLongClickListener(this);
	}
	
	private void setUpMap() {
		mUiSettings = mMap.getUiSettings();
		mCameraPosition = mMap.getCameraPosition(); 
		mUiSettings.setTiltGesturesEnabled(true);
		mUiSettings.setZoomGesturesEnabled(true);
		// The built-in location layer and its button are off; this screen draws its own location
		// marker in onLocationChanged and recenters through Button_myLocation.
		mUiSettings.setMyLocationButtonEnabled(false);
		mUiSettings.setCompassEnabled(true);
		mUiSettings.setZoomControlsEnabled(true);
		mMap.setIndoorEnabled(true);
		mMap.setMyLocationEnabled(false);
	}

	/**
	 * Returns -1 both for an unknown SSID and for a saved network stored as -1.
	 */
	private int isWifiSaved(String ssid) {
		// Saved networks are keyed by their quoted SSID, so the plain scan SSID is wrapped to
		// match: a scan SSID of Cafe looks up "Cafe" with quotes.
		Integer b = mSaveKeyList.get("\"" + ssid + "\"");
		return b == null ? -1 : b;
	}
	
	@Override
	protected void onDestroy() {
		// a connect alert still pending would show on the finished screen
		mHandler.removeCallbacks(mWaitConnectedStateRunnable);
		// Removing the listener is guarded so an exception there is swallowed and super.onDestroy
		// still runs.
		try {
			if (mLocationManager != null) {
				mLocationManager.removeLocationListener(this);
				
			}	
		}
		catch (Exception e) {
			e.getStackTrace();
		}
		
		super.onDestroy();
	}

	/***********************************************************
	 * Starts a timer that periodically triggers a wifi scan<br>
	 * and reloads the scan results.
	 * 
	 * @see 
	 * 		onResume()
	 ***********************************************************/
	private synchronized void startRecord() {
		// A timer thread calls startScan and posts reloadScan to the main thread; since startScan
		// is asynchronous, that render may show results from an earlier scan, and the next tick
		// picks up newer ones.
		if (mRecordTimer == null) {
			mRecordTimer = new Timer();
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					mWifiMgr.startScan();
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							reloadScan();
						}
					});
				}
			};
			// The first scan runs after 100 ms, then every WIFI_SCAN_INTERVAL, which is 30
			// seconds.
			mRecordTimer.schedule(task, 100, WIFI_SCAN_INTERVAL);
		}
	}

	private synchronized void stopRecord() {
		if (mRecordTimer != null) {
			// A cancelled Timer cannot be scheduled again, so the field is cleared and startRecord
			// builds a new one.
			mRecordTimer.cancel();
			mRecordTimer = null;
		}
	}
	
	/**************************************
	 * 	Map/List toggle button
	 * 	Logo
	 * 	My location button
	 **************************************/
	@Override
	public void onClick(View v) {
		switch (v.getId()) {		
		// Toggles between list and map views; entering map mode before any location fix shows a
		// toast, since no distances or centering are possible yet.
		case R.id.btn_Map: // click-to-map function
			if (mIsModeMap) {
				mIsModeMap = false;
				setListMode();
			} else {
				mIsModeMap = true;
				setMapMode();
				if (mLastLocation == null) {
					mToast.setText(getString(R.string.get_gps));
					mToast.show();
				}
			}
			break;

		case R.id.img_WifiMap:
			startActivity(new Intent(this, AboutActivity.class));
			overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);
			break;

		case R.id.Button_myLocation:
			// Recenters on the last fix at the current zoom; setMapCenter does nothing when no fix
			// exists yet.
			setMapCenter(mLastLocation, mMap.getCameraPosition().zoom);
			changedMyLocationMarker(mLastLocation);
			break;
		}
	}

	/***
	 * To clear list and hide server markers and start to get last results of wifi scan
	 * 
	 * @see reloadScan()
	 */
	private void setModeScan() {
		// Drops a pending server render, clears the rows and hides, without removing, the server
		// markers, so a later return to server mode can show them again before rendering the scan.
		if (mReloadScanRunnble != null)
			mHandler.removeCallbacks(mReloadScanRunnble);
		
		mListItems.clear();
		for (Marker marker : mMarkersForServer.values())
			marker.setVisible(false);
		mAdapter.notifyDataSetChanged();
		
		reloadScan();
	}
	
	/**
	 * Starts a server search around the given coordinates on a new plain thread, not the executor,
	 * after cancelling any earlier search. Success stores the result in mRet and renders it. Each
	 * failure waits two seconds, then either retries the same request or, on every third counted
	 * failure, stops, dismisses the progress dialog and alerts once if still in server mode.
	 */
	private void poiNearbyRequest(String lat, String lon) {
		if (mPoiNearbyRequestRunnble != null)
			mPoiNearbyRequestRunnble.cancel();
		
		mIsShowErrorDialog = false;
		mPoiNearbyRequestRunnble = new PoiNearbyRequest(Signup.getPid(this), 
														null, 
														WIFI_SEARCH_RADIUS, 
														lat, 
														lon);

		mPoiNearbyRequestRunnble.setListener(new PoiNearbyRequest.PoiNearbyRequestListener() {
			
			@Override
			public void onSucceed(List<PoiNearbyRequest.Ret> ret) {
				mRet = ret;
				mPoiGetErrorCount = 0;
				reloadPoi();
			}

			@Override
			public void onError(int errorCode) {
				mPoiGetErrorCount++;
				
				// Example: failures one and two each retry after two seconds; failure three stops.
				// A later search continuing from a count of three retries on four and five and
				// stops at six.
				mHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						// give up after every third failure, otherwise retry
						if (mPoiGetErrorCount % 3 == 0){
							if (mProgressDialog != null && mProgressDialog.isShowing())
								mProgressDialog.dismiss();
							
							if (!mIsShowErrorDialog && mIsModePoi) {
								mIsShowErrorDialog = true;
								MyViews.alertOKMessage(WifiMapActivity.this, getString(R.string.connection_failed), getString(R.string.connection_failed_desc), null);
							}
							
							return;
						}
						else {
							mPoiNearbyRequestRunnble.cancel();
							new Thread(mPoiNearbyRequestRunnble).start();
						}
					}
				}, 2000);

			}
		});
		// The first attempt runs on its own thread; retries start new threads with this same
		// request object.
		new Thread(mPoiNearbyRequestRunnble).start();
	}
	
	/***********************************************
	 * To hide the scan markers and clear the list.<br>
	 * <br>
	 * if the mRet is null,<br>
	 * request the nearby hotspots around the last location,<br>
	 * or retry later while no location is known.<br>
	 * Otherwise,<br>
	 * add record to list and draw markers.
	 * 
	 * @see reloadPoi(),
	 * 		poiNearbyRequest(String, String)
	 ***********************************************/
	private void setModePoi() {
		// Drops a pending server render, then hides, without removing, the scan markers and clears
		// the rows before showing server data.
		if (mReloadPoiRunnble != null)
			mHandler.removeCallbacks(mReloadPoiRunnble);
		
		// 關閉所有 scan marker 清空 list
		for (Marker marker : mMarkersForWifi.values())
			marker.setVisible(false);
		mListItems.clear();
		mAdapter.notifyDataSetChanged();
		
		// With no cached result the counts read zero; with a fix, a progress dialog, if not
		// already showing, covers a search around that fix, and without a fix the method polls
		// every two seconds until one arrives or server mode ends.
		if (mRet == null) {
			mBtnAll.setText("0");
			mBtnLock.setText("0");
			mBtnOpen.setText("0");

			HxLocation loc = mLastLocation;
			if (loc != null) {
				if (mProgressDialog == null || !mProgressDialog.isShowing()) {
					mProgressDialog = ProgressDialog.show(this, 
														  getString(R.string.finding_wifi), 
														  getString(R.string.wait), 
														  true);
					mProgressDialog.setCancelable(true);
				}
				poiNearbyRequest(String.valueOf(loc.getLatitude()), 
								 String.valueOf(loc.getLongitude()));
				
			} else {
				mHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						if (mIsModePoi)
							setModePoi();
					}
				}, 2000);
			}
		}
		else {
			// A cached result is rendered again without a new network request.
			reloadPoi();
		}
	}
	
	/**
	 * Renders mRet into rows, server markers and counts, only while in server mode. The runnable
	 * is created once and posted to the main thread, and it reads mRet when it runs, so the newest
	 * result is used. Outside server mode the call does nothing.
	 */
	private void reloadPoi() {
		if (mIsModePoi) {
			if (mReloadPoiRunnble == null)
				mReloadPoiRunnble = new Runnable() {

					@Override
					public void run() {
						List<Ret> ret = mRet;
						if (ret != null) {
							// 顯示 list 設置 go markers
							// 檢查 wifi map mode
							mTextViewWifiWarning.setVisibility(View.GONE);
							if (!mIsModeMap)
								mListView.setVisibility(View.VISIBLE);
	
							mListItems.clear();
	
							ArrayList<SortItem<Integer, HashMap<String, Object>>> items = new ArrayList<SortItem<Integer,HashMap<String,Object>>>();
							int lock = 0;
							int open = 0;
							for (Ret ret2 : ret) {
								// Every result's position is cached, even one skipped below for
								// lacking an SSID, so scan mode can later place that BSSID without
								// asking the server.
								mMacLocList.put(ret2.mac, new HxLocation(ret2.lat, ret2.lon, 0, 0.0, 0));
	
								// skip entries without ssid
								if (ret2.ssid == null || ret2.ssid.equals("null"))
									continue;
	
	
								// set hashmap
								HashMap<String, Object> hm = new HashMap<String, Object>();
								hm.put(LIST_TEXT_NAME, ret2.ssid);
								hm.put(LIST_TEXT_STATE, ret2.enctype);
								// Only an enctype of exactly "open" counts as open; every other
								// value, including an empty one, is counted and drawn as locked.
								boolean isOpen = ret2.enctype.equals("open");
								if (isOpen) {
									hm.put(LIST_IMG_RSSI, R.drawable.icon_list_open);
									// add open
									open ++;
								} else {
									hm.put(LIST_IMG_RSSI, R.drawable.icon_list_lock2);
									// add lock
									lock ++;
								}
	
								final DialogWifiDetail dialog;
								// Dialogs are reused per MAC; a new one is stored only when its
								// marker is first created, so the marker always opens the same
								// dialog the row does.
								if (mDialogsForServer.containsKey(ret2.mac)) {
									dialog = mDialogsForServer.get(ret2.mac);
								}
								else {
									dialog = new DialogWifiDetail(WifiMapActivity.this);
									dialog.setConnectedListener(_this);
								}
								
								dialog.initView();
								dialog.setListResult(ret2);
								hm.put(LIST_ClK, new OnClickListener() {
									@Override
									public void onClick(View v) {
										dialog.show();
									}
								});
								
								// Without a fix every distance stays Integer.MAX_VALUE and the
								// column stays empty, so the sort leaves all entries tied.
								Integer dis = Integer.MAX_VALUE;
								if (mLastLocation != null) {
									HxLocation il = new HxLocation(ret2.lat, ret2.lon, 0, 0.0, 0);
									dis = (int) il.distanceTo(mLastLocation);
									dialog.setDistance(null, dis, null, null);
									
									// Whole kilometres use integer division: 2350 m shows as
									// "2km", while 999 m shows as "999m".
									if (1000 <= dis)
										hm.put(LIST_TEXT_DIS, String.valueOf(dis/1000) + "km");
									else
										hm.put(LIST_TEXT_DIS, String.valueOf(dis) + "m");
								} else
									hm.put(LIST_TEXT_DIS, "");
	
								hm.put("layout", R.layout.list_item);
								// A row is kept unless it is locked under the open filter or open
								// under the locked filter, so MODE_ALL keeps both; for example, a
								// locked entry under MODE_OPEN is counted but neither listed nor
								// shown as a marker.
								if ((!isOpen && mModeForServer != MODE_OPEN) || (isOpen && mModeForServer != MODE_LOCK))
									items.add(new SortItem<Integer, HashMap<String,Object>>(dis, hm));
	
								// marker
								if (mMarkersForServer.containsKey(ret2.mac)) {
									// 該 marker 存在時情況
	
									// visible when it matches the current mode
									if ((!isOpen && mModeForServer != MODE_OPEN) || (isOpen && mModeForServer != MODE_LOCK)) {
										mMarkersForServer.get(ret2.mac).setVisible(true);
									}
									// else then set invisible
									else {
										mMarkersForServer.get(ret2.mac).setVisible(false);
									}
								}
								else {
									// 該 marker 不存在時情況
	
									BitmapDescriptor bitmapDescriptor;
									if (isOpen)
										bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.icon_location_open);
									else
										bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.icon_location_lock);
									
									boolean visible = false;
									if ((!isOpen && mModeForServer != MODE_OPEN) || (isOpen && mModeForServer != MODE_LOCK))
										visible = true;
									
									// The marker title carries the MAC, which
									// onMarkerClickForServerScan uses to find this entry's dialog.
									MarkerOptions markerOption = new MarkerOptions().
																position(new LatLng(ret2.lat, ret2.lon)). 
																title(ret2.mac).
																visible(visible). 
																icon(bitmapDescriptor);
									Marker marker = mMap.addMarker(markerOption);
									mMarkersForServer.put(ret2.mac, marker);
									mDialogsForServer.put(ret2.mac, dialog);
								}
							}
							
							// Items are ordered by SortItem's comparison, keyed here by distance,
							// and then copied into the adapter's rows.
							Collections.sort(items);
							for (SortItem<Integer, HashMap<String,Object>> item : items) 
								mListItems.add(item.getItem());
							
							// show map and listview
							if (!mIsModeMap) {
								// The warning checks counts of all results, not only the listed
								// ones, against the chosen category; in list mode an empty
								// category swaps the list for the no-data text.
								if (mModeForServer == MODE_OPEN) {
									if (open <= 0) {
										mListView.setVisibility(View.GONE);
										mTextViewWifiWarning.setText(getString(R.string.no_wifi_data));
										mTextViewWifiWarning.setVisibility(View.VISIBLE);
									}
								} else if (mModeForServer == MODE_LOCK) {
									if (lock <= 0) {
										mListView.setVisibility(View.GONE);
										mTextViewWifiWarning.setText(getString(R.string.no_wifi_data));
										mTextViewWifiWarning.setVisibility(View.VISIBLE);
									}
								} else {
									if (lock + open <= 0) {
										mListView.setVisibility(View.GONE);
										mTextViewWifiWarning.setText(getString(R.string.no_wifi_data));
										mTextViewWifiWarning.setVisibility(View.VISIBLE);
									}
								}
							}
							
							// Saved for setListMode, which rechecks the warning from these counts
							// when the view returns to list mode.
							mServerOpen = open;
							mServerLock = lock;
							mBtnAll.setText(String.valueOf(lock + open));
							mBtnLock.setText(String.valueOf(lock));
							mBtnOpen.setText(String.valueOf(open));
							
							mAdapter.notifyDataSetChanged();
							
							if (mProgressDialog.isShowing())
								mProgressDialog.dismiss();
						}						
						else {
							// With no result the counts reset, and in list mode only the no-data
							// text is shown.
							mServerOpen = 0;
							mServerLock = 0;
							if (!mIsModeMap) {
								mListView.setVisibility(View.GONE);
								mTextViewWifiWarning.setText(getString(R.string.no_wifi_data));
								mTextViewWifiWarning.setVisibility(View.VISIBLE);
							}
						}
					}
				};
				
			mHandler.post(mReloadPoiRunnble);
		}
	}

	/***********************************************************************
	 * [ Reload scan and update to list and markers ]*<br>
	 * 1.report each scanned access point and look up its location<br>
	 * 2.loop the result to add record to list<br>
	 * 3.create or show/hide the markers by the current mode<br>
	 * <br>
	 * ,@see <br>
	 * 		startRecord(), <br>
	 * 		setModeScan()*<br>
	 * 		...<br>
	 ***********************************************************************/
	protected void reloadScan() {
		if (!mIsModePoi) {
			final List<ScanResult> result = mWifiMgr.getScanResults();
	
			// check all off
			if (result == null) {
				// to clear all info when all wifis are close and so map showed fail info message
				mListItems.clear();
				
				for (Marker marker : mMarkersForWifi.values())
					marker.setVisible(false);
				
				mAdapter.notifyDataSetChanged();
				
				mBtnAll.setText("0");
				mBtnLock.setText("0");
				mBtnOpen.setText("0");
				
				mWifiOpen = 0;
				mWifiLock = 0;
				
				if (mWifiMgr.isWifiEnabled() && !mIsModeMap) {
					mListView.setVisibility(View.GONE);
					mSupportMapFragment.getView().setVisibility(View.GONE);
					mTextViewWifiWarning.setText(getString(R.string.no_wifi_data));
					mTextViewWifiWarning.setVisibility(View.VISIBLE);
				}
				return;
			}
			mTextViewWifiWarning.setVisibility(View.GONE);
			
			if (!mIsModeMap)
				mListView.setVisibility(View.VISIBLE);
			// Stored for the runnable, which reads this field when it runs rather than the value
			// captured at this call.
			mScanResults = result;
			if (mReloadScanRunnble == null) {
				mReloadScanRunnble = new Runnable() {
					@Override
					public void run() {
						// Connection info is read once per render and compared with every scan
						// result's BSSID.
						WifiInfo wi = mWifiMgr.getConnectionInfo();
						String speed;
						// list
						mListItems.clear();
						// loop all
						int open = 0;
						int lock = 0;
						for (ScanResult scanResult : mScanResults) {
							Log.d("WifiMap", scanResult.SSID + "=" + scanResult.BSSID);
							// check is connect
							boolean isConn = false;
							speed = null;
							// The connected access point is matched by BSSID only while Wi-Fi is
							// enabled or enabling; otherwise no row is treated as connected and
							// speed stays null.
							if (wi != null && (mWifiMgr.getWifiState() == WifiManager.WIFI_STATE_ENABLED || mWifiMgr.getWifiState() == WifiManager.WIFI_STATE_ENABLING)) {
								isConn = scanResult.BSSID.equals(wi.getBSSID());
								if (isConn)
									speed = String.valueOf(wi.getLinkSpeed());
								
								// A connection with a valid link speed sets mIsConn, which
								// mWaitConnectedStateRunnable reads to decide whether to warn.
								if (isConn && !mIsConn && wi.getLinkSpeed() != -1) {
									mIsConn = true;
								}
							}
							
							addReportQueue(scanResult, speed);
	
							HashMap<String, Object> hm = new HashMap<String, Object>();
							hm.put(LIST_TEXT_NAME, scanResult.SSID);
							// imgRssi
							switch (WifiManager.calculateSignalLevel(scanResult.level, 4)) {
							case 0:
								hm.put(LIST_IMG_RSSI, R.drawable.icon_signal0);
								break;
							case 1:
								hm.put(LIST_IMG_RSSI, R.drawable.icon_signal1);
								break;
							case 2:
								hm.put(LIST_IMG_RSSI, R.drawable.icon_signal2);
								break;
							case 3:
								hm.put(LIST_IMG_RSSI, R.drawable.icon_signal3);
								break;
							}
	
							// txtState
							String sec = WifiDetialInfo.getSecurity(scanResult.capabilities);
							hm.put(LIST_TEXT_STATE, sec);
							boolean isOpen = sec.equals("open");
							if (isOpen) {
								// add open
								open ++;
								// Open rows store 0 here where locked rows store the lock drawable
								// id.
								hm.put(LIST_IMG_SEC, 0);
							} else {
								// add lock
								lock ++;
								hm.put(LIST_IMG_SEC, R.drawable.icon_list_lock);
							}
							
							// set dialog
							final DialogWifiDetail dialog;
							// One dialog per BSSID is reused across renders, so a marker created
							// earlier still opens the dialog updated here.
							if (mDialogsForWifi.containsKey(scanResult.BSSID))
								dialog = mDialogsForWifi.get(scanResult.BSSID);
							else {
								dialog = new DialogWifiDetail(WifiMapActivity.this);
								dialog.setConnectedListener(_this);
							}
							dialog.initView();
							dialog.setScanResult(scanResult);
							if (isConn && wi.getLinkSpeed() != -1) {
								dialog.setConnect(isWifiSaved(scanResult.SSID));
								dialog.setContent(getString(R.string.dialog_ip), Formatter.formatIpAddress(wi.getIpAddress()));
								dialog.setContent(getString(R.string.dialog_speed), String.valueOf(wi.getLinkSpeed())+
										"Mbps");
							} else {
								// A BSSID match without a valid link speed is not treated as
								// connected, so that row keeps the normal layout and marker icon.
								isConn = false;
								dialog.setIsWifiSave(isWifiSaved(scanResult.SSID));
							}
								
							dialog.setOnDismissListener(WifiMapActivity.this);
	
							// set onclick listener
							hm.put(LIST_ClK, new OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.show();
								}
							});
	
							// get mac location from mMacLocList hashmap
							final HxLocation loc = mMacLocList.get(scanResult.BSSID);
							if (loc != null) {
								if (mLastLocation != null) {
									int dis = (int) loc.distanceTo(mLastLocation);
									dialog.setDistance(scanResult.BSSID, dis, mLastLocation, loc);

									dialog.setFeedbackListener(new DialogWifiDetail.FeedbackListener() {					
										@Override
										public void onFeedbackSuccess() {
											mMacLocList.remove(scanResult.BSSID); 
											mRequestList.remove(scanResult.BSSID);
											reloadScan();
										}
									});
									
									if (1000 <= dis)
										hm.put(LIST_TEXT_DIS, String.valueOf(dis/1000) + "km");
									else
										hm.put(LIST_TEXT_DIS, String.valueOf(dis) + "m");
								} else {
									hm.put(LIST_TEXT_DIS, "");
								}
							} else {
								getMacLoc(scanResult.BSSID);
							}
							
	
							// add
							if ((!isOpen && mModeForWifi != MODE_OPEN) || (isOpen && mModeForWifi != MODE_LOCK)) {
								// connection 
								if (isConn) {
									// txtState name replace
									hm.put("layout", R.layout.list_connect_item);
									hm.put(LIST_TEXT_STATE, getString(R.string.connected));
									// The connected row goes to the top with its own layout and
									// the connected text; other kept rows are added in scan order.
									mListItems.add(0, hm);
	
								} else {
									hm.put("layout", R.layout.list_item);
									mListItems.add(hm);
								}
							}
							// to create markes
							if (loc != null && mMacLocList != null && mMacLocList.containsKey(scanResult.BSSID)) {
								if (mMarkersForWifi.containsKey(scanResult.BSSID)) {
									// 該 marker 存在時情況
	
									// visible when it matches the current mode
									if ((!isOpen && mModeForWifi != MODE_OPEN) || (isOpen && mModeForWifi != MODE_LOCK)) {
										mMarkersForWifi.get(scanResult.BSSID).setVisible(true);
									}
									// else then set invisible
									else {
										mMarkersForWifi.get(scanResult.BSSID).setVisible(false);
									}
								}
								else {
									// 該 marker 不存在時情況
	
									BitmapDescriptor bitmapDescriptor;
									if (isConn)
										bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.icon_location_link);
									else if (isOpen)
										bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.icon_location_open);
									else
										bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.icon_location_lock);
									
									boolean visible = false;
									if ((!isOpen && mModeForWifi != MODE_OPEN) || (isOpen && mModeForWifi != MODE_LOCK))
										visible = true;
								
									HxLocation wifiLoc = mMacLocList.get(scanResult.BSSID);
									MarkerOptions markerOption = new MarkerOptions().
															position(new LatLng(wifiLoc.getLatitude(), (wifiLoc.getLongitude()))). 
															title(scanResult.BSSID).
															visible(visible). 
															icon(bitmapDescriptor);
									Marker marker = mMap.addMarker(markerOption);
									mMarkersForWifi.put(scanResult.BSSID, marker);
									mDialogsForWifi.put(scanResult.BSSID, dialog);
								}
							}
						}
	
						// show map and listview
						if (!mIsModeMap) {
							
							// In list mode an empty chosen category hides both the list and the
							// map view and shows the no-data text; counts include rows the filter
							// skipped.
							if (mModeForWifi == MODE_OPEN) {
								if (open <= 0) {
									mListView.setVisibility(View.GONE);
									mSupportMapFragment.getView().setVisibility(View.GONE);
									mTextViewWifiWarning.setText(getString(R.string.no_wifi_data));
									mTextViewWifiWarning.setVisibility(View.VISIBLE);
								}
							} else if (mModeForWifi == MODE_LOCK) {
								if (lock <= 0) {
									mListView.setVisibility(View.GONE);
									mSupportMapFragment.getView().setVisibility(View.GONE);
									mTextViewWifiWarning.setText(getString(R.string.no_wifi_data));
									mTextViewWifiWarning.setVisibility(View.VISIBLE);
								}
							} else {
								if (lock + open <= 0) {
									mListView.setVisibility(View.GONE);
									mSupportMapFragment.getView().setVisibility(View.GONE);
									mTextViewWifiWarning.setText(getString(R.string.no_wifi_data));
									mTextViewWifiWarning.setVisibility(View.VISIBLE);
								}
							}
								
						}
						
						// Saved for setListMode, and shown as the three filter button labels.
						mWifiOpen = open;
						mWifiLock = lock;
						mBtnAll.setText(String.valueOf(lock + open));
						mBtnLock.setText(String.valueOf(lock));
						mBtnOpen.setText(String.valueOf(open));
						mAdapter.notifyDataSetChanged();
					}
				};
			}
			// Removing before posting collapses several calls made before the render runs into a
			// single render.
			if (mReloadScanRunnble != null)
				mHandler.removeCallbacks(mReloadScanRunnble);
			
			mHandler.post(mReloadScanRunnble);
		}
	}

	/********************************************************************
	 * [ Let the view and button to another mode]*<br>
	 * <br>
	 * change the some interface view to map mode<br>
	 ********************************************************************/
	private void setMapMode() {
		
		// change map position and view mode
		if (mIsModePoi)
			mTextViewLognClickPrompt.setText(getString(R.string.long_click_scanning));
		else
			mTextViewLognClickPrompt.setText(getString(R.string.not_distance_warning));
		
		// The prompt text chosen above depends on the source: server mode prompts for a long press
		// to search elsewhere, scan mode shows a distance warning.
		mTextViewLognClickPrompt.setVisibility(View.VISIBLE);		
		mTextViewPoiUseGuide.setVisibility(View.GONE);

		// hide list
		mListView.setVisibility(View.GONE);
		mTextViewWifiWarning.setVisibility(View.GONE);
		
		mButtonMyLocation.setVisibility(View.VISIBLE);
		// show map
		mSupportMapFragment.getView().setVisibility(View.VISIBLE);
		
		
		// The toggle button now shows the list icon and text, since the next press returns to list
		// mode.
		Button btn = (Button) findViewById(R.id.btn_Map);
		btn.setBackgroundResource(R.drawable.abtn_list);
		btn.setText(getString(R.string.btn_list));
	}

	/********************************************************************
	 * [ Let the view and button to another mode]*<br>
	 * <br>
	 * change the some interface view to list mode<br>
	 ********************************************************************/
	private void setListMode() {
		// Restores list visibility from the counts saved by the last render instead of rendering
		// again.
		if (mIsModePoi)
			mTextViewPoiUseGuide.setVisibility(View.VISIBLE);
		else
			mTextViewPoiUseGuide.setVisibility(View.GONE);
		
		mTextViewLognClickPrompt.setVisibility(View.GONE);
		
		// In scan mode with Wi-Fi off the warning keeps whatever text it was last given.
		if (!mWifiMgr.isWifiEnabled() && !mIsModePoi) {
			mListView.setVisibility(View.GONE);
			mTextViewWifiWarning.setVisibility(View.VISIBLE);
		} else {
			mListView.setVisibility(View.VISIBLE);
			mTextViewWifiWarning.setVisibility(View.GONE);
			if (mIsModePoi) {
				if (mServerOpen <= 0 && mModeForServer == MODE_OPEN) {
					mTextViewWifiWarning.setText(getString(R.string.no_wifi_data));
					mTextViewWifiWarning.setVisibility(View.VISIBLE);
				} else if (mServerLock <= 0 && mModeForServer == MODE_LOCK) {
					mTextViewWifiWarning.setText(getString(R.string.no_wifi_data));
					mTextViewWifiWarning.setVisibility(View.VISIBLE);
				} else if (mServerLock + mServerOpen <= 0 && mModeForServer == MODE_ALL) {
					mTextViewWifiWarning.setText(getString(R.string.no_wifi_data));
					mTextViewWifiWarning.setVisibility(View.VISIBLE);
				}
			} else {
				if (mWifiOpen <= 0 && mModeForWifi == MODE_OPEN) {
					mTextViewWifiWarning.setText(getString(R.string.no_wifi_data));
					mTextViewWifiWarning.setVisibility(View.VISIBLE);
				} else if (mWifiLock <= 0 && mModeForWifi == MODE_LOCK) {
					mTextViewWifiWarning.setText(getString(R.string.no_wifi_data));
					mTextViewWifiWarning.setVisibility(View.VISIBLE);
				} else if (mWifiLock + mWifiOpen <= 0 && mModeForWifi == MODE_ALL) {
					mTextViewWifiWarning.setText(getString(R.string.no_wifi_data));
					mTextViewWifiWarning.setVisibility(View.VISIBLE);
				}
			}
		}
		
		mButtonMyLocation.setVisibility(View.GONE);
		
		// hide map
		mSupportMapFragment.getView().setVisibility(View.GONE);

		
		Button btn = (Button) findViewById(R.id.btn_Map);
		btn.setBackgroundResource(R.drawable.abtn_map);
		btn.setText(getString(R.string.btn_map));
	}

	/**
	 * The filter applies only to the active source and that source is re-rendered; in server mode,
	 * choosing Lock sets mModeForServer to MODE_LOCK and redraws the cached mRet, while
	 * mModeForWifi stays as it was.
	 */
	private void setMode(int mode) {

		if (mIsModePoi) {
			mModeForServer = mode;
			reloadPoi();
		}
		else {
			mModeForWifi = mode;
			reloadScan();
		}
	}

	/**
	 * Moves the location marker only when one exists, that is, after the first fix.
	 */
	private void changedMyLocationMarker(HxLocation location) {
		if (mMarkerOfMyLocation != null) {
			LatLng latLng = new LatLng(location.getLatitude(), (location.getLongitude()));
			mMarkerOfMyLocation.setPosition(latLng);
		}
	}

	/**
	 * Does nothing for a null location; otherwise it animates to the point at the given zoom with
	 * bearing and tilt reset to zero.
	 */
	private void setMapCenter(HxLocation location, float zoom) {
		if (location != null) {
			LatLng latLng = new LatLng(location.getLatitude(), (location.getLongitude()));
			if (mMap == null) {
				mToast.setText("map is null");
				mToast.show();
			} else {
				mCameraPosition = new CameraPosition.Builder()
						.target(latLng).zoom(zoom).bearing(0)
						.tilt(0).build();
				mMap.animateCamera(CameraUpdateFactory.newCameraPosition(mCameraPosition));					
			}	
		}
	}
	
	@Override
	public void onLocationChanged(HxLocation location) {
		if (location != null) {
			LatLng latLng = new LatLng(location.getLatitude(), (location.getLongitude()));
			// The location marker is created on the first fix and moved on later ones.
			if (mMarkerOfMyLocation == null) {
				BitmapDescriptor iconMyLocation = BitmapDescriptorFactory.fromResource(R.drawable.icon_location_me);
				MarkerOptions markerOption = new MarkerOptions().
						position(latLng).
						icon(iconMyLocation);
				mMarkerOfMyLocation = mMap.addMarker(markerOption); 				
			}
			else {
				mMarkerOfMyLocation.setPosition(latLng);
			}
			
			// On the first fix only, the map centers at zoom 13 and both renders are asked to run;
			// each returns early unless its source is active, so only the current one redraws.
			if (mLastLocation == null) {
				setMapCenter(location, 13);
				reloadPoi();
				reloadScan();
			}
			
			// Assigned after the first-fix check, so that check sees null only once.
			mLastLocation = location;	
		}
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		// to make sure the wifi saved is match real
		reloadWifiConfigurations();
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.btn_Poi:
			if (!mIsModePoi) {
				// The flag is set before the filter button is checked, because check fires
				// onCheckedChanged again when the checked button changes, and setMode must then
				// update mModeForServer and render server data.
				mIsModePoi = true;
				
				// Leaving scan mode cancels any pending connect-failure alert.
				mHandler.removeCallbacks(mWaitConnectedStateRunnable);
				
				switch (mModeForServer) {
				case MODE_ALL:
					mRadioGroupSSIDType.check(mRadioGroupSSIDTypeAll.getId());
					break;
				case MODE_LOCK:
					mRadioGroupSSIDType.check(mRadioGroupSSIDTypeLock.getId());
					break;
				case MODE_OPEN:
					mRadioGroupSSIDType.check(mRadioGroupSSIDTypeOpen.getId());
					break;
				}
				
				mTextViewWifiWarning.setVisibility(View.GONE);
				if (mIsModeMap) {
					mTextViewPoiUseGuide.setVisibility(View.GONE);
					mTextViewLognClickPrompt.setText(getString(R.string.long_click_scanning));
					mTextViewLognClickPrompt.setVisibility(View.VISIBLE);
				}
				else {
					mTextViewPoiUseGuide.setVisibility(View.VISIBLE);
					mTextViewLognClickPrompt.setVisibility(View.GONE);
					
				}
				setModePoi();
			}
			break;
		case R.id.btn_Map:
		// Both ids lead back to scan mode; mIsModePoi is cleared before the re-check so the
		// resulting setMode call targets the scan filter.
		case R.id.btn_Scan:
			if (mIsModePoi) {
				mIsModePoi = false;
				switch (mModeForWifi) {
				case MODE_ALL:
					mRadioGroupSSIDType.check(mRadioGroupSSIDTypeAll.getId());
					break;
				case MODE_LOCK:
					mRadioGroupSSIDType.check(mRadioGroupSSIDTypeLock.getId());
					break;
				case MODE_OPEN:
					mRadioGroupSSIDType.check(mRadioGroupSSIDTypeOpen.getId());
					break;
				}
	
				if (!mWifiMgr.isWifiEnabled() && !mIsModeMap)
					mTextViewWifiWarning.setVisibility(View.VISIBLE);
				else
					mTextViewWifiWarning.setVisibility(View.GONE);
	
				// The in-flight server search is cancelled and the failure count reset, so a
				// failure arriving later starts a fresh count.
				if (mPoiNearbyRequestRunnble != null)
					mPoiNearbyRequestRunnble.cancel();
				mPoiGetErrorCount = 0;
				
				setModePoiFirst = false;
				if (mIsModeMap) {
					mTextViewLognClickPrompt.setText(getString(R.string.not_distance_warning));
					mTextViewLognClickPrompt.setVisibility(View.VISIBLE);
				} else
					mTextViewLognClickPrompt.setVisibility(View.GONE);
				
				mTextViewPoiUseGuide.setVisibility(View.GONE);
				
				setModeScan();
			}
			break;
		// The filter buttons only forward their mode; setMode applies it to the active source.
		case R.id.btn_All:
			setMode(MODE_ALL);
			break;
		case R.id.btn_Lock:
			setMode(MODE_LOCK);
			break;
		case R.id.btn_Open:
			setMode(MODE_OPEN);
			break;
		}
		
	}

	@Override
	public void onMapLongClick(LatLng point) {

		
		// Only in server mode: existing server markers are removed, not hidden, the rows and
		// counts cleared, and a search starts at the pressed point while the camera pans there at
		// the current zoom; scan mode ignores long presses.
		if (mIsModePoi) {
			for (Marker marker : mMarkersForServer.values())
				marker.remove();
			mMarkersForServer.clear();
			mListItems.clear();
			mAdapter.notifyDataSetChanged();
			
			mBtnAll.setText("0");
			mBtnLock.setText("0");
			mBtnOpen.setText("0");
			
			mProgressDialog = ProgressDialog.show(this, 
												  getString(R.string.finding_wifi), 
												  getString(R.string.wait), 
												  true);
			mProgressDialog.setCancelable(true);
			poiNearbyRequest(String.valueOf(point.latitude), String.valueOf(point.longitude));
			
			mCameraPosition = new CameraPosition.Builder()
				
				.target(point).zoom(mMap.getCameraPosition().zoom).bearing(0)
				.tilt(0).build();
			mMap.animateCamera(CameraUpdateFactory.newCameraPosition(mCameraPosition));				
			return;
		}
	}
	
	/**
	 * Rerenders the scan a second after a disconnect or password change, giving the new scan and
	 * saved-network table time to settle.
	 */
	private Runnable mOnConnectedRunnable = new Runnable() {
		
		@Override
		public void run() {
			reloadScan();
		}
	};
	
	/**
	 * Runs six seconds after a connect attempt and warns only if no scan render has seen the
	 * connection with a valid link speed in that time.
	 */
	private Runnable mWaitConnectedStateRunnable = new Runnable() {
		
		@Override
		public void run() {
			if (!mIsConn) {
				AlertDialog.Builder builder = new AlertDialog.Builder(_this);
				builder.setTitle(_this.getResources().getString(R.string.connection_error_title));
				builder.setMessage(_this.getResources().getString(R.string.connection_error_msg));
				AlertDialog dialog = builder.create();
				dialog.setCancelable(true);
				dialog.show();			
			}
		}
	};

	/**
	 * The marker title holds the MAC, which finds the server dialog; a marker with no stored
	 * dialog does nothing.
	 */
	private void onMarkerClickForServerScan(Marker marker) {
		final String key = marker.getTitle();
		DialogWifiDetail dialog = mDialogsForServer.get(key);
		if (dialog != null)
			dialog.show();
	}

	private void onMarkerClickForWifiScan(Marker marker) {
		
		mNotChangeMarkerIcon = true;
		final String key = marker.getTitle();
		DialogWifiDetail dialog = mDialogsForWifi.get(key);
		if (dialog != null)
			dialog.show();
	}

	/**
	 * Returning true consumes the click, so the map skips its default centering and info window
	 * and only the dialog appears.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		if (mIsModePoi) {
			onMarkerClickForServerScan(marker);
		} else {
			onMarkerClickForWifiScan(marker);
		}
		return true;
	}

	@Override
	public void onConnectedSuccess(int netId) {
		// Success and failure both clear mIsConn and restart the six-second check, so only a
		// render seeing a valid link speed, such as one a connectivity broadcast triggers, avoids
		// the alert.
		mIsConn = false;
		
		mHandler.removeCallbacks(mWaitConnectedStateRunnable);
		mHandler.postDelayed(mWaitConnectedStateRunnable, 1000 * 6);
	}

	@Override
	public void onConnectedFailure(int netId) {
		mIsConn = false;
		
		mHandler.removeCallbacks(mWaitConnectedStateRunnable);
		mHandler.postDelayed(mWaitConnectedStateRunnable, 1000 * 6);
	}
	
	@Override
	public void onDisconnectSuccess(int netId) {
		mSaveKeyList.remove(netId);
		// After a disconnect a new scan starts and the saved networks are reread, then a render is
		// scheduled one second later, replacing any one still pending.
		mWifiMgr.startScan();
		reloadWifiConfigurations();
		
		mHandler.removeCallbacks(mOnConnectedRunnable);
		mHandler.postDelayed(mOnConnectedRunnable, 1000 * 1);
	}

	@Override
	public void onDiscoonectFailure(int netId) {
		mSaveKeyList.remove(netId);
		mWifiMgr.startScan();
		reloadWifiConfigurations();
		
		mHandler.removeCallbacks(mOnConnectedRunnable);
		mHandler.postDelayed(mOnConnectedRunnable, 1000 * 1);
	}

	@Override
	public void onClearPassWordSuccess(int netId) { 
		// Password changes follow the same rescan, reread and delayed render as the disconnect
		// callbacks, whether they succeed or fail.
		mWifiMgr.startScan();
		reloadWifiConfigurations();
		
		mHandler.removeCallbacks(mOnConnectedRunnable);
		mHandler.postDelayed(mOnConnectedRunnable, 1000 * 1); 
	}

	@Override
	public void onClearPassWordFailure(int netId) {
		mWifiMgr.startScan();
		reloadWifiConfigurations();
	
		mHandler.removeCallbacks(mOnConnectedRunnable);
		mHandler.postDelayed(mOnConnectedRunnable, 1000 * 1); 		
	}
	
	/**
	 * Loads an interstitial ad targeted by an encoded device id; when it arrives, the current time
	 * is written under "ts" in a private preferences file and the ad is shown, both through
	 * mHandler on the main thread. A failed load does nothing.
	 */
	private void checkFullscreen() {
			AdLocusTargeting tar = new AdLocusTargeting();
			tar.setTag(Utils.getEncodedDeviceId(this));
			
			iad = new InterstitialAd(this, "YOUR_ADLOCUS_INTERSTITIAL_KEY", tar);
			iad.setListener(new com.adlocus.AdListener() {

				@Override
				public void onReceiveAd(Ad ad) {
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							getSharedPreferences("kii_q", Context.MODE_PRIVATE).edit()
							.putLong("ts", System.currentTimeMillis())
							.commit();
							iad.show();
						}
					});
				}
				
				@Override
				public void onFailedToReceiveAd(Ad ad, ErrorCode error) {
				}
			});
			iad.loadAd();
	}
	
	/**
	 * Kept in a field so the listener's posted runnable can show the loaded ad.
	 */
	InterstitialAd iad;

	/**
	 * Every listener callback for these messages is empty, so such events leave this screen
	 * unchanged.
	 */
	@Override
	public void hasEdm(EdmData edmData) {}

	@Override
	public void onEdmCancel() {}

	@Override
	public void onEdmError() {}

	@Override
	public void onEdmShow(EdmData edmData) {}

	@Override
	public void onEdmSuccess() {}

}
