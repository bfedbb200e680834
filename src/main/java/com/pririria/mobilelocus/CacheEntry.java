/*
 * Pairs a cell query result with its creation time; isFresh treats an entry as stale once 3600 *
 * 1000 ms, one hour, have passed.
 */
package com.pririria.mobilelocus;

class CacheEntry {
    final CellLocationManager owner;
    CellResult result;
    long timestamp;

    public CacheEntry(CellLocationManager owner, CellResult result) {
        this.owner = owner;
        this.result = result;
        timestamp = System.currentTimeMillis();
    }

    public boolean isFresh() {
        long age = System.currentTimeMillis() - this.timestamp;
        return age < 3600 * 1000;
    }

    /**
     * Two entries are unequal only when both results are valid and their filters differ, so an
     * entry with an invalid result equals any other entry; other objects fall back to identity.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = true;
        if (obj instanceof CacheEntry) {
            CacheEntry entry = (CacheEntry) obj;
            if (this.result.isValid() && entry.result.isValid()
                    && !this.result.filter.equals(entry.result.filter)) {
                result = false;
            }
        } else {
            result = super.equals(obj);
        }
        return result;
    }
}
