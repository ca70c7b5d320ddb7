package com.soltavex.ble.library.utils;

/**
 * The scooter's commands, in the frame of BikeLockCommand: FE, random, communication key, command,
 * payload length, payload, CRC16. From BikeLockCommand the scooter takes the key exchange (0x11),
 * open (0x21) and close (0x22) with their acknowledgements (no payload), the scooter info request
 * (0x31), firmware information (0xFA) and its packs (0xFB). The device answers in the same frame
 * (payloads below, from byte 5 of the decoded frame):
 * <ul>
 * <li>0x11: result (1 accepted, 0 wrong key), communication key</li>
 * <li>0x21 open report: status (1 open), time (4, s); the app acknowledges it</li>
 * <li>0x22 close report: status (1 closed), ride duration (4, s), ride mileage (4, m); acknowledged</li>
 * <li>0x31: power (%), speed mode, speed (km/h), mileage (2, km), remaining mileage (2, km)</li>
 * <li>0xFA / 0xF8 / 0xF7: total packs (2), CRC16 (2), device type; the packs are then pulled with 0xFB
 * and come back raw as OGBL2Command.getCRCUpDetailCommand builds them (firmware information is
 * "KEY:VALUE," text, battery information raw bytes)</li>
 * <li>{@link #ORDER_TRANSMISSION_REQUEST}: the pack it wants next (2), the transfer type; the app
 * sends that pack raw (OGBL2Command.getCRCUpDetailCommand)</li>
 * <li>the other commands: see each code. Log lines arrive as raw text notifications.</li>
 * </ul>
 */
public class ScooterCommand extends BikeLockCommand {

    /** device only: error (1 CRC error, 2 no communication key yet, 3 wrong key, 4 scooter does not respond) */
    public final static byte ORDER_ERROR = (byte) 0x10;
    /** app: on (1) / off (0), device type; the device sends or stops its log lines */
    public final static byte ORDER_LOG = (byte) 0x41;
    /** app: light (1 off, 2 on), speed mode (1..3), set3, set4 (0 each: unchanged); device: the four in force */
    public final static byte ORDER_SCOOTER_SET = (byte) 0x61;
    /** app: speed limit (1 on, 0 off), cfg2..cfg5, max speed (km/h, 0 default); device: the six in force */
    public final static byte ORDER_SCOOTER_CONFIG = (byte) 0x62;
    /** app: -; device: result (1 done) */
    public final static byte ORDER_RGB_TEST = (byte) 0x71;
    /** app: the five values of the lantern light dialog; device: the five in force */
    public final static byte ORDER_COLOR_LIGHT = (byte) 0x72;
    /** app: lock number (low nibble, 1 battery) | 0x10 to lock, else unlock;
     *  device: id (0x20 | lock number), state (0x10 locked, 0x11 unlocked, 0x02 timeout: no such lock) */
    public final static byte ORDER_OUT_LOCK = (byte) 0x81;
    /** app: -; device: as ORDER_OUT_LOCK, for the battery lock (id 0x21) */
    public final static byte ORDER_BATTERY_LOCK_STATE = (byte) 0x82;
    /** app (the screens give this code): power state (1 off, 2 on); device: voltage (2, mV), power state, version (text) */
    public final static byte ORDER_POWER = (byte) 0x91;
    /** app: type, total packs (2), CRC16 (2), device type (or the part the firmware is for: 3 controller,
     *  4 meter), update key (8) */
    public final static byte ORDER_TRANSMISSION = (byte) 0xF3;
    /** device only: pack number (2), type */
    public final static byte ORDER_TRANSMISSION_REQUEST = (byte) 0xF1;
    /** app: -; device: as ORDER_FIRMWARE_INFO, battery information */
    public final static byte ORDER_BATTERY_INFO = (byte) 0xF8;
    /** app: part (1 IoT functions, 2 CAN bus, 3 controller, 4 meter); device: as ORDER_FIRMWARE_INFO,
     *  that part's information ("KEY:VALUE," text), or ORDER_ERROR 4 when the part does not answer */
    public final static byte ORDER_PART_INFO = (byte) 0xF7;
    /** app: time (4, s); device: its clock now (4, s) */
    public final static byte ORDER_SYNC_TIME = (byte) 0x32;

