package com.pririria.mobilelocus;

/**
 * One cached fix; valid while it is younger than LocationCache.VALID_MS.
 */
class LocationEntry {
    LocationFix location;
    boolean valid;
    long timestamp;

    LocationEntry(LocationFix location) {
        this.location = location;
        this.timestamp = System.currentTimeMillis();
        this.valid = true;
    }
}
