/*
 * Runs Wi-Fi scans for registered listeners and turns scan results into Wifiinfo arrays. One
 * engine is kept in a static field and holds the application context weakly. Registering any
 * listener recomputes the scan interval and starts scanning. Scanning registers a broadcast
 * receiver for scan results and, when periodic scans are wanted, posts the scan task on the main
 * looper. Removing the last listener of both kinds stops scanning and unregisters the receiver.
 */
package com.pririria.engine;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public final class HxWifiEngine {
    /**
     * Returned by getResult until lastScanTime is more than 15000 ms old.
     */
    Wifiinfo[] cachedResults;

    private static HxWifiEngine instance = null;

    /**
     * Taken from the first scan result as reported, without the lowercasing applied to Wifiinfo
     * MACs.
     */
    private String firstBssid;

    private Wifiinfo firstWifiinfo;

    private LocationEstimate lastLacInfo;

    // wifi manager for scan wifi status.
    private WifiManager wifiManager = null;

    /**
     * Maps each change listener to its requested scan interval in ms. A value of -1 means that
     * listener wants no periodic scans.
     */
    HashMap<OnWifiChangeListener, Integer> listenerIntervals = new HashMap<OnWifiChangeListener, Integer>();

    HashSet<WifiLacListener> lacListeners = new HashSet<WifiLacListener>();

    /**
     * Declared volatile because getAMac and getAWifiinfo read it without holding the lock.
     */
    volatile boolean scanning = false;

    long lastScanTime = 0;

    int scanIntervalMs = 120000;

    /**
     * Bound to the main looper, so the scan task runs on the main thread whichever thread
     * registered the listener.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Checked once, at construction. Without the permission, scan() never starts a scan and only
     * results the system already holds are read.
     */
    boolean wifiChangePermitted = false;

    boolean scheduled = false;

    HashMap<String, LocationEstimate> listenerCache = new HashMap<String, LocationEstimate>();
    ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    Runnable scanTask = new ScanLoop(this);

    private BroadcastReceiver scanReceiver = new ScanResultReceiver(this);

    final Runnable resultTask = new LocationResolver(this);

    WeakReference<Context> contextRef;

    private HxWifiEngine(Context context) {
        this.contextRef = new WeakReference<Context>(context.getApplicationContext());
        this.wifiChangePermitted = hasPermission(context, Manifest.permission.CHANGE_WIFI_STATE);
        this.wifiManager = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE));
    }

    final synchronized void updateLac(LocationEstimate lacInfo) {
        // Changes are detected by hashCode alone, so two different estimates with equal hash codes
        // produce no notification. The first estimate always notifies.
        if ((this.lastLacInfo == null) || (this.lastLacInfo.hashCode() != lacInfo.hashCode())) {
            this.lastLacInfo = lacInfo;
            Iterator<WifiLacListener> iter = this.lacListeners.iterator();
            while (iter.hasNext()) {
                WifiLacListener listener = iter.next();
                listener.onWifiLacChanged(lacInfo.groupM, lacInfo.groupN, lacInfo.groupL);
            }
        }
    }

    private static boolean hasPermission(Context context, String perm) {
        int res = context.checkCallingOrSelfPermission(perm);
        return res == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Reads the results the system already holds and starts no scan. Each MAC is lowercased, and
     * serv is 1 when the MAC equals the connected BSSID, otherwise 0. Returns null when there is
     * no result list and an empty array for an empty one.
     */
    final Wifiinfo[] scanAndCollect() {
        WifiInfo info = this.wifiManager.getConnectionInfo();
        List<ScanResult> sr = this.wifiManager.getScanResults();
        if (sr != null) {
            ListIterator<ScanResult> iterator = sr.listIterator();
            Wifiinfo[] array = new Wifiinfo[sr.size()];
            int idx = 0;
            boolean firsted = false;
            while (iterator.hasNext()) {
                ScanResult sc = iterator.next();
                Wifiinfo wifiinfo = new Wifiinfo();
                wifiinfo.setName(sc.SSID);
                wifiinfo.setMac(sc.BSSID.toLowerCase());
                wifiinfo.setRssi(sc.level);
                if (wifiinfo.getMac().equals(info.getBSSID()))
                    wifiinfo.setServ(1);
                else {
                    wifiinfo.setServ(0);
                }
                array[idx++] = wifiinfo;
                if (!firsted) {
                    firsted = true;
                    this.firstBssid = sc.BSSID;
                    this.firstWifiinfo = wifiinfo;
                }
            }
            return array;
        }
        return null;
    }

    private void updateScanInterval() {
        // The smallest interval among periodic listeners wins, raised to at least 8000 ms;
        // intervals 5000, 30000 and -1 give 8000 with scheduling on. With only -1 intervals plus a
        // location-area listener, 120000 is used. With neither, scheduling is off and the interval
        // becomes Integer.MAX_VALUE.
        int min = Integer.MAX_VALUE;
        boolean disableScan = true;
        Collection<Integer> c = this.listenerIntervals.values();
        for (Iterator<Integer> it = c.iterator(); it.hasNext(); ) {
            int interval = it.next();
            if (interval != -1) {
                min = Math.min(min, interval);
                disableScan = false;
            }
        }
        if ((disableScan) && (this.lacListeners.size() != 0)) {
            min = 120000;
            disableScan = false;
        }
        if (!disableScan)
            this.scheduled = true;
        else {
            this.scheduled = false;
        }
        if (min < 8000) {
            min = 8000;
        }
        this.scanIntervalMs = min;
    }

    /**
     * Does nothing if the context has been collected. If already scanning, it only arms the timed
     * scan, which a listener asking for an interval may just have turned on. The receiver is
     * registered before scan() so the first SCAN_RESULTS broadcast is caught.
     */
    private synchronized void startScanning() {
        if (!this.scanning) {
            Context context = contextRef.get();
            if (context != null) {
                this.scanning = true;
                IntentFilter filter = new IntentFilter();
                filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
                context.registerReceiver(this.scanReceiver, filter);
                scan();
                if (this.scheduled)
                    this.handler.postDelayed(this.scanTask, this.scanIntervalMs);
            }
        } else if (this.scheduled) {
            this.handler.removeCallbacks(this.scanTask);
            this.handler.postDelayed(this.scanTask, this.scanIntervalMs);
        }
    }

    private synchronized void stopScanning() {
        // The timer is cancelled first. If the context was collected, the receiver cannot be
        // unregistered, so the static instance is cleared and getInstance builds a new engine.
        if (this.scanning) {
            this.scanning = false;

            this.handler.removeCallbacks(this.scanTask);

            Context context = contextRef.get();
            if (context == null) {
                instance = null;
            } else {
                context.unregisterReceiver(this.scanReceiver);
            }
        }
    }

    public static HxWifiEngine getInstance(Context context) {
        // A new engine is also built when the held context has been collected, and it replaces the
        // old one.
        if ((instance == null) || (instance.contextRef.get() == null)) {
            instance = new HxWifiEngine(context.getApplicationContext());
        }
        return instance;
    }

    public String getAMac() {
        if (scanning) {
            return firstBssid;
        }
        // A scan is only requested here, and results arrive later, so the read below returns the
        // first entry of results held before this scan.
        scan();

        scanAndCollect();
        return this.firstBssid;
    }

    public Wifiinfo getAWifiinfo() {
        if (scanning) {
            return firstWifiinfo;
        }
        scan();

        scanAndCollect();
        return this.firstWifiinfo;
    }

    public Wifiinfo[] getResult() {
        // Expired results are dropped, so callers get null instead of results more than 15000 ms
        // old.
        if ((this.cachedResults != null) && (System.currentTimeMillis() - this.lastScanTime > 15000L)) {
            this.cachedResults = null;
        }
        return this.cachedResults;
    }

    public boolean getWifiEnable() {
        return this.wifiManager.isWifiEnabled();
    }

    public synchronized void registerLacListener(WifiLacListener listener) {
        this.lacListeners.add(listener);
        // The interval is recomputed before startScanning, so the scan task is posted with the new
        // schedule.
        updateScanInterval();
        startScanning();
    }

    public synchronized void registerListener(OnWifiChangeListener listener, int interval) {
        // Registering the same listener again replaces its interval.
        this.listenerIntervals.put(listener, Integer.valueOf(interval));
        updateScanInterval();
        startScanning();
    }

    public synchronized void removeLacListener(WifiLacListener listener) {
        this.lacListeners.remove(listener);
        updateScanInterval();
        // Scanning stops only when both listener collections are empty.
        if ((this.lacListeners.size() == 0) && (this.listenerIntervals.size() == 0))
            stopScanning();
    }

    public synchronized void removeListener(OnWifiChangeListener listener) {
        this.listenerIntervals.remove(listener);
        updateScanInterval();
        if ((this.listenerIntervals.size() == 0) && (this.lacListeners.size() == 0))
            stopScanning();
    }

    public void scan() {
        if (this.wifiChangePermitted)
            this.wifiManager.startScan();
    }
}
