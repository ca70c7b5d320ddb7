package com.soltavex.ble.library.utils;

/**
 * Commands that change the lock's configuration.
 */
public class CommandUtil {

    /**
     * Announces a configuration transfer: the number of packs and the CRC16 of their data; the
     * lock then asks for each pack.
     */
    public static byte[] getModifyConfigCommand(byte key, int totalPack, int crc16, byte deviceType) {
        return OGBL2Command.getCRCModifyConfigCommand(key, totalPack, crc16, deviceType);
    }
}
