package com.soltavex.production.check.dialog;

import android.bluetooth.BluetoothDevice;

/**
 * A device found by ScanDialog, with the signal strength of its last advertisement.
 */
public class Device {
    private final BluetoothDevice device;
    private int rssi;

    public Device(BluetoothDevice device, int rssi) {
        this.device = device;
        this.rssi = rssi;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public int getRssi() {
        return rssi;
    }

    void setRssi(int rssi) {
        this.rssi = rssi;
    }
}
