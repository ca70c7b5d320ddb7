/* Stand-in for the BLE SDK: a device's answer that says whether the device did what was asked. */
package com.soltavex.support.ble.protocol.base.model;

public class BaseResult {
    private final boolean success;

    public BaseResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    /** The other fields, ", name=value" each. */
    protected String fields() {
        return "";
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{success=" + success + fields() + "}";
    }
}
