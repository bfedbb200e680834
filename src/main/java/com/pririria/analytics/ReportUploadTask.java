package com.pririria.analytics;

import android.content.Context;

import com.pririria.net.HxRequest;

import java.net.HttpURLConnection;

/**
 * Posts one report (form fields appkey, deviceid and data) to the default URL, or to the iCare
 * URL when one is given. When the post fails, the events marked at now are sent again by the
 * next upload.
 */
class ReportUploadTask implements Runnable {

	static final String DEFAULT_URL = "http://analytics.example/report";

	private final Context context;
	private final String report;
	private final long now;
	private final String url;
	final AnalyticsTracker tracker;

	ReportUploadTask(AnalyticsTracker tracker, final Context context, final String report, final long now, final String url) {
		this.tracker = tracker;
		this.context = context;
		this.report = report;
		this.now = now;
		this.url = url;
	}

	@Override
	public void run() {
		HxRequest req = new HxRequest(url != null ? url : DEFAULT_URL);
		req.setPostParameter("appkey", AnalyticsTracker.appKey);
		req.setPostParameter("deviceid", AnalyticsTracker.deviceId);
		req.setPostParameter("data", report);
		req.run();
		if (req.getErrorCode() != HttpURLConnection.HTTP_OK) {
			synchronized (tracker.lock) {
				EventStore store = new EventStore(context);
				store.open();
				store.unmarkUploaded(now);
				store.close();
			}
		}
	}
}
