/*
 * Obtains the cell and Wi-Fi engine instances for the given context, then hands a LogUploader,
 * which keeps a back-reference to this starter, to the logger's scheduler to run at once.
 */
package com.pririria.log;

import android.content.Context;

import com.pririria.engine.HxCellEngine;
import com.pririria.engine.HxWifiEngine;

import java.util.concurrent.TimeUnit;

class LogStarter implements Runnable {

	final HxRemoteLogger logger;
	private final Context context;
	private final String apiKey;

	LogStarter(HxRemoteLogger logger, Context context, String apiKey) {
		this.logger = logger;
		this.context = context;
		this.apiKey = apiKey;
	}

	@Override
	public void run() {
		HxCellEngine.getInstance(context);
		HxWifiEngine.getInstance(context);
		LogUploader task = new LogUploader(this, context, apiKey);
		logger.scheduler.schedule(task, 0, TimeUnit.SECONDS);
	}
}
