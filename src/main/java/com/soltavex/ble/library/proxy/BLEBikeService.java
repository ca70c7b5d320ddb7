/*
 * Adapts BaseService to BLEBikeServiceProxy. The three UUID getters read the proxy's ser, write
 * and notify fields and return null while no proxy is attached. Notifications and decoded commands
 * are handed to that proxy, which attaches itself on binding, detaches in stop, and reads and sets
 * the communication key through getKey and setKey.
 */
package com.soltavex.ble.library.proxy;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.soltavex.ble.library.service.BaseService;
import com.soltavex.ble.library.utils.OGBL2Command;

import java.util.UUID;

/**
 * The link behind {@link BLEBikeServiceProxy}: BaseService's scanning, connecting and writing,
 * with the UUIDs the proxy was given; what the device sends goes to the proxy.
 */
public class BLEBikeService extends BaseService {
    BLEBikeServiceProxy proxy;

    @Override
    public UUID getServiceUUID() {
        return proxy == null ? null : proxy.ser;
    }

    @Override
    public UUID getWriteUUID() {
        return proxy == null ? null : proxy.write;
    }

    @Override
    public UUID getNotifyUUID() {
        return proxy == null ? null : proxy.notify;
    }

    @Override
    public void onCharacteristicChangedCallback(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        String mac = gatt.getDevice().getAddress();
        // The bytes are cloned before posting, so the posted task keeps this notification's value
        // even if the characteristic's value changes before the task runs.
        byte[] data = characteristic.getValue().clone();
        mHandler.post(() -> {
            // The proxy is checked inside the task because stop may detach it between the
            // notification and the run.
            if (proxy != null) {
                proxy.onNotify(mac, data);
            }
        });
    }

    @Override
    public void onHandNotifyCommand(String mac, byte[] data) {
        if (proxy != null) {
            proxy.onCommand(mac, data);
        }
    }

    @Override
    public byte[] sendUpdateFirmwareCommand(int totalPack, int crc16, byte deviceType, String updateKey) {
        // This builds its frame with the stored communication key and returns whatever
        // writeToDevice returns.
        return writeToDevice(OGBL2Command.getCRCUpCommand(mBLECommunicationKey, totalPack, crc16, deviceType, updateKey));
    }

    byte getKey() {
        return mBLECommunicationKey;
    }

    void setKey(byte key) {
        mBLECommunicationKey = key;
    }

    public class LocalBinder extends Binder {
        public BLEBikeService getService() {
            return BLEBikeService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
