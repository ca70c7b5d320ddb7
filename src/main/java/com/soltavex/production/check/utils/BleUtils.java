package com.soltavex.production.check.utils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

/**
 * Whether Bluetooth is on, and the system's request to turn it on.
 */
public class BleUtils {
    public static final int REQUEST_ENABLE_BLE = 0x0B1E;

    /**
     * Asks the user to turn Bluetooth on when it is off; does nothing when it is on or missing.
     */
    public static void openBle(Activity activity) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && !adapter.isEnabled()) {
            activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BLE);
        }
    }

    public static boolean isEnable() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }
}
