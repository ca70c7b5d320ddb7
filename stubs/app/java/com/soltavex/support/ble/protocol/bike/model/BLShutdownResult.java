/* Stand-in for the BLE SDK's answer: a 3-in-1 bike lock shut down. */
package com.soltavex.support.ble.protocol.bike.model;

import com.soltavex.support.ble.protocol.base.model.BaseResult;

public class BLShutdownResult extends BaseResult {
    public BLShutdownResult(boolean success) {
        super(success);
    }
}
