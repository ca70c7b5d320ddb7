/* Stand-in for the BLE SDK's answer of a device to a call. */
package com.soltavex.support.ble.core;

public interface IResp<T> {
    T getResult();
}
