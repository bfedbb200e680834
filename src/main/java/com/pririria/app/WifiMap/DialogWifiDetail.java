package com.pririria.app.WifiMap;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pririria.app.WifiMap.api.MyViews;
import com.pririria.app.WifiMap.api.NameValueAdapter;
import com.pririria.app.WifiMap.api.PoiBadFeedbackRequest;
import com.pririria.app.WifiMap.api.PoiNearbyRequest;
import com.pririria.app.WifiMap.api.ServerRequest;
import com.pririria.app.WifiMap.api.Signup;
import com.pririria.app.WifiMap.api.WifiDetialInfo;
import com.pririria.engine.HxLocation;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Detail dialog for one Wi-Fi network, with connect, disconnect, clear-password and feedback
 * actions. Which sections show depends on the set calls made after initView.
 */
public class DialogWifiDetail implements View.OnClickListener {

	/**
	 * Kinds returned by getSecurity. getConfig builds a configuration only for NONE, WEP and PSK.
	 */
	static final int SECURITY_NONE=0;
	static final int SECURITY_WEP=1;
	static final int SECURITY_PSK=2;
	static final int SECURITY_EAP=3;
	
	/**
	 * In meters. This is both the point where the distance switches to km and the threshold for
	 * offering feedback.
	 */
	private static final int FEEDBACK_DISTANCE = 1000;
	Context mContext;
	Dialog mDialog;
	private View mDialogView;
	private ScanResult mScanResult;
	/**
	 * -1 means no saved network. The button handlers reset it to -1 after removing a network.
	 */
	private int mNetId = -1;
	private ConnectedListener mConnectedListener;
	private FeedbackListener mFeedbackListener;
	private ProgressDialog mProgressDialog;
	private String mMac;
	private int mDistance;
	private HxLocation mCurrLoc;
	private HxLocation mDbLoc;
	private PoiNearbyRequest.Ret mRet;
    private Handler mHandler = new Handler();
    
	private List<NameValuePair> mContentList = new ArrayList<NameValuePair>();

	/**
	 * Target views for each row's name and value, in that order.
	 */
	private static final int[] TO = {R.id.DialogListItem_TxtTitle, R.id.DialogListItem_TxtSubject};
	private boolean isSetDistance = false;
	
	public interface ConnectedListener {

		void onConnectedSuccess(int networkId);
		void onConnectedFailure(int networkId);
		void onDisconnectSuccess(int networkId);
		void onDiscoonectFailure(int networkId);
		
		void onClearPassWordSuccess(int networkId);
		void onClearPassWordFailure(int networkId);
		
	}
	
	public interface FeedbackListener {

		void onFeedbackSuccess();
		
	}
	
	
	public void setConnectedListener(ConnectedListener cl) {
		mConnectedListener = cl;
	}
	
	public void setOnDismissListener(android.content.DialogInterface.OnDismissListener l) {
		mDialog.setOnDismissListener(l);
	}
	
	/**
	 * Replaces the rows with the network's MAC, security and signal. getConfig reads this scan
	 * result, so it must be set before Connect whenever mNetId is -1.
	 */
	public void setScanResult(ScanResult sr) {

		mScanResult = sr;
		setTitle(sr.SSID);
		mContentList.clear();
		
		String security = WifiDetialInfo.getSecurity(sr.capabilities);
		setContent(mContext.getString(R.string.dialog_mac), sr.BSSID);
		setContent(mContext.getString(R.string.dialog_security), security);
		String signalstring = WifiDetialInfo.getSignalStrength(mContext, sr.level);
		setContent(mContext.getString(R.string.dialog_signal_strength), signalstring);

		ListView lv = (ListView)mDialogView.findViewById(R.id.Dialog_ListView);
		lv.setAdapter(new NameValueAdapter(mContext, mContentList, R.layout.dialog_list_item, TO));	
		
	}
	
	public void setListResult(PoiNearbyRequest.Ret r) {
		setTitle(r.ssid);
		mContentList.clear();

		setContent(mContext.getString(R.string.dialog_security), r.enctype);
		setContent(mContext.getString(R.string.dialog_mac), r.mac);
		setContent(mContext.getString(R.string.dialog_speed), r.minspeed + "~" + r.maxspeed + "Mbps");

		ListView lv = (ListView)mDialogView.findViewById(R.id.Dialog_ListView);
		lv.setAdapter(new NameValueAdapter(mContext, mContentList, R.layout.dialog_list_item, TO));	
		
		mRet = r;
	}

