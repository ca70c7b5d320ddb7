/* Stand-in for the BLE SDK's answer: a key box reported that it was closed. */
package com.soltavex.support.ble.protocol.keybox.model;

import com.soltavex.support.ble.protocol.base.model.BaseResult;

public class KeyboxLockResult extends BaseResult {
    public KeyboxLockResult(boolean success) {
        super(success);
    }
}
