/*
 * Parses the scooter's notifications and writes its commands over the link that BaseService sets
 * up. Each notification is sorted into an info pack, an encoded reply frame or a log line. Reply
 * frames are checked, decoded and dispatched on their command byte in onHandNotifyCommand. The key
 * from the ORDER_GET_KEY reply is stored in mBLECommunicationKey and used by every send method
 * except sendGetKeyCommand and sendTransmissionData, so the key exchange comes first. A multi-pack
 * info transfer shares totalPack, infoCRC16, infoBytes, infoCurSavePack and isGetInfo between the
 * info reply that starts it and onHandInfoPack.
 */
package com.soltavex.ble.library.service;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.soltavex.ble.library.model.GattAttributes;
import com.soltavex.ble.library.utils.CRCUtil;
import com.soltavex.ble.library.utils.OGBL2Command;
import com.soltavex.ble.library.utils.ScooterCommand;
import com.soltavex.lib.utils.PrintUtil;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

/**
 * The scooter's Bluetooth service (BaseScooterServiceActivity binds it): sends the frames of
 * ScooterCommand and turns the scooter's replies into local broadcasts.
 */
public class ScooterService extends BaseService {
    private static final String TAG = "ScooterService";

    public static final String ACTION_SCOOTER_GET_KEY_ERROR = "com.soltavex.ble.library.ACTION_SCOOTER_GET_KEY_ERROR";
    public static final String ACTION_SCOOTER_COMMAND_ERROR = "com.soltavex.ble.library.ACTION_SCOOTER_COMMAND_ERROR";
    public static final String ACTION_SCOOTER_OPEN = "com.soltavex.ble.library.ACTION_SCOOTER_OPEN";
    public static final String ACTION_SCOOTER_CLOSE = "com.soltavex.ble.library.ACTION_SCOOTER_CLOSE";
    public static final String ACTION_SCOOTER_INFO = "com.soltavex.ble.library.ACTION_SCOOTER_INFO";
    public static final String ACTION_SCOOTER_DEVICE_INFO = "com.soltavex.ble.library.ACTION_SCOOTER_DEVICE_INFO";
    public static final String ACTION_SCOOTER_FW_INFO = "com.soltavex.ble.library.ACTION_SCOOTER_FW_INFO";
    public static final String ACTION_SCOOTER_FW_INFO_ING = "com.soltavex.ble.library.ACTION_SCOOTER_FW_INFO_ING";
    public static final String ACTION_SCOOTER_LOG = "com.soltavex.ble.library.ACTION_SCOOTER_LOG";
    public static final String ACTION_SCOOTER_EXTRA_DEVICE = "com.soltavex.ble.library.ACTION_SCOOTER_EXTRA_DEVICE";
    public static final String ACTION_SCOOTER_TIME = "com.soltavex.ble.library.ACTION_SCOOTER_TIME";
    public static final String EXTRA_DATA = "data";

    /**
     * Collects the 16 payload bytes of each info pack until the last one arrives.
     */
    private final ByteArrayOutputStream infoBytes = new ByteArrayOutputStream();
    /**
     * Number of the last pack saved; -1 means none yet.
     */
    private int infoCurSavePack = -1;
    /**
     * Expected CRC of the whole info payload, taken from the info reply.
     */
    private int infoCRC16 = 0;
    /**
     * While true, 20-byte notifications are tried as info packs first.
     */
    private boolean isGetInfo = false;

    @Override
    public UUID getServiceUUID() {
        return GattAttributes.UUID_BLUETOOTH_SERVICE;
    }

    @Override
    public UUID getWriteUUID() {
        return GattAttributes.UUID_BLUETOOTH_CHARACTERISTIC_WRITE;
    }

    @Override
    public UUID getNotifyUUID() {
        return GattAttributes.UUID_BLUETOOTH_CHARACTERISTIC_READ;
    }

