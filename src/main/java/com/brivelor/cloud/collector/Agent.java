package com.brivelor.cloud.collector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.brivelor.cloud.collector.event.Collector;
import com.brivelor.cloud.collector.event.Event;
import com.brivelor.cloud.util.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

/**
 * Runs the collectors: forwards the screen broadcasts to them and sends each one when its send time
 * comes, on one worker thread, so collectors never run at the same time.
 */
public class Agent {

    /**
     * Upload settings per key ("device_info", "location_info", "usage_info"). An interval is in
     * milliseconds; below 0 means no upload.
     */
    public static class Setting {
        private final Map<String, Long> intervals = new HashMap<>();

        /**
         * Enables the key with its upload interval.
         */
        public Setting put(String key, long uploadInterval) {
            intervals.put(key, uploadInterval);
            return this;
        }

        public boolean isEnabled(String key) {
            return intervals.containsKey(key);
        }

        public long getUploadInterval(String key) {
            Long interval = intervals.get(key);
            return interval != null ? interval : -1;
        }
    }

    /**
     * How often the collectors' send times are checked.
     */
    private static final long CHECK_INTERVAL = 60 * 1000;

    private static final Agent INSTANCE = new Agent();

    private Context context;
    private Setting setting;
    private Cloud cloud;
    private Collector[] collectors;
    private ScheduledExecutorService scheduler;

    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            final String action = intent.getAction();
            scheduler.execute(new Runnable() {
                @Override
                public void run() {
                    for (Collector collector : collectors) {
                        collector.onExecuteMessage(action);
                    }
                    check();
                }
            });
        }
    };

    public static Agent getInstance() {
        return INSTANCE;
    }

    /**
     * Starts the agent once per application: later calls with the same application context do
     * nothing. A new application first stops the previous one's worker, since the collectors
     * reach the context through getContext.
     */
    public synchronized void start(Context context, Setting setting, String appID, String appKey,
            String serverURL, Collector... collectors) {
        Context appContext = context.getApplicationContext();
        if (appContext == this.context) {
            return;
        }
        if (scheduler != null) {
            scheduler.shutdownNow();
            try {
                scheduler.awaitTermination(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        this.context = appContext;
        this.setting = setting;
        this.cloud = new Cloud(appID, appKey, serverURL, true);
        this.collectors = collectors;
        scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.execute(new Runnable() {
            @Override
            public void run() {
                for (Collector collector : Agent.this.collectors) {
                    collector.initialize();
                }
            }
        });
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        appContext.registerReceiver(screenReceiver, filter);
        scheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                check();
            }
        }, 0, CHECK_INTERVAL, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs on the worker thread. An error is logged so the periodic check goes on.
     */
    private void check() {
        for (Collector collector : collectors) {
            try {
                collector.execute(System.currentTimeMillis());
            } catch (RuntimeException e) {
                Utils.logError("collector " + collector.getClass().getSimpleName(), e);
            }
        }
    }

    public Context getContext() {
        return context;
    }

    public Setting getSetting() {
        return setting;
    }

    /**
     * A new event with the device fields every event carries.
     */
    public Event getDeviceEvent() {
        Event event = new Event();
        event.put("device_id", Utils.getEncodedDeviceId(context));
        event.put("os_version", Build.VERSION.RELEASE);
        event.put("model", Build.MODEL);
        return event;
    }

    /**
     * @return the number of events the server accepted
     */
    public int sendEvents(JSONArray events) {
        return cloud.sendEvents(events);
    }
}
