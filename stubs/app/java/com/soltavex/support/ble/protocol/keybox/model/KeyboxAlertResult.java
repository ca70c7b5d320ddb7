/* Stand-in for the BLE SDK's answer: a key box switched its alarm. */
package com.soltavex.support.ble.protocol.keybox.model;

import com.soltavex.support.ble.protocol.base.model.BaseResult;

public class KeyboxAlertResult extends BaseResult {
    /** the alarm is on */
    private final boolean alarm;

    public KeyboxAlertResult(boolean success, boolean alarm) {
        super(success);
        this.alarm = alarm;
    }

    @Override
    protected String fields() {
        return ", alarm=" + alarm;
    }
}
