package com.pririria.engine;

/**
 * One radio cell. -1 means not reported yet; the listeners keep the old value when the platform
 * reports unknown, so a field stays -1 until a real value arrives.
 */
public class Cellinfo implements Cloneable {
    private int mcc = -1;
    private int mnc = -1;
    private int lac = -1;
    private int cellID = -1;
    private int rssi = 0;
    private int sid = -1;
    private int lat = -1;
    private int lon = -1;

    public void setMcc(int mcc) {
        this.mcc = mcc;
    }

    public void setMnc(int mnc) {
        this.mnc = mnc;
    }

    public void setLac(int lac) {
        this.lac = lac;
    }

    public void setCellID(int cellID) {
        this.cellID = cellID;
    }

    public int getCellID() {
        return cellID;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public int getRssi() {
        return rssi;
    }

    public void setSid(int sid) {
        this.sid = sid;
    }

    public void setLat(int lat) {
        this.lat = lat;
    }

    public void setLon(int lon) {
        this.lon = lon;
    }

    /**
     * A cell can be looked up once MCC, MNC, LAC and cell ID are all known.
     */
    public boolean isValid() {
        return mcc > 0 && mnc >= 0 && lac >= 0 && cellID >= 0;
    }

    /**
     * A measured signal in dBm; 0 (none yet) and positive values such as +85 from asu 99 are not.
     */
    public boolean isValidRssi() {
        return rssi < 0 && rssi >= -140;
    }

    /**
     * The lookup server decodes exactly this: mcc, mnc, lac, cell ID as 4, 4, 8, 8 hex digits.
     */
    public String getHexString() {
        return String.format("%04x%04x%08x%08x", mcc, mnc, lac, cellID);
    }

    /**
     * The cell identity packed into one long, used as a cache key.
     */
    public long getIV() {
        return ((((mcc * 1000L + mnc) << 16) | lac) << 28) | cellID;
    }

    /**
     * Two cells are the same cell when their identities match; the signal is not compared.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Cellinfo)) {
            return false;
        }
        Cellinfo ci = (Cellinfo) obj;
        return mcc == ci.mcc && mnc == ci.mnc && lac == ci.lac && cellID == ci.cellID;
    }

    @Override
    public int hashCode() {
        return (int) getIV();
    }

    @Override
    public Cellinfo clone() {
        try {
            return (Cellinfo) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
