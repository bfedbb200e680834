/*
 * Wraps the platform GPS provider behind a set of HxLocationListener callbacks and keeps a running
 * estimate of whether GPS has a fix. Adding the first listener registers for location and GPS
 * status updates, and removing the last one unregisters them. Valid locations are turned into
 * HxLocation objects, cached and sent to every listener. Status events, satellite counts and
 * provider status all write gsmFixed's counterpart gpsFixed, and whichever runs last wins.
 */
package com.pririria.engine;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import com.pririria.mobilelocus.HxLocationListener;

import java.util.HashSet;
import java.util.Iterator;

// no active method for lastknowlocation
public class GpsLocationProvider
        implements GpsStatus.Listener, LocationListener {

    /**
     * Each instance keeps its own, so stopping one leaves the others registered with theirs.
     */
    private LocationManager locationManager = null;
    private Context context = null;
    /**
     * Read through getGpsFixed. It is cleared on GPS stop events and on every stopGps call.
     */
    private boolean gpsFixed = false;
    /**
     * Time of the most recent location callback. A fix is treated as held for 3000 ms after a
     * location arrives.
     */
    private long lastFixTime = 0L;
    private Location lastLocation = null;
    /**
     * Replayed to each new listener so it does not have to wait for the next GPS update.
     */
    private HxLocation lastHxLocation = null;
    private HashSet<HxLocationListener> listeners = new HashSet<HxLocationListener>();
    private boolean started = false;

    public GpsLocationProvider(Context context) {
        this.context = context;
    }

    /**
     * Callbacks run on the caller's thread in HashSet order, which is not defined. A null location
     * is passed through to listeners.
     */
    private void notifyListeners(HxLocation location) {
        Iterator<HxLocationListener> iterator = this.listeners.iterator();
        while (iterator.hasNext()) {
            iterator.next().onLocationChanged(location);
        }
    }

    /**
     * The started flag makes repeated calls do nothing, so every addListener can call this.
     * lastFixTime is reset so the 3000 ms grace period cannot apply until a location arrives in
     * this session.
     */
    private synchronized void startGps() {
        if (!this.started) {
            this.started = true;
            this.lastFixTime = 0L;
            locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                // Updates are requested at intervals of at least 1000 ms and only after 10 metres
                // of movement.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 10.0F, this);
                locationManager.addGpsStatusListener(this);
            } else {
                this.gpsFixed = false;
            }
        }
    }

    /**
     * Unregisters both callbacks and drops the manager, so later satellite events find it null and
     * report no fix.
     */
    private synchronized void stopGps() {
        if (this.started) {
            this.started = false;
            this.gpsFixed = false;
            locationManager.removeUpdates(this);
            locationManager.removeGpsStatusListener(this);
            locationManager = null;
        }
    }

    /**
     * The cached location goes straight to the new listener before it joins the set. Adding the
     * same listener again replays it again, but the set holds the listener only once.
     */
    public void addListener(HxLocationListener listener) {
        if (this.lastHxLocation != null) {
            listener.onLocationChanged(this.lastHxLocation);
        }
        this.listeners.add(listener);
        startGps();
    }

    public boolean getGpsFixed() {
        return this.gpsFixed;
    }

    public void removeListener(HxLocationListener listener) {
        this.listeners.remove(listener);
        // GPS stops only when no listener remains. Removing an unknown listener from a non-empty
        // set changes nothing.
        if (this.listeners.size() == 0)
            stopGps();
    }

    @Override
    public void onGpsStatusChanged(int event) {
        switch (event) {
            case GpsStatus.GPS_EVENT_STOPPED:
                this.gpsFixed = false;
                break;
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                if (locationManager == null) {
                    this.gpsFixed = false;
                } else {
                    Iterable<GpsSatellite> satellites = locationManager.getGpsStatus(null).getSatellites();
                    Iterator<GpsSatellite> satelliteIterator = satellites.iterator();
                    int usedCount = 0;
                    while (satelliteIterator.hasNext()) {
                        GpsSatellite satellite = satelliteIterator.next();
                        if (satellite.usedInFix()) {
                            ++usedCount;
                        }
                    }
                    // A fix needs at least 3 satellites used in it. With fewer, a location
                    // received in the last 3000 ms still counts: two used satellites and a
                    // location 1200 ms ago give true, while the same count with a location 4000 ms
                    // ago gives false.
                    this.gpsFixed = (usedCount >= 3);
                    if (!this.gpsFixed
                            && System.currentTimeMillis() - this.lastFixTime < 3000L)
                        this.gpsFixed = true;
                }
                break;
            // Event values not handled in this switch leave gpsFixed as it was.
            case GpsStatus.GPS_EVENT_FIRST_FIX:
                this.gpsFixed = true;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        this.lastFixTime = System.currentTimeMillis();
        // A latitude or longitude of exactly 0.0 is treated as no position: the cache is cleared
        // and listeners receive null.
        if ((location == null) || (location.getLatitude() == 0.0D)
                || (location.getLongitude() == 0.0D)) {
            this.lastLocation = null;
            this.lastHxLocation = null;
            notifyListeners(null);
        } else {
            this.lastLocation = location;
            // Accuracy and altitude are truncated to int for the constructor, and the full double
            // altitude is set again just after.
            this.lastHxLocation = new HxLocation(location.getLatitude(),
                    location.getLongitude(), (int) location.getAccuracy(),
                    (int) location.getAltitude(), 1);
            this.lastHxLocation.setAltitude(location.getAltitude());
            this.lastHxLocation.setSpeed(location.getSpeed());
            this.lastHxLocation.setBearing(location.getBearing());
            notifyListeners(this.lastHxLocation);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // AVAILABLE sets gpsFixed before any satellites are counted, and the next satellite event
        // may clear it again.
        switch (status) {
            case LocationProvider.OUT_OF_SERVICE:
                this.gpsFixed = false;
                break;
            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                this.gpsFixed = false;
                break;
            case LocationProvider.AVAILABLE:
                this.gpsFixed = true;
        }
    }
}
