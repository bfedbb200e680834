package com.pririria.mobilelocus;

import android.content.Context;

import com.pririria.engine.HxLocation;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cell fixes seen so far, one entry per position. An entry stays valid for five minutes after
 * its position was last reported; older entries are kept and listed as invalid.
 */
class LocationCache {
    static final long VALID_MS = 5 * 60 * 1000;

    private final LinkedHashMap<String, LocationEntry> entries = new LinkedHashMap<String, LocationEntry>();

    LocationCache(Context context) {
    }

    /**
     * A position reported again moves to the end as the newest entry.
     */
    synchronized void add(LocationFix location) {
        String key = location.getLatitude() + "," + location.getLongitude();
        entries.remove(key);
        entries.put(key, new LocationEntry(location));
    }

    private void updateValid() {
        long now = System.currentTimeMillis();
        for (LocationEntry entry : entries.values()) {
            entry.valid = now - entry.timestamp < VALID_MS;
        }
    }

    synchronized Map<String, LocationEntry> entries() {
        updateValid();
        return new LinkedHashMap<String, LocationEntry>(entries);
    }

    /**
     * The newest entry while it is valid, else null.
     */
    synchronized HxLocation latest() {
        updateValid();
        LocationEntry last = null;
        for (LocationEntry entry : entries.values()) {
            last = entry;
        }
        return (last != null && last.valid) ? last.location : null;
    }

    /**
     * The mean of the valid entries; its type has the flag of every source that went into it.
     */
    synchronized HxLocation meanLocation() {
        updateValid();
        double lat = 0, lon = 0;
        int accuracy = 0, type = 0, count = 0;
        for (LocationEntry entry : entries.values()) {
            if (entry.valid) {
                lat += entry.location.getLatitude();
                lon += entry.location.getLongitude();
                accuracy += (int) entry.location.getAccuracy();
                type |= entry.location.getType();
                count++;
            }
        }
        if (count == 0) {
            return null;
        }
        return new LocationFix(lat / count, lon / count, accuracy / count, 0, type);
    }
}