	public void setListResult(ServerRequest.Ret r) {
		setTitle(r.ssid);
		mContentList.clear();

		setContent(mContext.getString(R.string.dialog_security), r.enctype);
		setContent(mContext.getString(R.string.dialog_mac), r.mac);
		setContent(mContext.getString(R.string.dialog_speed), r.minspeed + "~" + r.maxspeed + "Mbps");

		ListView lv = (ListView)mDialogView.findViewById(R.id.Dialog_ListView);
		lv.setAdapter(new NameValueAdapter(mContext, mContentList, R.layout.dialog_list_item, TO));	

		// Kept as a PoiNearbyRequest.Ret, so getRet() works for both kinds of result.
		mRet = new PoiNearbyRequest.Ret();
		mRet.mac = r.mac;
		mRet.ssid = r.ssid;
		mRet.enctype = r.enctype;
		mRet.lat = r.lat;
		mRet.lon = r.lon;
		mRet.minspeed = r.minspeed;
		mRet.maxspeed = r.maxspeed;
	}

	public PoiNearbyRequest.Ret getRet() {
		return mRet;
	}

	public ScanResult getScanResult() {
		return mScanResult;
	}
	
	/**
	 * Takes effect once per initView; later calls are ignored. Integer division shows 1500 as
	 * "1km" and 999 as "999m". Feedback needs a current location and more than 1000 m, so exactly
	 * 1000 shows "1km" with no feedback.
	 */
	public void setDistance(String mac, int distance, HxLocation currLoc, HxLocation dbLoc) {

		if (!isSetDistance) {
			
			isSetDistance = true;
			
			if (FEEDBACK_DISTANCE <= distance) {
				setContent(mContext.getString(R.string.dialog_distance), String.valueOf(distance/FEEDBACK_DISTANCE) + "km");
			} else {
				setContent(mContext.getString(R.string.dialog_distance), String.valueOf(distance) + "m");
			}

			if (currLoc != null && distance > FEEDBACK_DISTANCE) {
				mMac = mac; 
				mDistance = distance;
				mCurrLoc = currLoc;
				mDbLoc = dbLoc;
				mDialogView.findViewById(R.id.Dialog_LayoutFeedback).setVisibility(View.VISIBLE);
			}
			
		}
		
	}
	
	public void setFeedbackListener(FeedbackListener fl) {
		mFeedbackListener = fl;
	}
	
