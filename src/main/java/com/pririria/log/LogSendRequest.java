package com.pririria.log;

import android.content.Context;

import com.pririria.net.HxRequest;

import java.net.HttpURLConnection;

/**
 * Posts one batch (form fields apikey and data) to the log server. When the post fails, the
 * batch marked at now is made unsent again for the next upload.
 */
class LogSendRequest implements Runnable {

	static final String URL = "http://log.example/log/report";

	final HxRemoteLogger logger;
	private final Context context;
	private final String apiKey;
	private final String reportJson;
	private final long now;

	LogSendRequest(HxRemoteLogger logger, Context context, String apiKey, String reportJson, long now) {
		this.logger = logger;
		this.context = context;
		this.apiKey = apiKey;
		this.reportJson = reportJson;
		this.now = now;
	}

	@Override
	public void run() {
		HxRequest req = new HxRequest(URL);
		req.setPostParameter("apikey", apiKey);
		req.setPostParameter("data", reportJson);
		req.run();
		if (req.getErrorCode() != HttpURLConnection.HTTP_OK) {
			synchronized (LogStore.lock) {
				LogStore store = new LogStore(context);
				store.open();
				store.unmarkSent(now);
				store.close();
			}
		}
	}
}
