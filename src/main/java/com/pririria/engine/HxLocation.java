package com.pririria.engine;

import android.location.Location;

/**
 * A location with the flag of the source that produced it (1 GPS, 8 GPS through the manager,
 * 16/32/128 cell lookups, 0 a fixed position). Coordinates, distance and value equality come from
 * android.location.Location.
 */
public class HxLocation extends Location {
    private final int type;

    public HxLocation(double latitude, double longitude, int accuracy, double altitude, int type) {
        super("hx");
        setLatitude(latitude);
        setLongitude(longitude);
        setAccuracy(accuracy);
        setAltitude(altitude);
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
