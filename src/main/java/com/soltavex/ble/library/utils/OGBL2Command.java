package com.soltavex.ble.library.utils;

import com.soltavex.lib.utils.CRCUtil;

/**
 * The lock's commands: those of BikeLockCommand (key, open, close, info, old data, firmware
 * information) plus the upgrade and configuration transfers, in the same frame:
 * FE, random, communication key, command, payload length, payload, CRC16.
 */
public class OGBL2Command extends BikeLockCommand {

    public final static byte ORDER_UPGRADE = (byte) 0xF0;        //升级: 总包数, CRC, 设备类型, 升级key
    public final static byte ORDER_MODIFY_CONFIG = (byte) 0xFD;  //修改设备配置: 总包数, CRC, 设备类型
    public final static byte ORDER_SET_RES = (byte) 0xFF;        //设置指令的响应

    public static byte[] getCRCUpCommand(byte key, int totalPack, int crc16, byte deviceType, String updateKey) {
        byte[] temp = getPayloadCommand(key, ORDER_UPGRADE, 13);
        temp[5] = (byte) (totalPack >> 8 & 0xFF);
        temp[6] = (byte) (totalPack & 0xFF);
        temp[7] = (byte) (crc16 >> 8 & 0xFF);
        temp[8] = (byte) (crc16 & 0xFF);
        temp[9] = deviceType;
        // the key field is fixed at 8 bytes, as in the key command
        for (int i = 0; i < updateKey.length() && i < 8; i++) {
            temp[10 + i] = (byte) updateKey.charAt(i);
        }
        return getXorCRCCommand(temp);
    }

    public static byte[] getCRCModifyConfigCommand(byte key, int totalPack, int crc16, byte deviceType) {
        byte[] temp = getPayloadCommand(key, ORDER_MODIFY_CONFIG, 5);
        temp[5] = (byte) (totalPack >> 8 & 0xFF);
        temp[6] = (byte) (totalPack & 0xFF);
        temp[7] = (byte) (crc16 >> 8 & 0xFF);
        temp[8] = (byte) (crc16 & 0xFF);
        temp[9] = deviceType;
        return getXorCRCCommand(temp);
    }

    public static byte[] getCRCUpRespCommand(byte key, byte crc, byte pack) {
        byte[] temp = getPayloadCommand(key, ORDER_SET_RES, 2);
        temp[5] = crc;
        temp[6] = pack;
        return getXorCRCCommand(temp);
    }

    /**
     * One pack of an upgrade or configuration transfer, sent as it is (no key, no XOR): CRC16 of
     * the rest (high byte first), the pack number, then the 16 data bytes, zero-padded. The lock
     * sends the packs of its firmware information in the same form (CRCUtil.CheckFirstCRC16).
     */
    public static byte[] getCRCUpDetailCommand(int nPack, byte[] detail) {
        byte[] body = new byte[18];
        body[0] = (byte) (nPack >> 8 & 0xFF);
        body[1] = (byte) (nPack & 0xFF);
        System.arraycopy(detail, 0, body, 2, Math.min(detail.length, 16));
        int crc = CRCUtil.calcCRC16(body);
        byte[] temp = new byte[20];
        temp[0] = (byte) (crc >> 8 & 0xFF);
        temp[1] = (byte) (crc & 0xFF);
        System.arraycopy(body, 0, temp, 2, body.length);
        return temp;
    }

    private static byte[] getPayloadCommand(byte key, byte order, int payload) {
        byte[] temp = new byte[5 + payload];
        System.arraycopy(getCommand(key, order, (byte) payload), 0, temp, 0, 5);
        return temp;
    }
}
