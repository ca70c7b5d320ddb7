/*
 * Adds the lock's stored ride record to the lock handling of UService. Incoming frames whose
 * command byte matches the old-data or clear-old-data command are parsed here and sent as
 * broadcasts; every other frame goes on to UService. The two send methods use the key that
 * UService stores during the key exchange.
 */
package com.soltavex.ble.library.service;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.soltavex.ble.library.utils.OGBL2Command;

/**
 * The bike lock: the jobs of UService plus the record the lock keeps of a ride it could not
 * report (old data) and clearing that record.
 */
public class BikeLockService extends UService {
    public static final String ACTION_BIKE_LOCK_OLD_DATA = "com.soltavex.ble.library.ACTION_BIKE_LOCK_OLD_DATA";
    public static final String ACTION_BIKE_LOCK_CLEAR_OLD_DATA = "com.soltavex.ble.library.ACTION_BIKE_LOCK_CLEAR_OLD_DATA";

    @Override
    public void onHandNotifyCommand(String mac, byte[] data) {
        // Byte 3 is the command byte; the length check comes before reading it.
        if (data != null && data.length >= 4 && data[3] == OGBL2Command.ORDER_OLD_DATA) {
            handOldDataCommand(data);
        } else if (data != null && data.length >= 4 && data[3] == OGBL2Command.ORDER_CLEAR_OLD) {
            handClearOldDataCommand(data);
        } else {
            super.onHandNotifyCommand(mac, data);
        }
    }

    /**
     * 掉电数据: timestamp, open time and uid, 4 bytes each, high byte first
     */
    private void handOldDataCommand(byte[] data) {
        // The three 4-byte fields start at index 5 and end at index 16, so the frame needs 17
        // bytes.
        if (data.length < 17) {
            return;
        }
        Intent intent = new Intent(ACTION_BIKE_LOCK_OLD_DATA);
        // For example, bytes 00 00 01 2C give 300.
        intent.putExtra("old_timestamp", readUInt32(data, 5));
        intent.putExtra("old_time", readUInt32(data, 9));
        intent.putExtra("old_uid", readUInt32(data, 13));
        sendLocalBroadcast(intent);
    }

    private void handClearOldDataCommand(byte[] data) {
        if (data.length < 6) {
            return;
        }
        Intent intent = new Intent(ACTION_BIKE_LOCK_CLEAR_OLD_DATA);
        // Read as unsigned, 0 to 255.
        intent.putExtra("clear_status", data[5] & 0xff);
        sendLocalBroadcast(intent);
    }

    private static long readUInt32(byte[] data, int index) {
        // The cast to long keeps the top byte from making the result negative; FF FF FF FF gives
        // 4294967295.
        return ((long) (data[index] & 0xff) << 24)
                | ((data[index + 1] & 0xff) << 16)
                | ((data[index + 2] & 0xff) << 8)
                | (data[index + 3] & 0xff);
    }

    public byte[] sendGetOldDataCommand() {
        // mBLECommunicationKey is set by UService.handGetKeyCommand, so the key exchange must come
        // first.
        return writeToDevice(OGBL2Command.getCRCOldDataCommand(mBLECommunicationKey));
    }

    public byte[] sendGetClearOldDataCommand() {
        return writeToDevice(OGBL2Command.getCRCClearOldDataCommand(mBLECommunicationKey));
    }

    /**
     * Lets a client in the same process get this service instance straight from the binder.
     */
    public class LocalBinder extends Binder {
        public BikeLockService getService() {
            return BikeLockService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
