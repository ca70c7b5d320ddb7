/*
 * Talks to a Bluetooth LE lock through one GATT service with a write characteristic and a notify
 * characteristic, turning notifications into local broadcasts and building outgoing commands with
 * OGBL2Command or CommandUtil. Notifications enter onCharacteristicChangedCallback. While
 * isGetInfo is set, 20-byte firmware-info packets go straight to onHandFirmwareDataCommand; other
 * packets have their trailing CRC checked, are unmasked and are dispatched by command byte in
 * onHandNotifyCommand. The key stored by handGetKeyCommand in mBLECommunicationKey goes into most
 * later commands, so a command built before a key response carries whatever value that field held.
 * Firmware info is read in order: sendGetFirmwareInfo resets the buffer, handFirmwareData records
 * the pack count and expected CRC and asks for pack 0, and onHandFirmwareDataCommand collects
 * packs until the last.
 */
package com.soltavex.ble.library.service;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.soltavex.ble.library.utils.CRCUtil;
import com.soltavex.ble.library.utils.CommandUtil;
import com.soltavex.ble.library.utils.OGBL2Command;
import com.soltavex.lib.utils.PrintUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class UService extends BaseService {
    private static final String TAG = "OBL2Service";
    public static final String ACTION_OBL2_INFO = "com.soltavex.ble.library.ACTION_BIKE_LOCK_INFO";

    public static final String ACTION_OGBL2_OPEN = "com.soltavex.ble.library.ACTION_BIKE_LOCK_OPEN";
    public static final String ACTION_OGBL2_CLOSE = "com.soltavex.ble.library.ACTION_BIKE_LOCK_CLOSE";
    public static final String EXTRA_LOCK_STATUS = "status";
    public static final String EXTRA_LOCK_OLD = "old";
    public static final String EXTRA_LOCK_POWER = "power";
    public static final String EXTRA_LOCK_INFO_TIMESTAMP = "info_timestamp";
    /**
     * Collects the payload bytes of firmware-info packs, 16 per 20-byte packet once two leading
     * bytes and the two pack-number bytes are dropped; only sendGetFirmwareInfo clears it, so
     * packs from different transfers would otherwise pile up.
     */
    private List<Byte> dataBytes = new ArrayList<>();
    /**
     * Pack number most recently appended to dataBytes; -1 means none yet, so pack 0 is always
     * accepted, and a pack number equal to this one is not appended again.
     */
    int infoCurSavePack = -1;
    /**
     * Expected CRC16 of the whole collected firmware-info buffer, read by handFirmwareData and
     * compared once the last pack arrives.
     */
    int firmwareInfoCRC16 = 0;
    public final static String ACTION_BLE_BIKE_LOCK_FW_INFO = "com.soltavex.ble.library.ACTION_BLE_BIKE_LOCK_FW_INFO";
    public final static String ACTION_BLE_BIKE_LOCK_FW_INFO_ING = "com.soltavex.ble.library.ACTION_BLE_BIKE_LOCK_FW_INFO_ING";
    public final static String EXTRA_FIRMWARE_DATA = "firmware_data";
    public final static String EXTRA_FIRMWARE_NPACK = "firmware_npack";

    /**
     * True from sendGetFirmwareInfoDetail until the last firmware-info pack is handled; while
     * true, only 20-byte notifications take the firmware path, and any other length is still
     * decoded by the normal path.
     */
    private boolean isGetInfo = false;

    @Override
    public UUID getServiceUUID() {
        return UUID.fromString("6E400001-E6AC-A7E7-B1B3-E699BAE8D000");
    }

    @Override
    public UUID getWriteUUID() {
        return UUID.fromString("6E400002-E6AC-A7E7-B1B3-E699BAE8D000");
    }

    @Override
    public UUID getNotifyUUID() {
        return UUID.fromString("6E400003-E6AC-A7E7-B1B3-E699BAE8D000");
    }

    @Override
    public void onCharacteristicChangedCallback(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        String address = gatt.getDevice().getAddress();
        byte[] data = characteristic.getValue();
        Log.i(TAG, "onCharacteristicChangedCallback: " + PrintUtil.toHexString(data));
        // A 20-byte packet is treated as firmware info only while isGetInfo is set; outside a
        // transfer the same length goes through the CRC-and-unmask path below.
        if (isGetInfo && data.length == 20) {
            if (CRCUtil.CheckFirstCRC16(data) == true) {
                // The copy drops the first two bytes, leaving 18, whose first two are the pack
                // number read by onHandFirmwareDataCommand.
                byte[] firmwareInfoData = new byte[data.length - 2];
                System.arraycopy(data, 2, firmwareInfoData, 0, data.length - 2);
                onHandFirmwareDataCommand(firmwareInfoData);
            }
        } else {
            if (data.length == 2 && data[0] == (byte) 0x20 && data[1] == (byte) 0x00) {
                // 0x20 0x00 is ignored
            } else if (data.length < 4) {
                Log.i(TAG, "onCharacteristicChanged: packet too short");
            } else {
                // bs first holds every byte but the last two, and the CRC is computed over these
                // still-masked bytes, so the check covers the packet as it came over the air;
                // unmasking then overwrites bs in place.
                byte[] bs = new byte[data.length - 2];
                for (int i = 0; i < bs.length; i++) {
                    bs[i] = data[i];
                }
                int originCRC = com.soltavex.lib.utils.CRCUtil.calcCRC16(bs);
                byte[] crc = new byte[2];
                crc[0] = data[data.length - 2];
                crc[1] = data[data.length - 1];
                // The received CRC is big-endian, so bytes 0xAB 0xCD give 0xABCD.
                int dataCRC = ((crc[0] & 0xff) << 8) | (crc[1] & 0xff);
                if (originCRC == dataCRC) {
                    Log.i(TAG, "onCharacteristicChanged: CRC success");
                    // The random byte is sent offset by 50 and wraps as a byte. For example, 0x40
                    // (64) gives 0x0E, and 0x10 gives 0xDE. bs[0] is left as received.
                    bs[1] = (byte) (data[1] - 50);

                    byte random = bs[1];
                    // Every byte from index 2 up to the CRC is XORed with the random byte. For
                    // example, 0x3F ^ 0x0E = 0x31.
                    for (int i = 2; i < data.length - 2; i++) {
                        bs[i] = (byte) (data[i] ^ random);
                    }

                    // The unmasked bytes, without the CRC, go on with the device address; the
                    // command byte sits at index 3.
                    onHandNotifyCommand(address, bs);
                } else {
                    Log.i(TAG, "onCharacteristicChanged: CRC fail");
                }
            }
        }
    }

    @Override
    public void onHandNotifyCommand(String mac, byte[] data) {
        Log.i(TAG, "onHandNotifyCommand data[]= " + PrintUtil.toHexString(data));
        // Anything shorter than four bytes has no command byte at index 3 and is dropped.
        if (data == null || data.length < 4) {
            return;
        }
        byte command = data[3];
        // A command byte matching none of these cases is ignored with no broadcast.
        switch (command) {
            case (byte) 0xF1: {//请求固件的数据包
                handUpgradeFirmwarePack(data);
                break;
            }
            case OGBL2Command.ORDER_FIRMWARE_INFO: {//固件相关数据
                handFirmwareData(data);
                break;
            }
            case OGBL2Command.ORDER_MODIFY_CONFIG: {//修改设备配置信息
                handLockInfoModifyData(data);
                break;
            }
            case OGBL2Command.ORDER_SET_RES: {//设置指令响应
                handSetRes(data);
                break;
            }
            case OGBL2Command.ORDER_INFO: {//获得锁信息
                handLockInfoCommand(data);
                break;
            }
            case OGBL2Command.ORDER_GET_KEY: {//获得锁的秘钥
                handGetKeyCommand(mac, data);
                break;
            }
            case OGBL2Command.ORDER_UN_LOCK: {//开锁
                handOpenCommand(data);
                break;
            }
            case OGBL2Command.ORDER_LOCK_CLOSE: {//上锁
                handLockCloseCommand(data);
                break;
            }
        }
    }

    public static final String ACTION_BLE_U_LOCK_INFO_MODIFY = "com.pgt.lock.ble.gprs.ACTION_BLE_U_LOCK_INFO_MODIFY";

    /**
     * 修改设备配置信息
     *
     * @param data
     */
    private void handLockInfoModifyData(byte[] data) {
        // Bytes 5 and 6 are a big-endian pack number and byte 7 the device type, so at least eight
        // bytes are required; 0x00 0x0A gives pack 10.
        if (data.length < 8) {
            return;
        }
        int pack = ((data[5] & 0xff) << 8) | (data[6] & 0xff);

        int deviceType = data[7] & 0xff;
        Intent intent = new Intent(ACTION_BLE_U_LOCK_INFO_MODIFY);
        intent.putExtra("pack", pack);
        intent.putExtra("deviceType", deviceType);
        sendLocalBroadcast(intent);
    }

    /**
     * 处理设置指令的响应
     *
     * @param data
     */
    private void handSetRes(byte[] data) {
        if (data.length < 6) {
            return;
        }
        // The reply echoes byte 5 of the device's message together with the fixed value 0xff.
        writeToDevice(OGBL2Command.getCRCUpRespCommand(mBLECommunicationKey, (byte) 0xff, data[5]));
    }

    /**
     * 请求固件的数据包
     *
     * @param data
     */
    private void handUpgradeFirmwarePack(byte[] data) {
        if (data.length < 8) {
            return;
        }
        // Big-endian pack number, so 0x01 0x00 asks for pack 256; it and the state byte go to
        // callbackTransmissionPack.
        int npack = ((data[5] & 0xff) << 8) | (data[6] & 0xff);
        int state = data[7] & 0xff;
        callbackTransmissionPack(npack, state);
    }

    /**
     * 处理固件信息请求的响应
     *
     * @param bs
     */
    public void onHandFirmwareDataCommand(byte[] bs) {
        byte[] npackBs = new byte[2];
        int index = 0;
        npackBs[index++] = bs[0];
        npackBs[index++] = bs[1];
        // The pack number is big-endian: 0x00 0x03 gives 3. The remaining 16 bytes are the pack's
        // payload.
        int nPack = ((npackBs[0] & 0xff) << 8) | (npackBs[1] & 0xff);
        Log.i(TAG, "onHandFirmwareDataCommand: 第几包数据=" + nPack);
        Log.i(TAG, "onHandFirmwareDataCommand:  固件信息=" + PrintUtil.toHexString(bs));
        // A resent copy of the pack just saved is not appended again, so a repeated notification
        // does not duplicate data.
        if (infoCurSavePack != nPack) {
            for (int i = 2; i < bs.length; i++) {
                dataBytes.add(bs[i]);
            }

            infoCurSavePack = nPack;
        }
        // Packs count from 0, so with totalPack 4 the transfer finishes on pack 3; every other
        // pack number only sends a progress broadcast.
        if (nPack == totalPack - 1) {
            // Clearing the flag sends later 20-byte notifications back through the normal decode
            // path.
            isGetInfo = false;
            byte[] realData = new byte[dataBytes.size()];
            for (int i = 0; i < realData.length; i++) {
                realData[i] = dataBytes.get(i);
            }
            int crc = com.soltavex.lib.utils.CRCUtil.calcCRC16(realData);
            Log.i(TAG, "onHandFirmwareDataCommand: 计算的CRC16=" + String.format("0x%02X", crc));
            if (crc == firmwareInfoCRC16) {
                //CRC 校验成功，数据正确
                int infoSize = dataBytes.size();
                // Trailing zero bytes are cut off: a buffer ending 0x41 0x42 0x00 0x00 keeps
                // everything up to 0x42. If every byte is zero the loop never breaks and infoSize
                // stays the full buffer size.
                for (int i = dataBytes.size() - 1; i >= 0; i--) {
                    if (dataBytes.get(i) != 0) {
                        infoSize = i + 1;
                        break;
                    }
                }
                byte[] info = new byte[infoSize];
                for (int i = 0; i < infoSize; i++) {
                    info[i] = dataBytes.get(i);
                }
                // The bytes are decoded with the platform default charset.
                String firmwareData = new String(info);
                Intent intent = new Intent(ACTION_BLE_BIKE_LOCK_FW_INFO);
                intent.putExtra(EXTRA_FIRMWARE_DATA, firmwareData);
                sendLocalBroadcast(intent);
                Log.i(TAG, "onHandFirmwareDataCommand: 获取到的固件信息=" + firmwareData);

            } else {
                // On a CRC mismatch the same trimmed string is still built and broadcast under
                // ACTION_BLE_BIKE_LOCK_FW_INFO; only the log message differs.
                int infoSize = dataBytes.size();
                for (int i = dataBytes.size() - 1; i >= 0; i--) {
                    if (dataBytes.get(i) != 0) {
                        infoSize = i + 1;
                        break;
                    }
                }
                byte[] info = new byte[infoSize];
                for (int i = 0; i < infoSize; i++) {
                    info[i] = dataBytes.get(i);
                }
                String firmwareData = new String(info);
                Intent intent = new Intent(ACTION_BLE_BIKE_LOCK_FW_INFO);
                intent.putExtra(EXTRA_FIRMWARE_DATA, firmwareData);
                sendLocalBroadcast(intent);
                Log.i(TAG, "onHandFirmwareDataCommand:获取到的CRC 和计算CRC 不一样");
            }
        } else {
            // The progress broadcast carries the pack just handled and the total, so a listener
            // can show how far the transfer has got.
            Intent intent = new Intent(ACTION_BLE_BIKE_LOCK_FW_INFO_ING);
            intent.putExtra(EXTRA_FIRMWARE_NPACK, nPack);
            intent.putExtra("firmware_total_pack", totalPack);
            sendLocalBroadcast(intent);
        }
    }

    /**
     * 处理固件相关数据
     *
     * @param data
     */
    private void handFirmwareData(byte[] data) {
        // Fields run up to index 9, so at least ten bytes are needed.
        if (data.length < 10) {
            return;
        }
        int index = 0;
        byte[] npackByte = new byte[2];
        npackByte[index++] = data[5];
        npackByte[index++] = data[6];
        // totalPack comes from bytes 5 and 6, big-endian: 0x00 0x04 means four packs, numbered 0
        // to 3.
        totalPack = ((npackByte[0] & 0xff) << 8) | (npackByte[1] & 0xff);
        index = 0;
        byte[] crcByte = new byte[2];
        crcByte[index++] = data[7];
        crcByte[index++] = data[8];
        // Bytes 7 and 8 hold the expected CRC, big-endian, kept for the check after the last pack.
        firmwareInfoCRC16 = ((crcByte[0] & 0xff) << 8) | (crcByte[1] & 0xff);
        byte deviceType = data[9];
        Log.i(TAG, "handFirmwareData: totalPack=" + totalPack);
        Log.i(TAG, "handFirmwareData: firmwareInfoCRC16 =" + String.format("0x%02X", firmwareInfoCRC16));
        Log.i(TAG, "handFirmwareData: deviceType=" + deviceType);
        // Asking for pack 0 also sets isGetInfo, so the reply packets are routed to
        // onHandFirmwareDataCommand.
        sendGetFirmwareInfoDetail(0, deviceType);
    }
    /*********************发送指令*******************************/

    /**
     * 发送固件信息
     *
     * @param npack
     * @param deviceType
     * @return
     */
    public byte[] sendGetFirmwareInfoDetail(int npack, byte deviceType) {
        // The flag is set before writing so that a reply arriving right after the write is already
        // routed to the firmware path.
        isGetInfo = true;
        return writeToDevice(OGBL2Command.getCRCFirmwareInfoDetail(mBLECommunicationKey, npack, deviceType));
    }

    /**
     * 处理获取锁状态
     *
     * @param data
     */
    public void handLockInfoCommand(byte[] data) {
        // Status, power and old take bytes 5 to 7 and the timestamp bytes 8 to 11, so twelve bytes
        // are the minimum; any byte 12 is optional.
        if (data.length < 12) {
            return;
        }
        int index = 0;
        byte status = data[5];
        byte power = data[6];
        byte old = data[7];
        byte[] deviceStateByte = new byte[4];
        deviceStateByte[index++] = data[8];
        deviceStateByte[index++] = data[9];
        deviceStateByte[index++] = data[10];
        deviceStateByte[index++] = data[11];
        // The four bytes are read big-endian: 0x00 0x00 0x01 0x00 gives 256.
        long timestamp = ((deviceStateByte[0] & 0xff) << 24)
                | ((deviceStateByte[1] & 0xff) << 16)
                | ((deviceStateByte[2] & 0xff) << 8)
                | (deviceStateByte[3] & 0xff);

        Intent intent = new Intent(ACTION_OBL2_INFO);
        // Each byte is cast to int with its sign kept, so 0xFF arrives in the extra as -1.
        intent.putExtra(EXTRA_LOCK_STATUS, (int) status);
        intent.putExtra(EXTRA_LOCK_POWER, (int) power);
        intent.putExtra(EXTRA_LOCK_OLD, (int) old);
        intent.putExtra(EXTRA_LOCK_INFO_TIMESTAMP, timestamp);
        if (data.length > 12) {
            // Bike locks add the bike's battery after the timestamp.
            intent.putExtra("bike_power", (int) data[12]);
        }
        sendLocalBroadcast(intent);
    }

    /**
     * 处理获取key 的指令
     *
     * @param mac
     * @param data
     */
    public void handGetKeyCommand(String mac, byte[] data) {
        if (data.length < 6) {
            return;
        }
        // The single key byte replaces mBLECommunicationKey and is used by every later command
        // built with that field.
        mBLECommunicationKey = data[5];
        Intent intent = new Intent("com.soltavex.ble.library.ACTION_BLE_OPT_GET_KEY_WITH_MAC");
        intent.putExtra("mac", mac);
        intent.putExtra("ckey", mBLECommunicationKey);
        sendLocalBroadcast(intent);
    }

    /**
     * 处理开锁
     *
     * @param data
     */
    public void handOpenCommand(byte[] data) {
        // Status is byte 5 and the timestamp bytes 6 to 9, so at least ten bytes are needed.
        if (data.length < 10) {
            return;
        }
        // The acknowledgement is written before the payload is parsed or broadcast.
        sendResOpenCommand();
        int index = 0;
        byte status = data[5];
        byte[] timestampByte = new byte[4];
        timestampByte[index++] = data[6];
        timestampByte[index++] = data[7];
        timestampByte[index++] = data[8];
        timestampByte[index++] = data[9];
        long timestamp = ((timestampByte[0] & 0xff) << 24)
                | ((timestampByte[1] & 0xff) << 16)
                | ((timestampByte[2] & 0xff) << 8)
                | (timestampByte[3] & 0xff);
        Intent intent = new Intent(ACTION_OGBL2_OPEN);
        intent.putExtra(EXTRA_LOCK_STATUS, (int) status);
        intent.putExtra("timestamp", timestamp);
        sendLocalBroadcast(intent);
    }

    /**
     * 处理上锁
     *
     * @param data
     */
    public void handLockCloseCommand(byte[] data) {
        // Status at byte 5 plus two four-byte timestamps at 6 to 9 and 10 to 13 require fourteen
        // bytes.
        if (data.length < 14) {
            return;
        }
        int index = 0;
        byte status = data[5];
        byte[] openTimestampByte = new byte[4];
        openTimestampByte[index++] = data[6];
        openTimestampByte[index++] = data[7];
        openTimestampByte[index++] = data[8];
        openTimestampByte[index++] = data[9];
        long openTimestamp = ((openTimestampByte[0] & 0xff) << 24)
                | ((openTimestampByte[1] & 0xff) << 16)
                | ((openTimestampByte[2] & 0xff) << 8)
                | (openTimestampByte[3] & 0xff);
        byte[] closeTimestampByte = new byte[4];
        index = 0;
        closeTimestampByte[index++] = data[10];
        closeTimestampByte[index++] = data[11];
        closeTimestampByte[index++] = data[12];
        closeTimestampByte[index++] = data[13];
        long closeTimestamp = ((closeTimestampByte[0] & 0xff) << 24)
                | ((closeTimestampByte[1] & 0xff) << 16)
                | ((closeTimestampByte[2] & 0xff) << 8)
                | (closeTimestampByte[3] & 0xff);

        Intent intent = new Intent(ACTION_OGBL2_CLOSE);
        intent.putExtra(EXTRA_LOCK_STATUS, (int) status);
        intent.putExtra("openTimestamp", openTimestamp);
        // The close timestamp is stored under the key "openTime", so a receiver reading the close
        // time must use that key.
        intent.putExtra("openTime", closeTimestamp);
        sendLocalBroadcast(intent);
        // The close acknowledgement is written only after the broadcast has been sent.
        writeToDevice(OGBL2Command.getCRCLockResCommand(mBLECommunicationKey));
    }

    /**
     * 发送获取key 的指令
     *
     * @param key
     * @return
     */
    public byte[] sendGetKeyCommand(String key) {

        // This command is built from the key string alone, without mBLECommunicationKey, since its
        // reply is what sets that field.
        byte[] data = OGBL2Command.getCRCKeyCommand(key);
        Log.i(TAG, "sendGetKeyCommand: 发送的指令" + PrintUtil.toHexString(data));

        return writeToDevice(data);
    }

    /**
     * 发送开锁
     *
     * @param codeNumber
     * @param timestamp
     * @return
     */
    public byte[] sendOpenCommand(int codeNumber, long timestamp) {
        return writeToDevice(OGBL2Command.getCRCOpenCommand(codeNumber, mBLECommunicationKey, timestamp));
    }

    /**
     * 发送上锁
     *
     * @return
     */
    public byte[] sendShutDown() {
        return writeToDevice(OGBL2Command.getCRCShutDown(mBLECommunicationKey));
    }

    /**
     * 发送开锁的响应
     *
     * @return
     */
    public byte[] sendResOpenCommand() {
        return writeToDevice(OGBL2Command.getCRCOpenResCommand(mBLECommunicationKey));
    }

    /**
     * 获取锁的信息
     *
     * @return
     */
    public byte[] sendGetLockInfoCommand() {
        return writeToDevice(OGBL2Command.getCRCInfoCommand(mBLECommunicationKey));
    }

    /**
     * 源信息
     *
     * @param nPack   包
     * @param detail 源
     * @return
     */
    public byte[] sendUpgradeFwDetail(int nPack, byte[] detail) {
        // Upgrade data packs are built from the pack number and bytes only, without the
        // communication key.
        return writeToDevice(OGBL2Command.getCRCUpDetailCommand(nPack, detail));
    }

    /**
     * 数据包的信息，用来识别初始位置
     *
     * @param totalPack 总包
     * @param crc16 CRC
     * @param deviceType
     * @param updateKey 升级key
     * @return
     */
    @Override
    public byte[] sendUpdateFirmwareCommand(int totalPack, int crc16, byte deviceType, String updateKey) {
        // The key, pack count, CRC, device type and upgrade key are all handed to OGBL2Command to
        // build one command.
        return writeToDevice(OGBL2Command.getCRCUpCommand(mBLECommunicationKey, totalPack, crc16, deviceType, updateKey));
    }

    /**
     * 获取固件信息
     *
     * @return
     */
    public byte[] sendGetFirmwareInfo() {
        // The buffer and the last saved pack number are reset here, so each info transfer starts
        // empty.
        dataBytes.clear();
        infoCurSavePack = -1;
        // The request is sent only after the reset, so the first reply finds an empty buffer.
        return writeToDevice(OGBL2Command.getCRCFirmwareInfo(mBLECommunicationKey));
    }

        /**
         * 发送修改设备配置的信息的指令
         *
         * @param totalPack
         * @param crc16
         * @return
         */
        public byte[] sendConfigModifyCommand(int totalPack, int crc16,byte deviceType) {
            // Unlike the other senders, this command is built by CommandUtil rather than
            // OGBL2Command.
            return writeToDevice(CommandUtil.getModifyConfigCommand(mBLECommunicationKey,totalPack, crc16,deviceType));
        }

    /**
     * Lets a component bound in the same process reach this service instance directly through
     * getService.
     */
    public class LocalBinder extends Binder {
        public UService getService() {
            return UService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns the same LocalBinder instance.
        return mBinder;
    }

    /**
     * Created with the service, so it is set before onBind can run.
     */
    private IBinder mBinder = new LocalBinder();
}
