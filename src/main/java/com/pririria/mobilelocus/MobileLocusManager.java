/*
 * Public singleton front end of the location library. The constructor checks manifest permissions,
 * the receiver and the PRIRIRIA_KEY meta-data, then keeps only a weak reference to the application
 * context, so several methods clear the singleton when that reference is gone. Registering and
 * removing listeners schedules RegisterTask, UnregisterTask and SingleRequestTask on a one-thread
 * scheduler. Fixes arrive through onLocationChanged and reach a copied listener set via
 * dispatchLocation. verifyAuthorization gates the after-auth work, and startCollect and
 * stopCollect drive a periodic refresh and CloudStore collection.
 */
package com.pririria.mobilelocus;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.pririria.engine.Cellinfo;
import com.pririria.engine.GpsLocationProvider;
import com.pririria.engine.HxLocation;
import com.pririria.engine.PriririaKeys;
import com.pririria.mobilelocus.collect.CloudStore;
import com.pririria.util.PriririaUtil;
import com.pririria.util.ManifestChecker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileLocusManager implements LocationListener {

	private HashSet<HxLocationListener> listeners = new HashSet<HxLocationListener>();
    /**
     * removeLocationListener schedules UnregisterTask only when both this set and listeners are
     * empty.
     */
    HashSet<HxLocationListener> singleListeners = new HashSet<HxLocationListener>();
	HxLocation lastLocation; /* my last location */
    private HashSet<HxLocationListener> transientListeners = new HashSet<HxLocationListener>();

    GpsLocationProvider gpsEngine;

    private LocationFix fallbackLocation;  /* last location reported to onLocationChanged */

    LocationCache cellCache;
    HxLocationListener hxListener = new ManagerLocationListener(this);

    /**
     * Set only by verifyAuthorization on a 0 result; that method also uses it as its lock.
     */
    final AtomicBoolean authorized = new AtomicBoolean(false);

    final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    private ScheduledExecutorService periodicExecutor = null;
    /**
     * The no-argument Handler binds to the looper of the constructing thread, so the first
     * getInstance call must come from a thread with a Looper, and every posted task runs on that
     * thread.
     */
    private Handler handler = new Handler();
    private final AtomicBoolean collecting = new AtomicBoolean(false);
    private Runnable locationNotifier = new LocationNotifier(this);
    private Runnable afterAuthTask;
    private Runnable refreshTask;

    private CloudStore cloudStore;
    final WeakReference<Context> contextRef;
    
    MobileLocusManager(Context context) {
    	checkManifest(context);
    	// Only the application context is kept, weakly; the permission check and LocationCache
    	// still receive the passed context directly.
    	contextRef = new WeakReference<Context>(context.getApplicationContext());
        afterAuthTask = new AfterAuthTask(this);
        refreshTask = new RefreshTask(this);
        PriririaKeys.enabled = PriririaUtil.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        cloudStore = new CloudStore(contextRef);
        cellCache = new LocationCache(context);
        gpsEngine = new GpsLocationProvider(contextRef.get());
    }


    /**
     * The first run is immediate; a second call while the executor exists does nothing.
     */
    private void startPeriodicRefresh() {
		if (periodicExecutor != null) {
			return;
		}
		periodicExecutor = Executors.newScheduledThreadPool(1);
		periodicExecutor.scheduleAtFixedRate(new PeriodicRefreshTask(this), 0, 300, TimeUnit.SECONDS);
	}

    /**
     * A change is a differing non-null location or null replacing a non-null one. After notifying,
     * the one-second locationNotifier post is pushed back, so a burst of changes leaves one
     * notifier run a second after the last change.
     */
    final void dispatchLocation(HxLocation location) {
        if ((location != null && !location.equals(lastLocation)) || (lastLocation != null && !lastLocation.equals(location))) {
            lastLocation = location;
            // A copy, so a listener may register or remove listeners, itself included, from its
            // callback, and other threads may meanwhile.
            HashSet<HxLocationListener> current;
            synchronized (this) {
                current = new HashSet<HxLocationListener>(listeners);
            }
            for (HxLocationListener l : current) {
                l.onLocationChanged(location);
            }
            handler.removeCallbacks(locationNotifier);
            handler.postDelayed(locationNotifier, 1000);
        }
    }

    /**
     * Prefers the cell cache's latest location and falls back to the last fix from
     * onLocationChanged, which may still be null.
     */
    final HxLocation resolveLocation() {
        HxLocation location = cellCache.latest();
        if (location == null) {
            location = fallbackLocation;
        }
        return location;
    }

    /**
     * On -105 it logs the failure and schedules nothing more. On 0 it marks the manager authorized
     * and posts afterAuthTask to the handler. Any other code schedules AuthRetryTask 5 s later.
     * Once authorized, later calls do nothing, and a vanished context clears the singleton
     * instead.
     */
    final void verifyAuthorization() {
        synchronized (authorized) {
            if (!authorized.get()) {
                Context context = contextRef.get();
                if (context == null) {
                    instance = null;
                } else {
                    switch (PriririaKeys.lookupInt(context, "l.service.example")) {
                        case -105:
                            Log.e("MoblieLocus", "驗證失敗");
                            break;
                        case 0:
                            authorized.set(true);
                            handler.post(afterAuthTask);
                            break;
                        default:
                            scheduler.schedule(new AuthRetryTask(this), 5, TimeUnit.SECONDS);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Throws IllegalStateException when the PRIRIRIA_KEY meta-data is missing; the permission and
     * receiver checks are done by ManifestChecker.
     */
    public static void checkManifest(Context context)
    {
        PackageManager pm = context.getPackageManager();
        String pkgName = context.getPackageName();

        ManifestChecker.checkPermission(pm, pkgName, Manifest.permission.INTERNET);
        ManifestChecker.checkPermission(pm, pkgName, Manifest.permission.ACCESS_COARSE_LOCATION);
        ManifestChecker.checkPermission(pm, pkgName, Manifest.permission.ACCESS_NETWORK_STATE);
        ManifestChecker.checkPermission(pm, pkgName, Manifest.permission.ACCESS_WIFI_STATE);
        ManifestChecker.checkPermission(pm, pkgName, Manifest.permission.CHANGE_WIFI_STATE);
        ManifestChecker.checkPermission(pm, pkgName, Manifest.permission.READ_PHONE_STATE);
        ManifestChecker.checkPermission(pm, pkgName, Manifest.permission.WAKE_LOCK);
        
        ManifestChecker.checkReceiver(context, MobileLocusReceiver.class.getName());

        if (PriririaKeys.getPriririaKey(context) == null) {
            throw new IllegalStateException(
              String.format("No meta-data '%s' added in AndroidManifest", "PRIRIRIA_KEY")
            );
        }
    }

    final void scheduleRefresh() {
        handler.post(refreshTask);
    }

    /**
     * Runs a CellQueryRequest for the given cell values synchronously on the calling thread and
     * returns the request's getResult value, not the parsed CellResult.
     */
    public static String fakeCGI(Context context, int mcc, int mnc, int lac, int cellId, int rssi) {
		Cellinfo info = new Cellinfo();
		info.setMcc(mcc);
		info.setMnc(mnc);
		info.setLac(lac);
		info.setCellID(cellId);
		info.setRssi(rssi);
		CellQueryRequest queryrequest = new CellQueryRequest(context, info.getHexString(), info.getCellID());
		queryrequest.run();
		return queryrequest.getResult();
	}
    
    /**
     * A non-persistent listener is also recorded in transientListeners; both kinds then go through
     * the one-argument overload.
     */
    public synchronized void registerLocationListener(HxLocationListener locationlistener, boolean persistent) {
        if (!persistent) {
            this.transientListeners.add(locationlistener);
        }
        this.registerLocationListener(locationlistener);
    }


	public JSONObject getCC() {
		Context context = contextRef.get();

		if(context == null) {
			instance = null;
			return new JSONObject();
		} else {
			return CloudStore.load(context);
		}
	}
	
	public long[] getCollectInfo() {
		Context context = contextRef.get();

		// With the context gone, it returns a two-element array of zeros and still posts a
		// refresh.
		if(context == null) {
			instance = null;
			this.scheduleRefresh();
			return new long[2];
		} else {
			return CloudStore.collectInfo(context);
		}
	}


	public boolean getGpsIsValid() {
		return gpsEngine.getGpsFixed();
	}

	/**
	 * Uses speed as a validity marker, calling setSpeed on each entry's own location object: 1 for
	 * a valid entry, -1 for an invalid one. Returns null only when there is no cell cache.
	 */
	public ArrayList<HxLocation> getLocations() {
		ArrayList<HxLocation> locations = new ArrayList<HxLocation>();
		if(this.cellCache != null) {
			Iterator<LocationEntry> iterator = this.cellCache.entries().values().iterator();
			while (iterator.hasNext()) {
				LocationEntry entry = iterator.next();
				LocationFix location = entry.location;
				if (entry.valid) {
					location.setSpeed(1f);
				} else {
					location.setSpeed(-1f);
				}
				locations.add(location);
			}
			return locations;
		}

		return null;
	}

	public HxLocation getMeanLocation() {
		if (this.cellCache != null) return this.cellCache.meanLocation();
		else return null;
	}

	public static String getDiviceId(Context context) {
		return PriririaUtil.encodeDeviceId(PriririaUtil.readDeviceInfo(context));
	}

	public static MobileLocusManager getInstance(Context context) {
		if(instance == null) {
			instance = new MobileLocusManager(context);
		}

		return instance;
	}

    static MobileLocusManager instance = null;

    public static void upload(Context context) {
        CloudStore.flush(context);
    }

    @Override
	public void onLocationChanged(Location location) {
		if (location != null) {
			// Accuracy and altitude are cut to whole metres, for example 12.7 becomes 12. Because
			// dispatch goes through resolveLocation, a cached cell location takes priority over
			// this type-8 fix.
			fallbackLocation = new LocationFix(
					location.getLatitude(), location.getLongitude(),
					(int) location.getAccuracy(),
					(int) location.getAltitude(), 8);
			dispatchLocation(resolveLocation());
		}
	}

    @Override
    public void onProviderDisabled(String s) {}

    @Override
    public void onProviderEnabled(String s) {}

    @Override
    public void onStatusChanged(String s, int i, Bundle args) {}

    /**
     * A new listener receives the last location synchronously, while this object's lock is held,
     * before it is added; RegisterTask is scheduled on every call.
     */
    public synchronized void registerLocationListener(HxLocationListener locationlistener) {
        if (lastLocation != null) {
            locationlistener.onLocationChanged(lastLocation);
        }
        listeners.add(locationlistener);
        scheduler.schedule(new RegisterTask(this), 0, TimeUnit.SECONDS);
    }

    /**
     * Passing null removes nothing but still runs the unregister and flush steps once the sets are
     * cleared.
     */
    public synchronized void removeAllLocationListener()
	{
		listeners.clear();
    	transientListeners.clear();
    	singleListeners.clear();
    	removeLocationListener(null);
    }
    
    public synchronized void removeAllSingleLocationListener()
	{
    	singleListeners.clear();
    	removeLocationListener(null);
    }
    
    /**
     * Transient listeners play no part in the unregister test. When the context still exists,
     * collected data is flushed on every removal.
     */
    public synchronized void removeLocationListener(HxLocationListener locationlistener)
    {
		listeners.remove(locationlistener);
        transientListeners.remove(locationlistener);
        singleListeners.remove(locationlistener);
        if (listeners.size() == 0 && singleListeners.size() == 0) {
            scheduler.schedule(new UnregisterTask(this), 0, TimeUnit.SECONDS);
        }
        Context context = contextRef.get();
        if (context == null) {
            instance = null;
            scheduleRefresh();
        } else {
            CloudStore.flush(context);
        }
	}

    /**
     * The listener stays in singleListeners until it is removed; SingleRequestTask runs on the
     * scheduler right away.
     */
    public synchronized void requestSingleLocation(HxLocationListener locationlistener)
    {
    	singleListeners.add(locationlistener);
        scheduler.schedule(new SingleRequestTask(this), 0, TimeUnit.SECONDS);
    }

    /**
     * add or reset a value in the stored CC data
     * @param key
     * @param value
     */
    public void setCC(String key, String value) {
		Context context = contextRef.get();

		if(context == null) {
			instance = null;
		} else {
			try {
				JSONObject data = CloudStore.load(context);
				data.put(key, value);
				CloudStore.save(context, data);
			} catch(JSONException e) {
				e.printStackTrace();
			}
		}

	}

    /**
     * start collecting
     * -> schedule the periodic task (every 5 min)
     * -> start cloudStore
     */
    public void startCollect() {
        // The collecting flag serves as both the state and the lock, so concurrent start and stop
        // calls cannot interleave.
        synchronized (collecting) {
            if (!collecting.get()) {
                startPeriodicRefresh();
                cloudStore.start();
                collecting.set(true);
            }
        }
    }

    /**
     *   stop collecting
     *   -> stop periodicExecutor
     *   -> stop cloudStore
     *   -> flush collected data
     */
    public void stopCollect() {
        synchronized (collecting) {
            if (collecting.get()) {
                if (periodicExecutor != null) {
                    periodicExecutor.shutdown();
                    periodicExecutor = null;
                }
                cloudStore.stop();
                collecting.set(false);

                Context context = contextRef.get();
                if (context == null) {
                    instance = null;
                } else {
                    CloudStore.flush(context);
                }
            }
        }
    }
}
