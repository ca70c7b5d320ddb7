package com.soltavex.production.check.utils;

import com.soltavex.lib.utils.CRCUtil;

import java.nio.charset.StandardCharsets;

/**
 * Splits a settings text ("KEY:VAL,...") into the packs a device takes, the same way OssUtils
 * splits a firmware file: 16-byte packs, the last one padded with zeros, and the CRC16 over the
 * padded whole.
 */
public class DataUtils {
    public static final int PACK_LEN = 16;

    public static class Pack {
        public int totalPack;
        public int crc;
        public byte[][] pack;
    }

    public static Pack unPack(String content) {
        byte[] data = content.getBytes(StandardCharsets.UTF_8);
        Pack result = new Pack();
        result.totalPack = (data.length + PACK_LEN - 1) / PACK_LEN;
        byte[] padded = new byte[result.totalPack * PACK_LEN];
        System.arraycopy(data, 0, padded, 0, data.length);
        result.crc = CRCUtil.calcCRC16(padded);
        result.pack = new byte[result.totalPack][PACK_LEN];
        for (int i = 0; i < result.totalPack; i++) {
            System.arraycopy(padded, i * PACK_LEN, result.pack[i], 0, PACK_LEN);
        }
        return result;
    }
}
