/* Stand-in for the BLE SDK's answer: an HJ lock took a work mode. */
package com.soltavex.support.ble.protocol.hj.model;

import com.soltavex.support.ble.protocol.base.model.BaseResult;

public class HJSetWorkModeResult extends BaseResult {
    private final int mode;

    public HJSetWorkModeResult(boolean success, int mode) {
        super(success);
        this.mode = mode;
    }

    @Override
    protected String fields() {
        return ", mode=" + mode;
    }
}
