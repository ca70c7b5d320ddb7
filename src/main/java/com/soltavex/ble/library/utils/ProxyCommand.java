package com.soltavex.ble.library.utils;

import java.util.Random;

/**
 * Commands of the horse locks, the U-lock and the gearbox (BLEBikeServiceProxy), in the frame of
 * {@link BikeLockCommand}: {@code FE r key cmd len payload CRC16}, byte 1 sent as r + 0x32, every
 * byte from index 2 XORed with r, CRC16 (high byte first) over the encoded bytes. The key byte is
 * the communication key the device gave in the key exchange (0 before it). Replies and reports of
 * the device come in the same frame.
 *
 * <pre>
 * cmd   app to device                         device to app
 * 0x11  key: 8 bytes of the device key        [ckey]; a wrong key gets no answer
 * 0x21  open: code(4) time(4)                 [status time(4)], acknowledged by 0x21 with len 0
 * 0x22  (close acknowledgement, len 0)        [status openTime(4) rideSeconds(4)] when locked by hand
 * 0x31  lock status                           [status(0 locked, 1 open) power old time(4)]
 *                                             power: battery % or volts x10, by device
 * 0x61  setting: light speedMode 0 0 0        [operation: 1 light, 2 speed mode, 3 speed limits]
 *       slow medium fast (1 byte each, 0 = unchanged)
 * 0x62  external lock control [type]          [type status]
 * 0x63  electric car information              [battery% gear speed(2) odometer(4) range(4)]
 * 0x64  log on [type]                         log text, one frame per line while on
 * 0x65  log off
 * 0x71  gearbox total gears [n]               [result]
 * 0x72  gear up-position [gear position(2)]   [result]
 * 0x73  gear down-position [gear position(2)] [result]
 * 0x74  motor protection threshold [t(2)]     [result]
 * 0x75  switch to gear [gear]                 [result], then 0x79
 * 0x76  fine adjustment [1 forward, 2 back]   [result], then 0x79
 * 0x77  current gear                          [gear]
 * 0x78  lift gear [1 up, 2 down]              [result], then 0x79
 * 0x79                                        status [backV(2) forwardV(2) gear state] (volts x10)
 * 0x90  shut down                             (the device powers off)
 * 0xF0  upgrade: packs(2) crc(2) type key(8)   0xF1 [pack(2) state]: 0 asks for the pack, 1 done,
 *                                             2 refused, 3 bad file
 * 0xF5  end upgrade mode                      (the device restarts on the new firmware)
 * 0xFA  firmware info                         [totalPack(2) crc(2) deviceType], then 0xFB
 * 0xFB  info pack addr(2) deviceType          raw pack: CRC16(2) pack(2) 16 bytes of the text
 * 0xFD  config: packs(2) crc(2) type          [pack(2) type], asking for each pack; 0xFF [packs]
 *                                             when done, acknowledged by 0xFF [0xFF pack]
 * (raw) pack of an upgrade or a config: CRC16(2) pack(2) data(16) (OGBL2Command.getCRCUpDetailCommand)
 * </pre>
 * The key, open, close, status, shutdown, firmware-info, upgrade and config requests are those of
 * OGBL2Command and CommandUtil. Results: 0 success.
 */
public class ProxyCommand {
    public final static byte ORDER_SETTING = 0x61;
    public final static byte ORDER_OUT_LOCK = 0x62;
    public final static byte ORDER_CAR_INFO = 0x63;
    public final static byte ORDER_LOG = 0x64;
    public final static byte ORDER_NO_LOG = 0x65;
    public final static byte ORDER_TOTAL_GEAR = 0x71;
    public final static byte ORDER_GEAR_VALUE = 0x72;
    public final static byte ORDER_GEAR_VALUE_TWO = 0x73;
    public final static byte ORDER_THRESHOLD = 0x74;
    public final static byte ORDER_SWITCH_GEAR = 0x75;
    public final static byte ORDER_FINE_ADJUST = 0x76;
    public final static byte ORDER_CURRENT_GEAR = 0x77;
    public final static byte ORDER_LIFT_GEAR = 0x78;
    public final static byte ORDER_GEAR_STATUS = 0x79;
    public final static byte ORDER_END_UPGRADE = (byte) 0xF5;

    public static byte[] getCRCSettingCommand(byte key, int light, int speedMode, int a, int b, int c,
                                              int slow, int medium, int fast) {
        return getCRCCommand(key, ORDER_SETTING, (byte) light, (byte) speedMode, (byte) a, (byte) b,
                (byte) c, (byte) slow, (byte) medium, (byte) fast);
    }

    public static byte[] getCRCOutLockCommand(byte key, int type) {
        return getCRCCommand(key, ORDER_OUT_LOCK, (byte) type);
    }

    public static byte[] getCRCCarInfoCommand(byte key) {
        return getCRCCommand(key, ORDER_CAR_INFO);
    }

    public static byte[] getCRCLogCommand(byte key, byte type) {
        return getCRCCommand(key, ORDER_LOG, type);
    }

    public static byte[] getCRCNoLogCommand(byte key) {
        return getCRCCommand(key, ORDER_NO_LOG);
    }

    public static byte[] getCRCEndUpgradeCommand(byte key) {
        return getCRCCommand(key, ORDER_END_UPGRADE);
    }

    public static byte[] getCRCTotalGearCommand(byte key, int total) {
        return getCRCCommand(key, ORDER_TOTAL_GEAR, (byte) total);
    }

    public static byte[] getCRCGearValueCommand(byte key, boolean up, int gear, int position) {
        return getCRCCommand(key, up ? ORDER_GEAR_VALUE : ORDER_GEAR_VALUE_TWO, (byte) gear,
                (byte) (position >> 8 & 0xFF), (byte) (position & 0xFF));
    }

    public static byte[] getCRCThresholdCommand(byte key, int threshold) {
        return getCRCCommand(key, ORDER_THRESHOLD, (byte) (threshold >> 8 & 0xFF), (byte) (threshold & 0xFF));
    }

    public static byte[] getCRCSwitchGearCommand(byte key, int gear) {
        return getCRCCommand(key, ORDER_SWITCH_GEAR, (byte) gear);
    }

    public static byte[] getCRCFineAdjustCommand(byte key, int direction) {
        return getCRCCommand(key, ORDER_FINE_ADJUST, (byte) direction);
    }

    public static byte[] getCRCCurrentGearCommand(byte key) {
        return getCRCCommand(key, ORDER_CURRENT_GEAR);
    }

    public static byte[] getCRCLiftGearCommand(byte key, int direction) {
        return getCRCCommand(key, ORDER_LIFT_GEAR, (byte) direction);
    }

    private static byte[] getCRCCommand(byte key, byte order, byte... payload) {
        Random r = new Random();
        byte[] temp = new byte[5 + payload.length];
        temp[0] = (byte) 0xFE;
        temp[1] = (byte) (r.nextInt(255) & 0xFF);
        temp[2] = key;
        temp[3] = order;
        temp[4] = (byte) payload.length;
        System.arraycopy(payload, 0, temp, 5, payload.length);
        return BikeLockCommand.getXorCRCCommand(temp);
    }
}
