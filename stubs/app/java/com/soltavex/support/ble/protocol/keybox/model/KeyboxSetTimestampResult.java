/* Stand-in for the BLE SDK's answer: a key box set its clock. */
package com.soltavex.support.ble.protocol.keybox.model;

import com.soltavex.support.ble.protocol.base.model.BaseResult;

public class KeyboxSetTimestampResult extends BaseResult {
    /** its clock now, seconds */
    private final long timestamp;

    public KeyboxSetTimestampResult(boolean success, long timestamp) {
        super(success);
        this.timestamp = timestamp;
    }

    @Override
    protected String fields() {
        return ", timestamp=" + timestamp;
    }
}
