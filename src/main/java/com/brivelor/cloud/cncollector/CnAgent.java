/*
 * Starts the shared Agent with three upload intervals and two collectors. Agent.start returns at
 * once for an application context it already runs with, so repeated register calls do nothing.
 */
package com.brivelor.cloud.cncollector;

import android.content.Context;

import com.brivelor.cloud.collector.Agent;

/**
 * Starts the agent with the device info and usage collectors.
 */
public class CnAgent {

    private static final String APP_ID = "YOUR_COLLECTOR_APP_ID";
    private static final String APP_KEY = "YOUR_COLLECTOR_APP_KEY";
    private static final String SERVER_URL = "http://collector.example/events";

    public static void register(Context context) {
        // Intervals are in milliseconds: 24 * 3600000 is one day for device and location info, and
        // 3600000 is one hour for usage.
        Agent.Setting setting = new Agent.Setting()
                .put("device_info", 24 * 3600000L)
                .put("location_info", 24 * 3600000L)
                .put("usage_info", 3600000L);
        Agent.getInstance().start(context, setting, APP_ID, APP_KEY, SERVER_URL,
                new CnDeviceInfoCollector(), new CnUserProfileCollector());
    }
}
