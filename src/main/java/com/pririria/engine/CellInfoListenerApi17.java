/*
 * Copies identity and signal values from each GSM, LTE and CDMA entry of a cell-info list into the
 * engine's shared gsmCell or cdmaCell objects, and passes each updated object to
 * engine.updateCell. LTE entries also write into gsmCell: the tracking area code is stored as the
 * LAC and the cell identity as the cell ID. GSM and LTE entries therefore overwrite one another in
 * list order. Location and service-state handling is inherited from CellStateListener, and the
 * parent's onCellInfoChanged runs after the loop.
 */
package com.pririria.engine;

import android.annotation.TargetApi;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;

import java.util.Iterator;
import java.util.List;

@TargetApi(17)
class CellInfoListenerApi17
        extends CellStateListener {
    /**
     * The engine is held by CellStateListener. Every write below goes to its gsmCell or cdmaCell
     * fields, which other listeners on the same engine also change.
     */
    CellInfoListenerApi17(HxCellEngine engine) {
        super(engine);
    }

    @Override
    public void onCellInfoChanged(List<CellInfo> cells) {
        // A null list skips both the loop and the call to the parent handler.
        if (cells != null) {
            Iterator<CellInfo> itr = cells.iterator();
            while (itr.hasNext()) {
                CellInfo cellInfo = itr.next();
                if ((cellInfo instanceof CellInfoGsm)) {
                    CellIdentityGsm cellIdentity = ((CellInfoGsm) cellInfo).getCellIdentity();
                    if (cellIdentity != null) {
                        // Integer.MAX_VALUE is the platform's marker for an unknown identity
                        // field, so an unknown value leaves the stored one in place. For example,
                        // a cell that reports only LAC and CID keeps the MCC and MNC stored
                        // earlier.
                        if (cellIdentity.getLac() != Integer.MAX_VALUE)
                            this.engine.gsmCell.setLac(cellIdentity.getLac());
                        if (cellIdentity.getCid() != Integer.MAX_VALUE)
                            this.engine.gsmCell.setCellID(cellIdentity.getCid());
                        if (cellIdentity.getMcc() != Integer.MAX_VALUE)
                            this.engine.gsmCell.setMcc(cellIdentity.getMcc());
                        if (cellIdentity.getMnc() != Integer.MAX_VALUE)
                            this.engine.gsmCell.setMnc(cellIdentity.getMnc());
                    }
                    CellSignalStrengthGsm cellSignalStrength = ((CellInfoGsm) cellInfo).getCellSignalStrength();
                    // Signal strength is taken in dBm and stored as the RSSI, without the
                    // unknown-value check used for identity fields.
                    if (cellSignalStrength != null)
                        this.engine.gsmCell.setRssi(cellSignalStrength.getDbm());
                    // updateCell runs once per matching entry. A list with two GSM cells calls it
                    // twice, the second time with fields merged from both.
                    this.engine.updateCell(this.engine.gsmCell);
                } else if ((cellInfo instanceof CellInfoLte)) {
                    CellIdentityLte cellIdentity = ((CellInfoLte) cellInfo).getCellIdentity();
                    if (cellIdentity != null) {
                        if (cellIdentity.getTac() != Integer.MAX_VALUE)
                            this.engine.gsmCell.setLac(cellIdentity.getTac());
                        if (cellIdentity.getCi() != Integer.MAX_VALUE)
                            this.engine.gsmCell.setCellID(cellIdentity.getCi());
                        if (cellIdentity.getMcc() != Integer.MAX_VALUE)
                            this.engine.gsmCell.setMcc(cellIdentity.getMcc());
                        if (cellIdentity.getMnc() != Integer.MAX_VALUE)
                            this.engine.gsmCell.setMnc(cellIdentity.getMnc());
                    }
                    CellSignalStrengthLte cellSignalStrength = ((CellInfoLte) cellInfo).getCellSignalStrength();
                    if (cellSignalStrength != null)
                        this.engine.gsmCell.setRssi(cellSignalStrength.getDbm());
                    this.engine.updateCell(this.engine.gsmCell);
                } else if ((cellInfo instanceof CellInfoCdma)) {
                    CellIdentityCdma cellIdentity = ((CellInfoCdma) cellInfo).getCellIdentity();
                    if (cellIdentity != null) {
                        // For CDMA the network ID takes the LAC role and the base station ID the
                        // cell ID role. Latitude and longitude are stored in the units the
                        // platform reports.
                        if (cellIdentity.getNetworkId() != Integer.MAX_VALUE)
                            this.engine.cdmaCell.setLac(cellIdentity.getNetworkId());
                        if (cellIdentity.getBasestationId() != Integer.MAX_VALUE)
                            this.engine.cdmaCell.setCellID(cellIdentity.getBasestationId());
                        if (cellIdentity.getSystemId() != Integer.MAX_VALUE)
                            this.engine.cdmaCell.setSid(cellIdentity.getSystemId());
                        if (cellIdentity.getLatitude() != Integer.MAX_VALUE)
                            this.engine.cdmaCell.setLat(cellIdentity.getLatitude());
                        if (cellIdentity.getLongitude() != Integer.MAX_VALUE)
                            this.engine.cdmaCell.setLon(cellIdentity.getLongitude());
                    }
                    CellSignalStrengthCdma cellSignalStrength = ((CellInfoCdma) cellInfo).getCellSignalStrength();
                    if (cellSignalStrength != null)
                        this.engine.cdmaCell.setRssi(cellSignalStrength.getCdmaDbm());
                    this.engine.updateCell(this.engine.cdmaCell);
                }
            }
            // CellStateListener does not override this method, so the call reaches
            // PhoneStateListener's own onCellInfoChanged.
            super.onCellInfoChanged(cells);
        }
    }
}
