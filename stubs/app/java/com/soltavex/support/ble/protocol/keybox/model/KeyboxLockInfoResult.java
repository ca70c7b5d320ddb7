/* Stand-in for the BLE SDK's answer: a key box's state. */
package com.soltavex.support.ble.protocol.keybox.model;

public class KeyboxLockInfoResult {
    private final boolean locked;
    /** % */
    private final int battery;
    private final boolean alarm;
    /** its clock, seconds */
    private final long timestamp;
    /** temporary passwords stored */
    private final int tempPwdNum;
    private final int mainVer;
    private final int minorVer;

    public KeyboxLockInfoResult(boolean locked, int battery, boolean alarm, long timestamp, int tempPwdNum, int mainVer, int minorVer) {
        this.locked = locked;
        this.battery = battery;
        this.alarm = alarm;
        this.timestamp = timestamp;
        this.tempPwdNum = tempPwdNum;
        this.mainVer = mainVer;
        this.minorVer = minorVer;
    }

    public int getMainVer() {
        return mainVer;
    }

    public int getMinorVer() {
        return minorVer;
    }

    @Override
    public String toString() {
        return "KeyboxLockInfoResult{locked=" + locked + ", battery=" + battery + ", alarm=" + alarm + ", timestamp=" + timestamp + ", tempPwdNum=" + tempPwdNum + ", mainVer=" + mainVer + ", minorVer=" + minorVer + "}";
    }
}
