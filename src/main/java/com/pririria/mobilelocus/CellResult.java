package com.pririria.mobilelocus;

/**
 * The cell server's answer for one cell, with the signal range it applies to.
 */
class CellResult {
    double latitude;
    double longitude;
    int accuracy;
    int type;
    SignalFilter filter = new SignalFilter();

    /**
     * optDouble leaves NaN for a missing coordinate, so an answer without a position is not valid.
     */
    boolean isValid() {
        return !Double.isNaN(latitude) && !Double.isNaN(longitude);
    }
}
