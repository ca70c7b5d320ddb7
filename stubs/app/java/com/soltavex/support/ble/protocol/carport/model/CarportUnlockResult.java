/* Stand-in for the BLE SDK's answer: a park lock lowered its arm. */
package com.soltavex.support.ble.protocol.carport.model;

import com.soltavex.support.ble.protocol.base.model.BaseResult;

public class CarportUnlockResult extends BaseResult {
    public CarportUnlockResult(boolean success) {
        super(success);
    }
}
