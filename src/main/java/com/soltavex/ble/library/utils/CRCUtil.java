package com.soltavex.ble.library.utils;

/**
 * Checks of the raw packs the lock sends (firmware information): the first two bytes hold the
 * CRC16 of the rest, high byte first.
 */
public class CRCUtil {

    public static boolean CheckFirstCRC16(byte[] data) {
        if (data == null || data.length < 3) {
            return false;
        }
        byte[] body = new byte[data.length - 2];
        System.arraycopy(data, 2, body, 0, body.length);
        int crc = com.soltavex.lib.utils.CRCUtil.calcCRC16(body);
        return crc == (((data[0] & 0xff) << 8) | (data[1] & 0xff));
    }
}
