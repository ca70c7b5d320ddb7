/* Stand-in for the BLE SDK's answer: an HJ lock's closing, asked or by hand. */
package com.soltavex.support.ble.protocol.hj.model;

public class HJLockResult {
    /** 0 closed, 1 still open */
    private final int status;

    public HJLockResult(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "HJLockResult{status=" + status + "}";
    }
}
