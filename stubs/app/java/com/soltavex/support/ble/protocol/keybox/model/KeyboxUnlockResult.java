/* Stand-in for the BLE SDK's answer: a key box opened. */
package com.soltavex.support.ble.protocol.keybox.model;

import com.soltavex.support.ble.protocol.base.model.BaseResult;

public class KeyboxUnlockResult extends BaseResult {
    public KeyboxUnlockResult(boolean success) {
        super(success);
    }
}