    /**
     * While info packs are pulled, a 20-byte notification whose first two bytes are its CRC is a
     * pack; an FE frame with a good CRC is a reply; anything else is a line of the scooter's log.
     */
    @Override
    public void onCharacteristicChangedCallback(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        String address = gatt.getDevice().getAddress();
        byte[] data = characteristic.getValue();
        Log.i(TAG, "onCharacteristicChangedCallback: " + PrintUtil.toHexString(data));
        if (data == null || data.length == 0) {
            return;
        }
        // The pack test comes first, so while isGetInfo is set, a 20-byte reply frame that passes
        // the leading CRC check is taken as a pack.
        if (isGetInfo && data.length == 20 && CRCUtil.CheckFirstCRC16(data)) {
            onHandInfoPack(data);
        } else if (data[0] == (byte) 0xFE && data.length >= 7) {
            // bs is the frame without its 2-byte CRC, and the CRC is computed over these
            // still-encoded bytes.
            byte[] bs = new byte[data.length - 2];
            System.arraycopy(data, 0, bs, 0, bs.length);
            int crc = ((data[data.length - 2] & 0xff) << 8) | (data[data.length - 1] & 0xff);
            // A frame with a bad CRC is dropped and does not go to the log broadcast.
            if (com.soltavex.lib.utils.CRCUtil.calcCRC16(bs) != crc) {
                Log.i(TAG, "onCharacteristicChanged: CRC fail");
                return;
            }
            // The random byte is sent plus 0x32; for example, 0x35 gives 0x03, and then a sent
            // 0x41 decodes to 0x41 ^ 0x03 = 0x42. bs[0] stays as received.
            byte r = (byte) (data[1] - 0x32);
            bs[1] = r;
            for (int i = 2; i < bs.length; i++) {
                bs[i] = (byte) (data[i] ^ r);
            }
            onHandNotifyCommand(address, bs);
        } else {
            // Everything else, including 0xFE frames shorter than 7 bytes, is sent on as raw log
            // bytes.
            Intent intent = new Intent(ACTION_SCOOTER_LOG);
            intent.putExtra(EXTRA_DATA, data);
            sendLocalBroadcast(intent);
        }
    }

    @Override
    public void onHandNotifyCommand(String mac, byte[] data) {
        Log.i(TAG, "onHandNotifyCommand data[]= " + PrintUtil.toHexString(data));
        // Byte 4 counts the payload bytes from index 5; for example, len 5 needs at least 10
        // bytes.
        int len = data[4] & 0xff;
        if (data.length < 5 + len) {
            return;
        }
        switch (data[3]) {
            case ScooterCommand.ORDER_GET_KEY:
                // A first payload byte of 1 means accepted, and the key follows at index 6. Any
                // other value, or a payload shorter than 2 bytes, sends the error broadcast.
                if (len >= 2 && data[5] == 1) {
                    mBLECommunicationKey = data[6];
                    // Same action and extras as the lock's key reply in UService, so one receiver
                    // serves both.
                    Intent intent = new Intent("com.soltavex.ble.library.ACTION_BLE_OPT_GET_KEY_WITH_MAC");
                    intent.putExtra("mac", mac);
                    intent.putExtra("ckey", mBLECommunicationKey);
                    sendLocalBroadcast(intent);
                } else {
                    sendLocalBroadcast(new Intent(ACTION_SCOOTER_GET_KEY_ERROR));
                }
                break;
            case ScooterCommand.ORDER_ERROR:
                if (len >= 1) {
                    sendLocalBroadcast(new Intent(ACTION_SCOOTER_COMMAND_ERROR).putExtra("code", data[5] & 0xff));
                }
                break;
            case ScooterCommand.ORDER_UN_LOCK:
                if (len >= 5) {
                    // Status is at index 5 and a 4-byte timestamp at 6 to 9.
                    sendLocalBroadcast(new Intent(ACTION_SCOOTER_OPEN)
                            .putExtra("status", data[5] & 0xff)
                            .putExtra("timestamp", readUInt32(data, 6)));
                }
                break;
            case ScooterCommand.ORDER_LOCK_CLOSE:
                if (len >= 9) {
                    // Duration is at bytes 6 to 9 and mileage at bytes 10 to 13, both unsigned.
                    sendLocalBroadcast(new Intent(ACTION_SCOOTER_CLOSE)
                            .putExtra("status", data[5] & 0xff)
                            .putExtra("duration", readUInt32(data, 6))
                            .putExtra("mileage", readUInt32(data, 10)));
                }
                break;
            case ScooterCommand.ORDER_INFO:
                if (len >= 7) {
                    // The two mileages are 16-bit big-endian; for example, 01 2C is 300.
                    sendLocalBroadcast(new Intent(ACTION_SCOOTER_INFO)
                            .putExtra("power", data[5] & 0xff)
                            .putExtra("speedMode", data[6] & 0xff)
                            .putExtra("speed", data[7] & 0xff)
                            .putExtra("mileage", ((data[8] & 0xff) << 8) | (data[9] & 0xff))
                            .putExtra("prescientMileage", ((data[10] & 0xff) << 8) | (data[11] & 0xff)));
                }
                break;
            case ScooterCommand.ORDER_POWER:
                if (len >= 3) {
                    // The version is the len - 3 bytes from index 8, so len 8 gives 5 bytes,
                    // decoded with the default charset.
                    sendLocalBroadcast(new Intent(ACTION_SCOOTER_DEVICE_INFO)
                            .putExtra("voltage", ((data[5] & 0xff) << 8) | (data[6] & 0xff))
                            .putExtra("status", data[7] & 0xff)
                            .putExtra("version", new String(data, 8, len - 3)));
                }
                break;
            case ScooterCommand.ORDER_OUT_LOCK:
            case ScooterCommand.ORDER_BATTERY_LOCK_STATE:
                // Both commands answer with an id and a state and share one broadcast.
                if (len >= 2) {
                    sendLocalBroadcast(new Intent(ACTION_SCOOTER_EXTRA_DEVICE)
                            .putExtra("id", data[5] & 0xff)
                            .putExtra("state", data[6] & 0xff));
                }
                break;
            case ScooterCommand.ORDER_SYNC_TIME:
                if (len >= 4) {
                    sendLocalBroadcast(new Intent(ACTION_SCOOTER_TIME).putExtra("time", readUInt32(data, 5)));
                }
                break;
            case ScooterCommand.ORDER_TRANSMISSION_REQUEST:
                if (len >= 3) {
                    // The pack number is big-endian at bytes 5 and 6, and the state is at index 7.
                    callbackTransmissionPack(((data[5] & 0xff) << 8) | (data[6] & 0xff), data[7] & 0xff);
                }
                break;
            case ScooterCommand.ORDER_FIRMWARE_INFO:
            case ScooterCommand.ORDER_BATTERY_INFO:
            case ScooterCommand.ORDER_PART_INFO:
                if (len >= 5) {
                    // totalPack and infoCRC16 must be stored and the buffer emptied before pack 0
                    // is asked for, so earlier data never mixes in. data[9] is the device type,
                    // passed back in the request.
                    totalPack = ((data[5] & 0xff) << 8) | (data[6] & 0xff);
                    infoCRC16 = ((data[7] & 0xff) << 8) | (data[8] & 0xff);
                    infoBytes.reset();
                    infoCurSavePack = -1;
                    sendGetFirmwareInfoDetail(0, data[9]);
                }
                break;
            default:
                // settings, lights and the RGB test only echo what is now in force
                break;
        }
    }

