/*
 * Carries one log line between LogStore rows and upload JSON.
 */
package com.pririria.log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One stored log line; id is its row id.
 */
class LogRecord {

	/**
	 * LogStore sets this after an insert or a read; zero before.
	 */
	long id;
	final long time;
	final String tag;
	final String message;

	LogRecord(long time, String tag, String message) {
		this.time = time;
		this.tag = tag;
		this.message = message;
	}

	/**
	 * A null tag or message leaves that key out.
	 */
	JSONObject toJson() {
		JSONObject o = new JSONObject();
		try {
			o.put("time", time);
			o.put("tag", tag);
			o.put("msg", message);
		} catch (JSONException e) {
		}
		return o;
	}
}
