package com.pririria.analytics;

import android.content.Context;

import com.pririria.engine.HxCellEngine;
import com.pririria.engine.HxWifiEngine;
import com.pririria.util.PriririaUtil;

import java.util.concurrent.TimeUnit;

/**
 * Runs on the main thread. It fills appKey and deviceId only while they are null, from manifest
 * meta-data and the device, then schedules the upload task.
 */
class InitTask implements Runnable {

	private final Context context;
	private final Runnable task;
	final AnalyticsTracker tracker;

	InitTask(AnalyticsTracker tracker, final Context c, final Runnable task) {
			this.tracker = tracker;
			context = c;
			this.task = task;
	}
		
	@Override
	public void run() {
		HxCellEngine.getInstance(context);
		HxWifiEngine.getInstance(context);
		if (AnalyticsTracker.appKey == null)
			AnalyticsTracker.appKey = PriririaUtil.getMetaData(context, "ANA_APPKEY");
		if (AnalyticsTracker.deviceId == null)
			AnalyticsTracker.deviceId = PriririaUtil.getDeviceId(context);
		tracker.scheduler.schedule(task, 0, TimeUnit.SECONDS);
	}
}