    /**
     * The long cast keeps high values positive; 80 00 00 01 gives 2147483649.
     */
    private static long readUInt32(byte[] data, int index) {
        return ((long) (data[index] & 0xff) << 24) | ((data[index + 1] & 0xff) << 16)
                | ((data[index + 2] & 0xff) << 8) | (data[index + 3] & 0xff);
    }

    /** One pack of info: CRC16(2) npack(2) data(16); the last pack ends the transfer. */
    private void onHandInfoPack(byte[] data) {
        // The pack number is big-endian at bytes 2 and 3.
        int nPack = ((data[2] & 0xff) << 8) | (data[3] & 0xff);
        // Only a direct repeat of the last pack is skipped; a pack repeated later is appended
        // again.
        if (infoCurSavePack != nPack) {
            infoBytes.write(data, 4, data.length - 4);
            infoCurSavePack = nPack;
        }
        // With totalPack 3, packs 0 and 1 send progress and pack 2 finishes. With totalPack 0 or
        // 1, the first pack finishes.
        if (nPack < totalPack - 1) {
            sendLocalBroadcast(new Intent(ACTION_SCOOTER_FW_INFO_ING).putExtra("npack", nPack));
            return;
        }
        // Cleared before the CRC check, so later notifications take the frame path whether or not
        // the CRC matches.
        isGetInfo = false;
        byte[] all = infoBytes.toByteArray();
        // The CRC covers every saved byte, including the zero padding.
        if (com.soltavex.lib.utils.CRCUtil.calcCRC16(all) != infoCRC16) {
            Log.i(TAG, "onHandInfoPack: CRC fail");
            // Code 1 is sent with the same action that carries the device's own error codes.
            sendLocalBroadcast(new Intent(ACTION_SCOOTER_COMMAND_ERROR).putExtra("code", 1));
            return;
        }
        int size = all.length;
        // Trailing zeros are trimmed, so "V1.2" plus 12 zeros gives 4 bytes, and an all-zero
        // payload gives an empty array.
        while (size > 0 && all[size - 1] == 0) {
            size--;
        }
        byte[] info = new byte[size];
        System.arraycopy(all, 0, info, 0, size);
        sendLocalBroadcast(new Intent(ACTION_SCOOTER_FW_INFO)
                .putExtra("firmware_data", new String(info))
                .putExtra(EXTRA_DATA, info));
    }

    /*********************发送指令*******************************/

    public byte[] sendGetKeyCommand(String key) {
        // The only frame built without the communication key, since it is what obtains the key.
        return writeToDevice(ScooterCommand.getCRCKeyCommand(key));
    }

    public byte[] sendScooterOpenCommand(int userId) {
        // The timestamp is Unix time in seconds.
        return writeToDevice(ScooterCommand.getCRCOpenCommand(userId, mBLECommunicationKey,
                System.currentTimeMillis() / 1000));
    }

