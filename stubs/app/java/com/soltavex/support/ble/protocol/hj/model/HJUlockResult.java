/* Stand-in for the BLE SDK's answer: an HJ lock opened (or refused the password). */
package com.soltavex.support.ble.protocol.hj.model;

import com.soltavex.support.ble.protocol.base.model.BaseResult;

public class HJUlockResult extends BaseResult {
    public HJUlockResult(boolean success) {
        super(success);
    }
}
