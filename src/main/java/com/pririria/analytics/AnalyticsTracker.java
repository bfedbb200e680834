package com.pririria.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Process-wide singleton. The page and event methods synchronize on it, and every send and upload
 * runs on the one-thread scheduler, so those tasks never overlap.
 */
public class AnalyticsTracker {

	private static final AnalyticsTracker INSTANCE = new AnalyticsTracker();
	private HashMap<String, PageSession> pageSessions = new HashMap<String, PageSession>();
	private PageSession currentPage;
	static String appKey = null; 
	static String deviceId = null;
	AtomicBoolean uploading = new AtomicBoolean(false);
	Object lock = new Object();
	ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

	synchronized String getCurrentPage() {
		return (currentPage != null) ? currentPage.pageName : "";
	}
	
	public static AnalyticsTracker getInstance() {
		return INSTANCE;
	}
	
	public synchronized void  startTrackPage(final Activity a, String p) {
		AnalyticsAdapter.getAdapter(a).startTrackPage(a, p);
		// getCurrentPage still returns the page being replaced here, so it becomes the new
		// session's previous page. Assigning currentPage first would make a page its own
		// predecessor.
		currentPage = new PageSession(this, p, getCurrentPage());
		pageSessions.put(p, currentPage);
	}
	public synchronized void startTrackPage(final Activity a, String p, String prevPage) {
		AnalyticsAdapter.getAdapter(a).startTrackPage(a, p, prevPage);
		currentPage = new PageSession(this, p, getCurrentPage(), prevPage);
		pageSessions.put(p, currentPage);
	}
	public synchronized void stopTrackPage(final Activity a, String p) {
		AnalyticsAdapter.getAdapter(a).stopTrackPage(a, p);
		// Sessions are keyed by page name. Stopping a page that was never started, or stopping it
		// twice, sends nothing. Starting the same name twice keeps only the later session.
		PageSession session = pageSessions.get(p);
		if  (session != null) {
			// The end time is in whole seconds: 5999 ms becomes 5.
			EventRecord er = new EventRecord(p, "page", session.previousPage, session.label, session.startTime, System.currentTimeMillis()/1000);
			scheduler.schedule(new EventSendTask(this, a, er), 0, TimeUnit.SECONDS);
			pageSessions.remove(p);
		}
	}
	
	public synchronized void trackEvent(final Context c, String p) {
		AnalyticsAdapter.getAdapter(c).trackEvent(c, p);
		EventRecord er = new EventRecord(p, "click", getCurrentPage());
		scheduler.schedule(new EventSendTask(this, c, er), 0, TimeUnit.SECONDS);
	}
	public synchronized void trackEvent(final Context c, String p, String label) {
		AnalyticsAdapter.getAdapter(c).trackEvent(c, p, label);
		EventRecord er = new EventRecord(p, "click", getCurrentPage(), label);
		scheduler.schedule(new EventSendTask(this, c, er), 0, TimeUnit.SECONDS);
		
	}
	public synchronized void upload(final Context c) {
		startUpload(c, null);
	}

	public synchronized void uploadICare(final Context c, String baseurl, String suffix) {
		// Adds a slash only when baseurl lacks one, so "base" or "base/" with "x" both give
		// "base/x".
		String url = baseurl + (baseurl.endsWith("/") ? "" : "/") + suffix;
		startUpload(c, url);
	}

	/**
	 * Only one upload runs at a time. A call made while one is running returns at once and is
	 * dropped, not queued.
	 */
	private synchronized void startUpload(final Context c, final String saURL) {
		synchronized(uploading) {
			if (uploading.get()) {
				return;
			}
			uploading.set(true);
		}
	
		Runnable task = new UploadRunnable(this,  c, saURL);
		// InitTask runs on the main looper and hands the upload to the scheduler only after setup.
		Handler mainHandler = new Handler(c.getMainLooper());
		mainHandler.post(new InitTask(this, c, task));
	}
}
