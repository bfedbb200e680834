/*
 * Listens for cell location and service state changes and writes the reported LAC, cell ID, CDMA
 * system data and operator codes into the engine's shared gsmCell and cdmaCell. It calls
 * engine.updateCell after each change, and subclasses add cell-info handling on top of it.
 */
package com.pririria.engine;

import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

class CellStateListener
        extends PhoneStateListener {
    final HxCellEngine engine;

    CellStateListener(HxCellEngine engine) {
        this.engine = engine;
    }

    @Override
    public void onCellLocationChanged(CellLocation location) {
        if ((location instanceof GsmCellLocation)) {
            int lac = ((GsmCellLocation) location).getLac();
            int cid = ((GsmCellLocation) location).getCid();

            // A value of -1 means unknown and leaves the stored LAC or CID untouched. Known values
            // are cut to their low 16 bits, so a CID of 0x01A2B3C4 is stored as 0xB3C4 (46020).
            if (lac != -1)
                this.engine.gsmCell.setLac(lac & 0xFFFF);
            if (cid != -1)
                this.engine.gsmCell.setCellID(cid & 0xFFFF);

            this.engine.updateCell(this.engine.gsmCell);
        } else if ((location instanceof CdmaCellLocation)) {
            int networkId = ((CdmaCellLocation) location).getNetworkId();
            int cellId = ((CdmaCellLocation) location).getBaseStationId();
            int sid = ((CdmaCellLocation) location).getSystemId();
            int lat = ((CdmaCellLocation) location).getBaseStationLatitude();
            int lon = ((CdmaCellLocation) location).getBaseStationLongitude();

            // The CDMA branch has no unknown-value check, so every field is overwritten with
            // whatever the location reports.
            this.engine.cdmaCell.setLac(networkId);
            this.engine.cdmaCell.setCellID(cellId);
            this.engine.cdmaCell.setSid(sid);
            this.engine.cdmaCell.setLat(lat);
            this.engine.cdmaCell.setLon(lon);

            this.engine.updateCell(this.engine.cdmaCell);
        }
        super.onCellLocationChanged(location);
    }

    @Override
    public void onServiceStateChanged(ServiceState serviceState) {
        try {
            // The numeric operator code is split into three MCC digits followed by the MNC. For
            // example, 310260 gives MCC 310 and MNC 260, and 46001 gives MNC 1 because parsing
            // drops the leading zero.
            String numeric = serviceState.getOperatorNumeric();
            int mcc = Integer.parseInt(numeric.substring(0, 3));

            this.engine.gsmCell.setMcc(mcc);
            this.engine.cdmaCell.setMcc(mcc);

            // A null code or a failed parse jumps to the catch and skips both updateCell calls. If
            // only the MNC part fails, the new MCC is already stored on both cells.
            int mnc = Integer.parseInt(numeric.substring(3));

            this.engine.gsmCell.setMnc(mnc);
            this.engine.cdmaCell.setMnc(mnc);

            this.engine.updateCell(this.engine.gsmCell);
            this.engine.updateCell(this.engine.cdmaCell);
        } catch (Exception ignore) {
            // ignore
        }

        super.onServiceStateChanged(serviceState);
    }
}
