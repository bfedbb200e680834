/*
 * Turns cell info from HxCellEngine into location fixes for registered listeners. onCellinfoChange
 * and startListening feed handleCellinfo, which decides whether a query is due and, if so, stores
 * the cell info and runs this object on a one-thread scheduler. run takes a fresh matching cached
 * result or queries with CellQueryRequest, maps it to a LocationFix and delivers it through
 * updateLocation, either directly or via the main-thread handler and LocationPublishTask. Engine
 * listening starts with the first listener and stops when the last one is removed.
 */
package com.pririria.mobilelocus;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.pririria.engine.Cellinfo;
import com.pririria.engine.HxCellEngine;
import com.pririria.engine.OnCellinfoChangeListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

class CellLocationManager implements OnCellinfoChangeListener, Runnable {

    private static CellLocationManager instance;
    private Cellinfo lastCellinfo = null;
    /**
     * Zero until the first query, so the first valid cell info passes the elapsed-time test in
     * handleCellinfo.
     */
    private long lastQueryTime = 0;
    private LocationFix currentLocation = null;
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    private boolean slowMode = false;
    private boolean registered = false;
    private ArrayList<HxLocationListener> listeners = new ArrayList<HxLocationListener>();
    private Context context;
    private Handler handler = new Handler(Looper.getMainLooper());
    private SignalFilter signalFilter;
    /**
     * Written by schedulePublish and read by LocationPublishTask, both while holding this object's
     * monitor.
     */
    LocationFix pendingLocation = null;
    private HashMap<Long, HashSet<CacheEntry>> cache = new HashMap<Long, HashSet<CacheEntry>>();
    private Runnable publishTask;
    private HxCellEngine cellEngine;

    private CellLocationManager(Context context) {
        publishTask = new LocationPublishTask(this);
        this.context = context;
        cellEngine = HxCellEngine.getInstance(context);
    }

    public static CellLocationManager getInstance(Context context) {
        if (instance == null) {
            instance = new CellLocationManager(context);
        }
        return instance;
    }

    /**
     * Returns the first fresh entry under the key whose result is invalid or whose filter accepts
     * rssi, skipping stale ones. If no entry under the key is fresh, the key is dropped. Example:
     * a lone entry two hours old gives null and removes the key, while a lone fresh valid entry
     * whose filter rejects rssi gives null but keeps the key.
     */
    private CacheEntry findCachedEntry(long iv, int rssi) {
        CacheEntry entry = null;
        HashSet<CacheEntry> cacheSet = cache.get(iv);
        if (cacheSet != null) {
            boolean freshFound = false;
            Iterator<CacheEntry> it = cacheSet.iterator();
            while (it.hasNext()) {
                CacheEntry candidate = it.next();
                if (!candidate.isFresh()) {
                    continue;
                }
                freshFound = true;
                if (!(candidate.result.isValid()) || candidate.result.filter.accept(rssi)) {
                    entry = candidate;
                    break;
                }
            }
            if (!freshFound) {
                cache.remove(iv);
            }
        }
        return entry;
    }

    private void cacheResult(long iv, CellResult result) {
        HashSet<CacheEntry> cacheSet = cache.get(iv);
        if (cacheSet == null) {
            cacheSet = new HashSet<CacheEntry>();
        }
        cacheSet.add(new CacheEntry(this, result));
        this.cache.put(iv, cacheSet);
    }

    /**
     * Replaces any pending publish with this location, so only the newest pending fix is delivered
     * when the main thread runs publishTask.
     */
    private synchronized void schedulePublish(LocationFix location) {
        handler.removeCallbacks(publishTask);
        pendingLocation = location;
        handler.postDelayed(publishTask, 0);
    }

    /**
     * Registers only once, and at once feeds the engine's current cell info through
     * handleCellinfo, so a query can start without waiting for a change.
     */
    private synchronized void startListening() {
        if (!registered) {
            registered = true;
            cellEngine.registerRssiListener(this);
            handleCellinfo(cellEngine.getVaildCellifo());
        }
    }

    private void scheduleQuery(Cellinfo ci) {
        this.lastCellinfo = ci;
        scheduler.schedule(this, 0, TimeUnit.SECONDS);
    }