    public byte[] sendScooterCloseCommand() {
        return writeToDevice(ScooterCommand.getCRCCloseCommand(mBLECommunicationKey));
    }

    public byte[] sendOpenResponseCommand() {
        return writeToDevice(ScooterCommand.getCRCOpenResCommand(mBLECommunicationKey));
    }

    public byte[] sendCloseResponseCommand() {
        return writeToDevice(ScooterCommand.getCRCLockResCommand(mBLECommunicationKey));
    }

    public byte[] sendPowerControl(byte order, byte state) {
        return writeToDevice(ScooterCommand.getCRCPowerCommand(mBLECommunicationKey, order, state));
    }

    public byte[] sendGetScooterInfo() {
        return writeToDevice(ScooterCommand.getCRCInfoCommand(mBLECommunicationKey));
    }

    public byte[] sendGetFirmwareInfo() {
        return writeToDevice(ScooterCommand.getCRCFirmwareInfo(mBLECommunicationKey));
    }

    public byte[] sendGetBatteryInfo() {
        return writeToDevice(ScooterCommand.getCRCBatteryInfo(mBLECommunicationKey));
    }

    public byte[] sendGetPartInfo(int part) {
        return writeToDevice(ScooterCommand.getCRCPartInfoCommand(mBLECommunicationKey, part));
    }

    public byte[] sendSyncTime() {
        // Sends the phone's current Unix time in seconds.
        return writeToDevice(ScooterCommand.getCRCSyncTimeCommand(mBLECommunicationKey, System.currentTimeMillis() / 1000));
    }

    public byte[] sendGetFirmwareInfoDetail(int npack, byte deviceType) {
        // set before the write, so the pack that answers it is taken as info
        isGetInfo = true;
        return writeToDevice(ScooterCommand.getCRCFirmwareInfoDetail(mBLECommunicationKey, npack, deviceType));
    }

    @Override
    public byte[] sendUpdateFirmwareCommand(int totalPack, int crc16, byte deviceType, String updateKey) {
        // A firmware upload is a transmission of type TRANSMISSION_FIRMWARE.
        return sendUpdateTransmissionCommand(ScooterCommand.TRANSMISSION_FIRMWARE, totalPack, crc16, deviceType, updateKey);
    }

    public byte[] sendUpdateTransmissionCommand(byte type, int totalPack, int crc16, byte deviceType, String updateKey) {
        return writeToDevice(ScooterCommand.getCRCTransmissionCommand(mBLECommunicationKey, type,
                totalPack, crc16, deviceType, updateKey));
    }

    public byte[] sendTransmissionData(int npack, byte[] data) {
        // Data packs use the OGBL2Command frame and carry no key.
        return writeToDevice(OGBL2Command.getCRCUpDetailCommand(npack, data));
    }

    public byte[] sendLogInfo(byte deviceType) {
        return writeToDevice(ScooterCommand.getCRCLogCommand(mBLECommunicationKey, true, deviceType));
    }

    public byte[] sendNoLogInfo() {
        // Turning the log off sends device type 0.
        return writeToDevice(ScooterCommand.getCRCLogCommand(mBLECommunicationKey, false, (byte) 0));
    }

    public byte[] sendScooterSet(int light, int speedMode, int set3, int set4) {
        return writeToDevice(ScooterCommand.getCRCScooterSetCommand(mBLECommunicationKey, light, speedMode, set3, set4));
    }

    public byte[] scooterConfig(int speedLimit, int cfg2, int cfg3, int cfg4, int cfg5, int maxSpeed) {
        return writeToDevice(ScooterCommand.getCRCScooterConfigCommand(mBLECommunicationKey,
                speedLimit, cfg2, cfg3, cfg4, cfg5, maxSpeed));
    }

    public byte[] sendOutLockControl(int control) {
        return writeToDevice(ScooterCommand.getCRCOutLockCommand(mBLECommunicationKey, control));
    }

    public byte[] sendBatteryLockState() {
        return writeToDevice(ScooterCommand.getCRCBatteryLockStateCommand(mBLECommunicationKey));
    }

    public byte[] sendRGBLightTest() {
        return writeToDevice(ScooterCommand.getCRCRGBLightTestCommand(mBLECommunicationKey));
    }

    public byte[] sendColorLight(int red, int green, int blue, int white, int mode) {
        return writeToDevice(ScooterCommand.getCRCColorLightCommand(mBLECommunicationKey, red, green, blue, white, mode));
    }

    /**
     * Lets a client in the same process get this service instance directly from the binder.
     */
    public class LocalBinder extends Binder {
        public ScooterService getService() {
            return ScooterService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns the same binder.
        return mBinder;
    }
}
