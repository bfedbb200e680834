package com.pririria.analytics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One "page" or "click" event. Times are in seconds; a click starts and ends when it is made.
 * id is the row id once read back from the EventStore.
 */
class EventRecord {

	long id;
	final String name;
	final String type;
	final String page;
	final String label;
	final long start;
	final long end;

	EventRecord(String name, String type, String page, String label, long start, long end) {
		this.name = name;
		this.type = type;
		this.page = page;
		this.label = label;
		this.start = start;
		this.end = end;
	}

	EventRecord(String name, String type, String page) {
		this(name, type, page, null);
	}

	EventRecord(String name, String type, String page, String label) {
		this(name, type, page, label, System.currentTimeMillis() / 1000, System.currentTimeMillis() / 1000);
	}

	JSONObject toJson() {
		JSONObject o = new JSONObject();
		try {
			o.put("name", name);
			o.put("type", type);
			o.put("page", page);
			o.put("label", label);
			o.put("start", start);
			o.put("end", end);
		} catch (JSONException e) {
		}
		return o;
	}

	/**
	 * The iCare form names each field in full and carries the app key and device id in every event.
	 */
	JSONObject toICareJson() {
		JSONObject o = new JSONObject();
		try {
			o.put("app_key", AnalyticsTracker.appKey);
			o.put("device_id", AnalyticsTracker.deviceId);
			o.put("event_name", name);
			o.put("event_type", type);
			o.put("page_name", page);
			o.put("label", label);
			o.put("start_time", start);
			o.put("end_time", end);
		} catch (JSONException e) {
		}
		return o;
	}
}
