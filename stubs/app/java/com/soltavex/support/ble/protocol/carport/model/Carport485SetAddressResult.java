/* Stand-in for the BLE SDK's answer: a park lock took a new RS485 address. */
package com.soltavex.support.ble.protocol.carport.model;

import com.soltavex.support.ble.protocol.base.model.BaseResult;

public class Carport485SetAddressResult extends BaseResult {
    /** the address it has now */
    private final int deviceNumber;

    public Carport485SetAddressResult(boolean success, int deviceNumber) {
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