	/**
	 * -1 shows the password field. A saved id shows Clear Password instead.
	 */
	public void setIsWifiSave(int networkId) {
		mNetId = networkId;
		mDialogView.findViewById(R.id.Dialog_LayoutDisconnect).setVisibility(View.VISIBLE);
		
		if (networkId != -1) {
			mDialogView.findViewById(R.id.Dialog_EditPwd).setVisibility(View.GONE);
			mDialogView.findViewById(R.id.Dialog_BtnClearPassword).setVisibility(View.VISIBLE);
		}
		else {
			mDialogView.findViewById(R.id.Dialog_EditPwd).setVisibility(View.VISIBLE);
			mDialogView.findViewById(R.id.Dialog_BtnClearPassword).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Hides every action section and re-arms setDistance. Call this before reusing the dialog for
	 * another network.
	 */
	public void initView() {
		mDialogView.findViewById(R.id.Dialog_LayoutConnect).setVisibility(View.GONE);
		mDialogView.findViewById(R.id.Dialog_LayoutFeedback).setVisibility(View.GONE);
		mDialogView.findViewById(R.id.Dialog_LayoutDisconnect).setVisibility(View.GONE);
		isSetDistance = false;
	}
	
	public void setConnect(int networkId) {
		mNetId = networkId; 
		mDialogView.findViewById(R.id.Dialog_LayoutConnect).setVisibility(View.VISIBLE);
	}
	
	public DialogWifiDetail(Context context) {
		mContext = context; 
		
		LayoutInflater factory = LayoutInflater.from(mContext);
		mDialog = new Dialog(mContext, R.style.Theme_CustomDialog);
		
		mDialogView = factory.inflate(R.layout.dialog_detail, null);		
		mDialogView.findViewById(R.id.Dialog_BtnClose).setOnClickListener(this);
		mDialogView.findViewById(R.id.Dialog_BtnConnect).setOnClickListener(this);
		mDialogView.findViewById(R.id.Dialog_BtnDisconnect).setOnClickListener(this);
		mDialogView.findViewById(R.id.Dialog_BtnClearPassword).setOnClickListener(this);
		mDialogView.findViewById(R.id.Dialog_BtnFeedback).setOnClickListener(this);
	}
	
	public void dismiss() {
		if (mDialog != null) {
			mDialog.dismiss();
		}
	}

	public void setTitle(String title) {
		
		TextView tv = (TextView)mDialogView.findViewById(R.id.Dialog_TxtTitle);
		tv.setText(title);
	}

	public void setContents(List<NameValuePair> contentList) {
		mContentList.addAll(contentList);
	}
	
	public void setContent(String name, String value) {
		NameValuePair contentItem = new BasicNameValuePair(name, value);
		mContentList.add(contentItem);
	}
	
	public void clearContent() {
		mContentList.clear();
	}

	/**
	 * Attributes are applied again after show() so the full-screen size and animation hold on the
	 * shown window.
	 */
	public void show() {
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(mDialog.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.FILL_PARENT;
		lp.height = WindowManager.LayoutParams.FILL_PARENT;
		lp.windowAnimations = R.style.PauseDialogAnimation;

		mDialog.setContentView(mDialogView, lp);

		mDialog.show();

		mDialog.getWindow().setAttributes(lp);
	}

	/**
	 * Every button except Feedback ends by dismissing the dialog. Feedback returns early and stays
	 * open until the request succeeds.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.Dialog_BtnFeedback:
			MyViews.alertYesNoMessage(mContext, mContext.getString(R.string.dialog_feedback_sure),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							feedback();
						}
					}, null);
			return;
		case R.id.Dialog_BtnDisconnect:
			WifiManager manager1 = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);

			// The listener receives mNetId before it is reset to -1.
			boolean bRet = manager1.disableNetwork(mNetId);
			manager1.disconnect();
			manager1.removeNetwork(mNetId);
			mDialogView.findViewById(R.id.Dialog_LayoutConnect).setVisibility(View.GONE);
			mDialogView.findViewById(R.id.Dialog_LayoutDisconnect).setVisibility(View.VISIBLE);
			mDialogView.findViewById(R.id.Dialog_EditPwd).setVisibility(View.VISIBLE);
			mDialogView.findViewById(R.id.Dialog_BtnClearPassword).setVisibility(View.GONE);
			if (bRet) {
				if (mConnectedListener != null) {
					mConnectedListener.onDisconnectSuccess(mNetId);
				}
			}
			else {
				if (mConnectedListener != null) {
					mConnectedListener.onDiscoonectFailure(mNetId);
				}
			}
			mNetId = -1;			
		
		// Disconnect continues into this case with mNetId already -1, so there it only resets the
		// password views.
		case R.id.Dialog_BtnClearPassword:
			if (mNetId != -1)
			{
				WifiManager manager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
				boolean sResult = manager.removeNetwork(mNetId);
				mDialogView.findViewById(R.id.Dialog_EditPwd).setVisibility(View.VISIBLE);
				mDialogView.findViewById(R.id.Dialog_BtnClearPassword).setVisibility(View.GONE);
				if (sResult) {
					if (mConnectedListener != null) {
						mConnectedListener.onClearPassWordSuccess(mNetId);
					}
				}
				else {
					if (mConnectedListener != null) {
						mConnectedListener.onClearPassWordFailure(mNetId);
					}
				}
				mNetId = -1;
			}
			else
			{
				mDialogView.findViewById(R.id.Dialog_EditPwd).setVisibility(View.VISIBLE);
				mDialogView.findViewById(R.id.Dialog_BtnClearPassword).setVisibility(View.GONE);
			}
			break;
			
		case R.id.Dialog_BtnConnect:
			WifiManager manager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);

			boolean bResult = false;

			// A saved network is enabled as it is. Otherwise a configuration is first built from
			// the scan result and password, then added. The second argument true disables the
			// other networks.
			if (mNetId != -1) {				
				bResult = manager.enableNetwork(mNetId, true);
			}
			else {
				mNetId = manager.addNetwork(getConfig());
				bResult = manager.enableNetwork(mNetId, true);
			}

			if (bResult) {
				if (mConnectedListener != null) {
					mConnectedListener.onConnectedSuccess(mNetId);
				}
			}
			else {
				if (mConnectedListener != null) {
					mConnectedListener.onConnectedFailure(mNetId);
				}
			}
		// Connect continues here and then reaches the dismiss below.
		default:
			break;
		}
		mDialog.dismiss();
	}
	
	/**
	 * The request runs on a new thread, so its listener posts UI work back through mHandler. It
	 * relies on setDistance having stored both locations, which happens only when the feedback
	 * section was shown.
	 */
	private void feedback() {

		mProgressDialog = ProgressDialog.show(mContext, mContext.getString(R.string.finding_wifi),
				mContext.getString(R.string.wait));

		PoiBadFeedbackRequest r = new PoiBadFeedbackRequest(Signup.getPid(mContext), mMac, String.valueOf(mCurrLoc.getLatitude()),
				String.valueOf(mCurrLoc.getLongitude()), String.valueOf(mDbLoc.getLatitude()),
				String.valueOf(mDbLoc.getLongitude()), String.valueOf(mDistance));
		r.setListener(new PoiBadFeedbackRequest.PoiBadFeedbackRequestListener() {
			@Override
			public void onSucceed() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mProgressDialog.dismiss();
						Toast.makeText(mContext, mContext.getString(R.string.dialog_feedback_success), Toast.LENGTH_LONG).show();
						mDialog.dismiss();
						if (mFeedbackListener != null) {
							mFeedbackListener.onFeedbackSuccess();
						}
					}
				});
			}
			@Override
			public void onError(int errcode) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mProgressDialog.dismiss();
						Toast.makeText(mContext, mContext.getString(R.string.dialog_feedback_fail), Toast.LENGTH_LONG).show();
					}
				});
			}
		});

		new Thread(r).start();
	
		
	}
	
	WifiConfiguration getConfig() {
	
		EditText mPassword = (EditText)mDialogView.findViewById(R.id.Dialog_EditPwd);
		
		WifiConfiguration config = new WifiConfiguration();

		config.BSSID = mScanResult.BSSID;
		// WifiConfiguration expects a named SSID inside double quotes.
		config.SSID = "\"" + mScanResult.SSID + "\"";
		config.priority = 1;
		config.hiddenSSID = true;
		int security = getSecurity(mScanResult);
		switch (security) {
		case SECURITY_NONE:
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			break;
		case SECURITY_WEP:
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
			// An empty password leaves the WEP key unset.
			if (mPassword.length() != 0) {
				int length = mPassword.length();
				String password = mPassword.getText().toString();
				// hex keys of WEP-40, WEP-104 and 256-bit WEP are used as is, anything else is quoted
				if ((length == 10 || length == 26 || length == 58) &&
						password.matches("[0-9A-Fa-f]*")) {
					config.wepKeys[0] = password;
				} else {
					config.wepKeys[0] = '"' + password + '"';
				}
			}
			break;
		case SECURITY_PSK:
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			if (mPassword.length() != 0) {
				String password = mPassword.getText().toString();
				// Exactly 64 hex digits is a raw key and stays unquoted. Any other text is a
				// passphrase and must be quoted.
				if (password.matches("[0-9A-Fa-f]{64}")) {
					config.preSharedKey = password;
				} else {
					config.preSharedKey = '"' + password + '"';
				}
			}
			break;
		// EAP networks get no configuration, so null is returned.
		default:
			config = null;
			break;
		}
		
		return config;

	}
	
	/**
	 * WEP is checked before PSK and EAP, so a string naming several takes the first match in that
	 * order. No match means an open network.
	 */
	private static int getSecurity(ScanResult result) {
		if (result.capabilities.contains("WEP")) {
			return SECURITY_WEP;
		} else if (result.capabilities.contains("PSK")) {
			return SECURITY_PSK;
		} else if (result.capabilities.contains("EAP")) {
			return SECURITY_EAP;
		}
		return SECURITY_NONE;
	}
	
}
