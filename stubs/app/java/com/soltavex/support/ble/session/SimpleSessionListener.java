/* Stand-in for the BLE SDK's session listener: every event is a no-op until overridden (main thread). */
package com.soltavex.support.ble.session;

public class SimpleSessionListener {
    /** connect() started: scanning for the MAC. */
    public void onConnecting() {
    }

    /** The link is up; the device key is checked next. */
    public void onConnected() {
    }

    /** The device took the key: commands can be sent. */
    public void onReady() {
    }

    /** The link ended: disConnect, the device dropped it, or it refused the key. */
    public void onDisconnected() {
    }

    /** The device with the MAC is of a kind this session does not talk to. */
    public void onDeviceNoSupport() {
    }

    /** No device with the MAC advertised within the scan timeout. */
    public void onDeviceNoFound() {
    }
}
