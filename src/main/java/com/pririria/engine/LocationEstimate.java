/*
 * Holds a cached location triple and its creation time. It expires after 45 minutes (2,700,000
 * ms), and its hash comes from the triple alone.
 */
package com.pririria.engine;

class LocationEstimate {
    int groupM;
    int groupN;
    int groupL;
    long timestamp;

    final HxWifiEngine engine;

    LocationEstimate(HxWifiEngine engine) {
        this.engine = engine;
    }

    boolean isExpired() {
        return System.currentTimeMillis() - timestamp > 45 * 60 * 1000;
    }
    
    @Override
    public int hashCode() {
        return String.format("%d,%d,%d", groupM, groupN, groupL).hashCode();
    }
}
