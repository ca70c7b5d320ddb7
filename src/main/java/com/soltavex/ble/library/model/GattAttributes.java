package com.soltavex.ble.library.model;

import java.util.UUID;

/**
 * GATT services and characteristics of the locks that the library talks to: the service, the
 * characteristic written to and the characteristic whose notifications carry the replies.
 */
public class GattAttributes {
    /** Client characteristic configuration descriptor, written to enable notifications. */
    public static final UUID UUID_CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    // BLE locks (the OBL2 frame family)
    public static final UUID UUID_BLUETOOTH_SERVICE = UUID.fromString("6E400001-E6AC-A7E7-B1B3-E699BAE8D000");
    public static final UUID UUID_BLUETOOTH_CHARACTERISTIC_WRITE = UUID.fromString("6E400002-E6AC-A7E7-B1B3-E699BAE8D000");
    public static final UUID UUID_BLUETOOTH_CHARACTERISTIC_READ = UUID.fromString("6E400003-E6AC-A7E7-B1B3-E699BAE8D000");

    // GPRS + BLE locks (UART service of the module)
    public static final UUID UUID_SERVICE = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID UUID_CHARACTERISTIC_WRITE = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID UUID_CHARACTERISTIC_READ = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");

    // Park locks and gearboxes
    public static final UUID UUID_CARPORT_SERVICE = UUID.fromString("0000FEE7-0000-1000-8000-00805F9B34FB");
    public static final UUID UUID_CARPORT_CHARACTERISTIC_WRITE = UUID.fromString("000036F5-0000-1000-8000-00805F9B34FB");
    public static final UUID UUID_CARPORT_CHARACTERISTIC_NOTIFY = UUID.fromString("000036F6-0000-1000-8000-00805F9B34FB");
}
