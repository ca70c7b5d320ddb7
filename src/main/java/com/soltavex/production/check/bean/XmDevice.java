package com.soltavex.production.check.bean;

/**
 * One line of the QR file: the device's id and MAC (its IMEI), SN and IMSI.
 */
public class XmDevice {

    private String id;
    private String mac;
    private String sn;
    private String imsi;

    public XmDevice(String id, String mac, String sn, String imsi) {
        this.id = id;
        this.mac = mac;
        this.sn = sn;
        this.imsi = imsi;
    }

    public String getId() {
        return id;
    }

    public String getMac() {
        return mac;
    }
}
