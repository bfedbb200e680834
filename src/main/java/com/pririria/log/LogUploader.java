/*
 * Drains stored log records in batches. Each pass asks the store for 50 records and marks the last
 * record's id as sent with the pass's timestamp. It wraps the batch as a "report" JSON array and
 * schedules a LogSendRequest carrying that same timestamp on the logger's scheduler.
 */
package com.pririria.log;

import android.content.Context;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class LogUploader implements Runnable {

	final LogStarter starter;
	private final Context context;
	private final String apiKey;

	LogUploader(LogStarter starter, Context context, String apiKey) {
		this.starter = starter;
		this.context = context;
		this.apiKey = apiKey;
	}

	@Override
	public void run() {
		while (true) {
			long now = System.currentTimeMillis();
			ArrayList<LogRecord> list;
			int size;
			// Open, read, mark and close happen under one lock, so no other holder of
			// LogStore.lock can step in between reading a batch and marking it.
			synchronized (LogStore.lock) {
				LogStore store = new LogStore(context);
				store.open();
				list = store.readRecords(50);
				size = list.size();
				if (size > 0) {
					store.markSent(list.get(size - 1).id, now);
				}
				store.close();
			}
			// An empty read is the loop's only exit, and it clears the logger's sending flag under
			// that flag's own monitor first.
			if (size == 0) {
				synchronized (starter.logger.sending) {
					starter.logger.sending.set(false);
				}
				break;
			}
			JSONArray array = new JSONArray();
			for (LogRecord record : list) {
				array.put(record.toJson());
			}
			JSONObject report = new JSONObject();
			try {
				report.put("report", array);
			} catch (JSONException e) {
			}
			Runnable sender = new LogSendRequest(starter.logger, context, apiKey, report.toString(), now);
			starter.logger.scheduler.schedule(sender, 0, TimeUnit.SECONDS);
		}
	}
}
