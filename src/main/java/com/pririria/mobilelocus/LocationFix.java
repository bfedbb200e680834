package com.pririria.mobilelocus;

import com.pririria.engine.HxLocation;

/**
 * A fix made by the manager: a cell lookup (type 16/32/128) or a GPS fix it received (type 8).
 */
class LocationFix extends HxLocation {

    LocationFix(double latitude, double longitude, int accuracy, int altitude, int type) {
        super(latitude, longitude, accuracy, altitude, type);
    }
}
