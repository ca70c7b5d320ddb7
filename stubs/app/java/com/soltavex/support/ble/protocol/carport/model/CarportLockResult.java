/* Stand-in for the BLE SDK's answer: a park lock raised its arm. */
package com.soltavex.support.ble.protocol.carport.model;

import com.soltavex.support.ble.protocol.base.model.BaseResult;

public class CarportLockResult extends BaseResult {
    public CarportLockResult(boolean success) {
        super(success);
    }
}
