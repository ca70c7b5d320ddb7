package com.soltavex.ble.library.utils;

import com.soltavex.lib.utils.CRCUtil;

import java.util.Random;

/**
 * The scooter's frames, in the frame style of BikeLockCommand:
 * {@code FE r key cmd len payload CRC16}. Byte 1 is sent as r + 0x32, every byte from index 2 is
 * XORed with r, and the big-endian CRC16 covers the encoded bytes. The device answers in the same
 * style; its replies are listed with each command (payload offsets count from byte 5 of the
 * decoded frame).
 * <p>
 * Replies that carry info (firmware info, battery info) announce {@code total(2) crc(2) type}
 * and are then pulled pack by pack with {@link #ORDER_FIRMWARE_INFO_DETAIL}; each pack comes back
 * as a raw 20-byte notification {@code CRC16(2) npack(2) data(16)}, the CRC over bytes 2..19.
 * Transfers (firmware, config text) start with {@link #ORDER_TRANSMISSION}; the device then asks
 * for each pack with {@link #ORDER_TRANSMISSION_REQUEST} and gets it in
 * {@link #ORDER_TRANSMISSION_DATA}. Log lines come as raw text notifications (no frame).
 */
public class ScooterCommand {

    /** app: key text (ASCII); device: result(1 = accepted, 0 = refused) ckey */
    public final static byte ORDER_GET_KEY = (byte) 0x11;
    /** device only: error code (1 CRC error, 2 no key yet, 3 wrong key, 4 scooter does not respond) */
    public final static byte ORDER_ERROR = (byte) 0x10;
    /** app: userId(4) time(4), or no payload to acknowledge the report; device report: status time(4) */
    public final static byte ORDER_OPEN = (byte) 0x21;
    /** app: 0x01, or no payload to acknowledge the report; device report: status duration(4, s) mileage(4, m) */
    public final static byte ORDER_CLOSE = (byte) 0x22;
    /** app: -; device: power(%) speedMode speed(km/h) mileage(2) remaining mileage(2) */
    public final static byte ORDER_SCOOTER_INFO = (byte) 0x31;
    /** app: on(1)/off(0) deviceType; device: log lines as raw text notifications */
    public final static byte ORDER_LOG = (byte) 0x41;
    /** app: light speedMode set3 set4 (0 unchanged; light 1 off, 2 on; speed mode 1..3); device: the four in force */
    public final static byte ORDER_SCOOTER_SET = (byte) 0x61;
    /** app: speedLimit(1 on, 0 off) cfg2 cfg3 cfg4 cfg5 maxSpeed(km/h, 0 = default); device: the six in force */
    public final static byte ORDER_SCOOTER_CONFIG = (byte) 0x62;
    /** app: -; device: result(1 done) */
    public final static byte ORDER_RGB_TEST = (byte) 0x71;
    /** app: the five lantern light values; device: the five in force */
    public final static byte ORDER_COLOR_LIGHT = (byte) 0x72;
    /** app: lock(low nibble, 1 battery) | 0x10 to lock, else unlock; device: id(0x20 | lock) state(0x10 locked, 0x11 unlocked, 0x02 timeout) */
    public final static byte ORDER_OUT_LOCK = (byte) 0x81;
    /** app: -; device: as ORDER_OUT_LOCK for the battery lock (id 0x21) */
    public final static byte ORDER_BATTERY_LOCK_STATE = (byte) 0x82;
    /** app (the screens name the code): state(1 off, 2 on); device: voltage(2, mV) state version(ASCII) */
    public final static byte ORDER_POWER = (byte) 0x91;
    /** app: type(0 firmware, 1 config text) total(2) crc(2) deviceType updateKey(ASCII) */
    public final static byte ORDER_TRANSMISSION = (byte) 0xF0;
    /** device only: npack(2) type, the pack it wants next */
    public final static byte ORDER_TRANSMISSION_REQUEST = (byte) 0xF1;
    /** app: npack(2) data */
    public final static byte ORDER_TRANSMISSION_DATA = (byte) 0xF2;
    /** app: -; device: total(2) crc(2) deviceType, then packs of battery info */
    public final static byte ORDER_BATTERY_INFO = (byte) 0xF8;
    /** app: -; device: total(2) crc(2) deviceType, then packs of the "KEY:VALUE," info text */
    public final static byte ORDER_FIRMWARE_INFO = (byte) 0xFA;
    /** app: npack(2) deviceType; device: the raw 20-byte pack */
    public final static byte ORDER_FIRMWARE_INFO_DETAIL = (byte) 0xFB;

    public final static byte TRANSMISSION_FIRMWARE = 0x00;
    public final static byte TRANSMISSION_CONFIG = 0x01;

    public static byte[] getCRCKeyCommand(String key) {
        return getXorCRCCommand((byte) 0, ORDER_GET_KEY, key.getBytes());
    }

    public static byte[] getCRCOpenCommand(byte ckey, int userId, long time) {
        return getXorCRCCommand(ckey, ORDER_OPEN, new byte[]{
                (byte) (userId >> 24), (byte) (userId >> 16), (byte) (userId >> 8), (byte) userId,
                (byte) (time >> 24), (byte) (time >> 16), (byte) (time >> 8), (byte) time});
    }

    public static byte[] getCRCCloseCommand(byte ckey) {
        return getXorCRCCommand(ckey, ORDER_CLOSE, new byte[]{0x01});
    }

