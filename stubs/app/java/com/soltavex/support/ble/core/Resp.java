/* Stand-in for the BLE SDK: the answer that IResp hands to the callbacks. */
package com.soltavex.support.ble.core;

public final class Resp<T> implements IResp<T> {
    private final T result;

    public Resp(T result) {
        this.result = result;
    }

    @Override
    public T getResult() {
        return result;
    }
}
