package com.pririria.engine;

/**
 * One access point of a scan; serv is 1 for the access point the device is connected to.
 */
public class Wifiinfo {
    private String name;
    private String mac;
    private int rssi;
    private int serv;

    public void setName(String name) {
        this.name = name;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getMac() {
        return mac;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public void setServ(int serv) {
        this.serv = serv;
    }
}
