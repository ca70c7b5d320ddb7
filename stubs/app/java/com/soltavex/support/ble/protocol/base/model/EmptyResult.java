/* Stand-in for the BLE SDK: an answer that carries nothing but its arrival. */
package com.soltavex.support.ble.protocol.base.model;

public class EmptyResult {
    @Override
    public String toString() {
        return "EmptyResult";
    }
}
