/* Stand-in for the BLE SDK's answer: an HJ lock's battery. */
package com.soltavex.support.ble.protocol.hj.model;

public class HJBatteryResult {
    /** % */
    private final int power;

    public HJBatteryResult(int power) {
        this.power = power;
    }

    public int getPower() {
        return power;
    }

    @Override
    public String toString() {
        return "HJBatteryResult{power=" + power + "}";
    }
}
