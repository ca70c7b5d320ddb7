/* Stand-in for the BLE SDK's answer: a park lock's state. */
package com.soltavex.support.ble.protocol.carport.model;

public class CarportLockInfoResult {
    /** mV */
    private final int voltage;
    private final boolean locked;
    private final int mainVer;
    private final int minorVer;

    public CarportLockInfoResult(int voltage, boolean locked, int mainVer, int minorVer) {
        this.voltage = voltage;
        this.locked = locked;
        this.mainVer = mainVer;
        this.minorVer = minorVer;
    }

    public int getVoltage() {
        return voltage;
    }

    public int getMainVer() {
        return mainVer;
    }

    public int getMinorVer() {
        return minorVer;
    }

    @Override
    public String toString() {
        return "CarportLockInfoResult{voltage=" + voltage + ", locked=" + locked + ", mainVer=" + mainVer + ", minorVer=" + minorVer + "}";
    }
}
