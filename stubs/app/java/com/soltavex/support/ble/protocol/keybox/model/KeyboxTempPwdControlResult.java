/* Stand-in for the BLE SDK's answer: a key box wrote, queried, deleted or cleared temporary passwords. */
package com.soltavex.support.ble.protocol.keybox.model;

import com.soltavex.support.ble.protocol.base.model.BaseResult;

public class KeyboxTempPwdControlResult extends BaseResult {
    /** query: stored passwords equal to the one asked for; else: passwords stored */
    private final int totalPwdNum;

    public KeyboxTempPwdControlResult(boolean success, int totalPwdNum) {
        super(success);
        this.totalPwdNum = totalPwdNum;
    }

    public int getTotalPwdNum() {
        return totalPwdNum;
    }

    @Override
    protected String fields() {
        return ", totalPwdNum=" + totalPwdNum;
    }
}
