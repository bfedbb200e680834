/*
 * Converts platform signal-strength callbacks into a dBm value for the engine's gsmCell or
 * cdmaCell. Only when that value changes does it store it and call handleSignalChange, then
 * reportSignalChange.
 */
package com.pririria.engine;

import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

class SignalStrengthListener
        extends PhoneStateListener {
    final HxCellEngine engine;

    SignalStrengthListener(HxCellEngine engine) {
        this.engine = engine;
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        // Read on every callback but used only when the signal is not GSM.
        int cdmaDbm = signalStrength.getCdmaDbm();

        int dbm;
        if (signalStrength.isGsm()) {
            int asu = signalStrength.getGsmSignalStrength();

            // ASU to dBm: -113 + 2·asu, so asu 10 gives -93. Results below -110 are clamped; asu 0
            // gives -113, stored as -110. Asu 99 means unknown and keeps the last value.
            dbm = -113 + asu * 2;
            if (dbm < -110)
                dbm = -110;
            // Comparing with the stored RSSI keeps repeated equal readings from triggering the two
            // engine calls.
            if (asu != 99 && dbm != this.engine.gsmCell.getRssi()) {
                this.engine.gsmCell.setRssi(dbm);
                this.engine.handleSignalChange(this.engine.gsmCell);
                this.engine.reportSignalChange(this.engine.gsmCell);
            }
        } else {
            dbm = cdmaDbm;
            // CDMA readings get the same floor, so -120 dBm is stored as -110.
            if (dbm < -110)
                dbm = -110;
            if (dbm != this.engine.cdmaCell.getRssi()) {
                this.engine.cdmaCell.setRssi(dbm);
                this.engine.handleSignalChange(this.engine.cdmaCell);
                this.engine.reportSignalChange(this.engine.cdmaCell);
            }
        }
        super.onSignalStrengthsChanged(signalStrength);
    }
}