    public static byte[] getCRCOpenResCommand(byte ckey) {
        return getXorCRCCommand(ckey, ORDER_OPEN, new byte[0]);
    }

    public static byte[] getCRCCloseResCommand(byte ckey) {
        return getXorCRCCommand(ckey, ORDER_CLOSE, new byte[0]);
    }

    public static byte[] getCRCPowerCommand(byte ckey, byte order, byte state) {
        return getXorCRCCommand(ckey, order, new byte[]{state});
    }

    public static byte[] getCRCScooterInfoCommand(byte ckey) {
        return getXorCRCCommand(ckey, ORDER_SCOOTER_INFO, new byte[0]);
    }

    public static byte[] getCRCFirmwareInfo(byte ckey) {
        return getXorCRCCommand(ckey, ORDER_FIRMWARE_INFO, new byte[0]);
    }

    public static byte[] getCRCBatteryInfo(byte ckey) {
        return getXorCRCCommand(ckey, ORDER_BATTERY_INFO, new byte[0]);
    }

    public static byte[] getCRCFirmwareInfoDetail(byte ckey, int npack, byte deviceType) {
        return getXorCRCCommand(ckey, ORDER_FIRMWARE_INFO_DETAIL,
                new byte[]{(byte) (npack >> 8), (byte) npack, deviceType});
    }

    public static byte[] getCRCTransmissionCommand(byte ckey, byte type, int totalPack, int crc,
                                                   byte deviceType, String updateKey) {
        byte[] keyBytes = updateKey == null ? new byte[0] : updateKey.getBytes();
        byte[] payload = new byte[6 + keyBytes.length];
        payload[0] = type;
        payload[1] = (byte) (totalPack >> 8);
        payload[2] = (byte) totalPack;
        payload[3] = (byte) (crc >> 8);
        payload[4] = (byte) crc;
        payload[5] = deviceType;
        System.arraycopy(keyBytes, 0, payload, 6, keyBytes.length);
        return getXorCRCCommand(ckey, ORDER_TRANSMISSION, payload);
    }

    public static byte[] getCRCTransmissionData(byte ckey, int npack, byte[] data) {
        byte[] payload = new byte[2 + data.length];
        payload[0] = (byte) (npack >> 8);
        payload[1] = (byte) npack;
        System.arraycopy(data, 0, payload, 2, data.length);
        return getXorCRCCommand(ckey, ORDER_TRANSMISSION_DATA, payload);
    }

    public static byte[] getCRCLogCommand(byte ckey, boolean on, byte deviceType) {
        return getXorCRCCommand(ckey, ORDER_LOG, new byte[]{(byte) (on ? 1 : 0), deviceType});
    }

    public static byte[] getCRCScooterSetCommand(byte ckey, int light, int speedMode, int set3, int set4) {
        return getXorCRCCommand(ckey, ORDER_SCOOTER_SET,
                new byte[]{(byte) light, (byte) speedMode, (byte) set3, (byte) set4});
    }

    public static byte[] getCRCScooterConfigCommand(byte ckey, int speedLimit, int cfg2, int cfg3,
                                                    int cfg4, int cfg5, int maxSpeed) {
        return getXorCRCCommand(ckey, ORDER_SCOOTER_CONFIG, new byte[]{(byte) speedLimit,
                (byte) cfg2, (byte) cfg3, (byte) cfg4, (byte) cfg5, (byte) maxSpeed});
    }

    public static byte[] getCRCOutLockCommand(byte ckey, int control) {
        return getXorCRCCommand(ckey, ORDER_OUT_LOCK, new byte[]{(byte) control});
    }

    public static byte[] getCRCBatteryLockStateCommand(byte ckey) {
        return getXorCRCCommand(ckey, ORDER_BATTERY_LOCK_STATE, new byte[0]);
    }

    public static byte[] getCRCRGBLightTestCommand(byte ckey) {
        return getXorCRCCommand(ckey, ORDER_RGB_TEST, new byte[0]);
    }

    public static byte[] getCRCColorLightCommand(byte ckey, int v1, int v2, int v3, int v4, int v5) {
        return getXorCRCCommand(ckey, ORDER_COLOR_LIGHT,
                new byte[]{(byte) v1, (byte) v2, (byte) v3, (byte) v4, (byte) v5});
    }

    /** FE r key cmd len payload, encoded, with the CRC16 appended */
    public static byte[] getXorCRCCommand(byte ckey, byte cmd, byte[] payload) {
        byte[] temp = new byte[5 + payload.length];
        temp[0] = (byte) 0xFE;
        temp[1] = (byte) (new Random().nextInt(255) & 0xFF);
        temp[2] = ckey;
        temp[3] = cmd;
        temp[4] = (byte) payload.length;
        System.arraycopy(payload, 0, temp, 5, payload.length);
        byte[] out = new byte[temp.length + 2];
        out[0] = temp[0];
        out[1] = (byte) (temp[1] + 0x32);
        for (int i = 2; i < temp.length; i++) {
            out[i] = (byte) (temp[i] ^ temp[1]);
        }
        int crc = CRCUtil.calcCRC16(java.util.Arrays.copyOf(out, temp.length));
        out[temp.length] = (byte) (crc >> 8 & 0xFF);
        out[temp.length + 1] = (byte) (crc & 0xFF);
        return out;
    }
}
