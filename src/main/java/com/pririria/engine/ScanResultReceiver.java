package com.pririria.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;

class ScanResultReceiver extends BroadcastReceiver {
    
    final HxWifiEngine engine;

    ScanResultReceiver(HxWifiEngine engine) {
        this.engine = engine;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Collects the WiFi information when android.net.wifi.SCAN_RESULTS arrives
        // and passes it on to the listeners.
        if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
            
            // post delayed runnable scanTask
            if (engine.scanning && engine.wifiChangePermitted && engine.scheduled) {
                // Restarting the timer on each result measures the interval from the latest result
                // and keeps one pending scanTask.
                engine.handler.removeCallbacks(engine.scanTask);
                engine.handler.postDelayed(engine.scanTask, engine.scanIntervalMs);
            }

            // The cache is filled before the listeners run, so every listener and resultTask see
            // the same array.
            engine.cachedResults = engine.scanAndCollect();
            engine.lastScanTime = System.currentTimeMillis();

            // called on callbacks to OnWifiChangeListener
            Set<OnWifiChangeListener> s = engine.listenerIntervals.keySet();
            Iterator<OnWifiChangeListener> it = s.iterator();
            // Every registered listener is called, whatever interval it was registered with.
            while (it.hasNext()) {
                it.next().onWifiInfoChange(engine.cachedResults);
            }

            // resolve the LAC for the LAC listeners on the scheduler
            if (engine.lacListeners.size() != 0) {
                // A zero delay hands LAC resolution to the scheduler instead of running it inside
                // onReceive.
                engine.scheduler.schedule(engine.resultTask, 0, TimeUnit.SECONDS);
            }
        }
    }
}
