package com.pririria.mobilelocus;

/**
 * The rssi range, in dBm and inclusive, over which a cell answer holds.
 */
class SignalFilter {
    int low;
    int high;

    boolean accept(int rssi) {
        return low <= rssi && rssi <= high;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SignalFilter)) {
            return false;
        }
        SignalFilter filter = (SignalFilter) obj;
        return low == filter.low && high == filter.high;
    }

    @Override
    public int hashCode() {
        return low * 31 + high;
    }
}
