/* Stand-in for the BLE SDK's answer: a key box took a random (time based) password config. */
package com.soltavex.support.ble.protocol.keybox.model;

import com.soltavex.support.ble.protocol.base.model.BaseResult;

public class KeyboxRandomCodeConfigResult extends BaseResult {
    /** digits */
    private final int length;
    /** minutes */
    private final int effectiveTime;

    public KeyboxRandomCodeConfigResult(boolean success, int length, int effectiveTime) {
        super(success);
        this.length = length;
        this.effectiveTime = effectiveTime;
    }

    @Override
    protected String fields() {
        return ", length=" + length + ", effectiveTime=" + effectiveTime;
    }
}
