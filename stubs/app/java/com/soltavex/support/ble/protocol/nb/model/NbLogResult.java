/* Stand-in for the BLE SDK's answer: an NB scooter switched its log output. */
package com.soltavex.support.ble.protocol.nb.model;

import com.soltavex.support.ble.protocol.base.model.BaseResult;

public class NbLogResult extends BaseResult {
    public NbLogResult(boolean success) {
        super(success);
    }
}