    /**
     * Notifies only on a real change: a non-null fix different from the current one, or null
     * replacing a non-null fix. Null after null is ignored. A direct update also cancels a pending
     * publish so that older queued fix is not delivered after this one.
     */
    synchronized void updateLocation(LocationFix location) {
        if ((location != null && !location.equals(currentLocation)) || (currentLocation != null && !currentLocation.equals(location))) {
            handler.removeCallbacks(publishTask);
            currentLocation = location;
            for (HxLocationListener listener : listeners) {
                listener.onLocationChanged(location);
            }
        }
    }

    private synchronized void stopListening() {
        if (registered) {
            registered = false;
            cellEngine.removeListener(this);
        }
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return (info != null && info.isAvailable() && info.isConnected());
    }

    public HxCellEngine getCellEngine() {
        return cellEngine;
    }

    /**
     * For valid-RSSI input, a query is scheduled when more than 7500 ms have passed since the last
     * one (30000 ms in slow mode), when in slow mode the signal filter rejects the RSSI, or when
     * the previous cell info is valid and differs. Example: same cell, normal mode, last query
     * 5000 ms ago does nothing, and 8000 ms ago schedules one. An elapsed time of 0 or less blocks
     * the call entirely.
     */
    public synchronized void handleCellinfo(Cellinfo ci) {
        long elapsedTime = System.currentTimeMillis() - lastQueryTime;
        if (ci != null && ci.isValidRssi()) {
            boolean queryFlag = false;
            if (slowMode) {
                queryFlag = !signalFilter.accept(ci.getRssi());
            }
            if (elapsedTime > 0
                    && (elapsedTime > (slowMode ? 30000 : 7500)
                            || queryFlag || (lastCellinfo != null && lastCellinfo.isValid() && !lastCellinfo.equals(ci)))) {
                scheduleQuery(ci);
            }
        }
    }

    public synchronized void addListener(HxLocationListener listener) {
        listeners.add(listener);
        startListening();
    }

    public synchronized void removeListener(HxLocationListener listener) {
        listeners.remove(listener);
        if (listeners.size() == 0) {
            stopListening();
        }
    }

    @Override
    public void onCellinfoChange(Cellinfo ci) {
        if (ci.isValidRssi()) {
            handleCellinfo(ci);
        }
    }

    @Override
    public void run() {
        // Without a connected network nothing happens and lastQueryTime stays unchanged, so the
        // next cell info may trigger another attempt.
        if (isNetworkAvailable()) {
            lastQueryTime = System.currentTimeMillis();

            Cellinfo thisCellinfo = lastCellinfo.clone();

            CellResult result = null;
            {
                CacheEntry entry = findCachedEntry(thisCellinfo.getIV(), thisCellinfo.getRssi());
                if (entry == null) {
                    // On a cache miss, the query runs synchronously on the scheduler thread. A
                    // null result is not cached, so the next run queries again.
                    CellQueryRequest request = new CellQueryRequest(context, thisCellinfo.getHexString(),
                            thisCellinfo.getCellID());
                    request.run();
                    result = request.getCellResult();
                    if (result != null)
                        cacheResult(thisCellinfo.getIV(), result);
                } else {
                    result = entry.result;
                }
            }
            if (result != null) {
                // Maps the result type to the fix type: 3 gives 16, 2 gives 32, and anything else
                // gives 128.
                int type = 0;
                switch (result.type) {
                    case 3:
                        type = 16;
                        break;
                    case 2:
                        type = 32;
                        break;
                    default:
                        type = 128;
                        break;
                }
                LocationFix location = new LocationFix(result.latitude, result.longitude, result.accuracy, 0, type);

                {
                    // This filter is what handleCellinfo tests the RSSI against in slow mode. When
                    // the current fix has type 16, the new fix is posted to the main thread;
                    // otherwise listeners are notified here on the scheduler thread.
                    signalFilter = result.filter;
                    if (currentLocation != null && currentLocation.getType() == 16) {
                        schedulePublish(location);
                    } else {
                        updateLocation(location);
                    }
                }
            }
        }
    }
}