    /** Transfer types: the firmware file, or a config text ("IP:..,PORT:..," / "APN:..,USER:..,"). */
    public final static byte TRANSMISSION_FIRMWARE = 0x00;
    public final static byte TRANSMISSION_CONFIG = 0x01;

    public static byte[] getCRCCloseCommand(byte ckey) {
        return getCRCPayloadCommand(ckey, ORDER_LOCK_CLOSE, (byte) 0x01);
    }

    public static byte[] getCRCBatteryInfo(byte ckey) {
        return getCRCPayloadCommand(ckey, ORDER_BATTERY_INFO);
    }

    public static byte[] getCRCTransmissionCommand(byte ckey, byte type, int totalPack, int crc16,
                                                   byte deviceType, String updateKey) {
        byte[] payload = new byte[14];
        payload[0] = type;
        payload[1] = (byte) (totalPack >> 8 & 0xFF);
        payload[2] = (byte) (totalPack & 0xFF);
        payload[3] = (byte) (crc16 >> 8 & 0xFF);
        payload[4] = (byte) (crc16 & 0xFF);
        payload[5] = deviceType;
        // the key field is fixed at 8 bytes, as in the key command
        for (int i = 0; updateKey != null && i < updateKey.length() && i < 8; i++) {
            payload[6 + i] = (byte) updateKey.charAt(i);
        }
        return getCRCPayloadCommand(ckey, ORDER_TRANSMISSION, payload);
    }

    public static byte[] getCRCPartInfoCommand(byte ckey, int part) {
        return getCRCPayloadCommand(ckey, ORDER_PART_INFO, (byte) part);
    }

    public static byte[] getCRCSyncTimeCommand(byte ckey, long time) {
        return getCRCPayloadCommand(ckey, ORDER_SYNC_TIME, (byte) (time >> 24), (byte) (time >> 16),
                (byte) (time >> 8), (byte) time);
    }

    public static byte[] getCRCLogCommand(byte ckey, boolean on, byte deviceType) {
        return getCRCPayloadCommand(ckey, ORDER_LOG, (byte) (on ? 1 : 0), deviceType);
    }

    public static byte[] getCRCScooterSetCommand(byte ckey, int light, int speedMode, int set3, int set4) {
        return getCRCPayloadCommand(ckey, ORDER_SCOOTER_SET, (byte) light, (byte) speedMode, (byte) set3, (byte) set4);
    }

    public static byte[] getCRCScooterConfigCommand(byte ckey, int speedLimit, int cfg2, int cfg3,
                                                    int cfg4, int cfg5, int maxSpeed) {
        return getCRCPayloadCommand(ckey, ORDER_SCOOTER_CONFIG, (byte) speedLimit, (byte) cfg2,
                (byte) cfg3, (byte) cfg4, (byte) cfg5, (byte) maxSpeed);
    }

    public static byte[] getCRCOutLockCommand(byte ckey, int control) {
        return getCRCPayloadCommand(ckey, ORDER_OUT_LOCK, (byte) control);
    }

    public static byte[] getCRCBatteryLockStateCommand(byte ckey) {
        return getCRCPayloadCommand(ckey, ORDER_BATTERY_LOCK_STATE);
    }

    public static byte[] getCRCRGBLightTestCommand(byte ckey) {
        return getCRCPayloadCommand(ckey, ORDER_RGB_TEST);
    }

    public static byte[] getCRCColorLightCommand(byte ckey, int red, int green, int blue, int white, int mode) {
        return getCRCPayloadCommand(ckey, ORDER_COLOR_LIGHT, (byte) red, (byte) green, (byte) blue, (byte) white, (byte) mode);
    }

    public static byte[] getCRCPowerCommand(byte ckey, byte order, byte state) {
        return getCRCPayloadCommand(ckey, order, state);
    }

    private static byte[] getCRCPayloadCommand(byte ckey, byte order, byte... payload) {
        byte[] temp = new byte[5 + payload.length];
        System.arraycopy(getCommand(ckey, order, (byte) payload.length), 0, temp, 0, 5);
        System.arraycopy(payload, 0, temp, 5, payload.length);
        return getXorCRCCommand(temp);
    }
}
