package com.pririria.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drains the event store in batches of up to 50 and schedules one report upload per batch.
 */
class UploadRunnable implements Runnable {

	private final Context context;
	private final String url;
	final AnalyticsTracker tracker;
	
	UploadRunnable(AnalyticsTracker tracker, final Context context, final String url) {
		this.tracker = tracker;
		this.context = context;
		this.url = url;
	}
	
	@Override
	public void run() {
		ArrayList<EventRecord> events;
		long now;
		int limit=50;
		for (;;) {
			// Reading and marking share one block under tracker.lock. The loop ends only when
			// getEvents returns nothing, so the marking is what moves each pass on to later
			// events.
			synchronized (tracker.lock) {
                now = System.currentTimeMillis();
                EventStore store = new EventStore(context);
                store.open();
                events = store.getEvents(limit);
                int count = events.size();
                if (count > 0) {
                    EventRecord last = events.get(count - 1);
                    store.markUploaded(last.id, now);
                }
                store.close();
            }
			
            int size = events.size();
            if (size == 0)
                break;
            
            JSONArray array = new JSONArray();
            Iterator<EventRecord> iterator = events.iterator();
            for (;;) {
                if (!iterator.hasNext())
            		break;
		        EventRecord er = iterator.next();
		        // A null url selects the default JSON form. uploadICare always passes a url and
		        // gets the iCare form.
		        if (url == null) {
		        	array.put(er.toJson());
		        }
		        else
		        	array.put(er.toICareJson());
            }
        
            JSONArray reports = new JSONArray();
		    reports.put(array);
		    JSONObject report = new JSONObject();
		    try {
		      report.put("report", reports);
		    }
		    catch (JSONException e) {
		    }
		    tracker.scheduler.schedule(new ReportUploadTask(tracker,  context, report.toString(), now, url), 0, TimeUnit.SECONDS);
        }
		
		// Cleared only once the store is empty, so upload calls made meanwhile were dropped.
		synchronized (tracker.uploading) {
			tracker.uploading.set(false);
		}
	}

}
