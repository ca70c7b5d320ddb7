/* Stand-in for the BLE SDK's answer: the park lock at an RS485 address lowered its arm. */
package com.soltavex.support.ble.protocol.carport.model;

import com.soltavex.support.ble.protocol.base.model.BaseResult;

public class Carport485UnlockResult extends BaseResult {
    /** the RS485 address */
    private final int deviceNumber;

    public Carport485UnlockResult(boolean success, int deviceNumber) {
        super(success);
        this.deviceNumber = deviceNumber;
    }

    public int getDeviceNumber() {
        return deviceNumber;
    }

    @Override
    protected String fields() {
        return ", deviceNumber=" + deviceNumber;
    }
}
