/*
 * Reads fixed-offset fields from a raw advertisement byte array: MAC at bytes 7 to 12, status at
 * 13, power at 14 and 15, name at 16 to 21, timestamp at 22 to 25 and interval at 26 and 27, with
 * multi-byte numbers read big-endian.
 */
package com.soltavex.production.check.bean;

public class ScanRecordInfo {

    /**
     * Kept as passed, not copied; a getter whose byte range runs past the array's end throws
     * ArrayIndexOutOfBoundsException.
     */
    private byte[] scanRecord;

    public ScanRecordInfo(byte[] scanRecord){
        this.scanRecord = scanRecord;
    }

    /**
     * 获取广播中的mac地址
     *
     * @return mac地址
     */
    public byte[] getScanRecordMac() {
        byte[] mac = new byte[6];
        System.arraycopy(scanRecord, 7, mac, 0, mac.length);
        return mac;
    }

    /**
     * 获取广播中的信号强度
     *
     * @return 信号强度
     */
    public int getScanRecordPower() {
        byte[] bytes = new byte[2];
        System.arraycopy(scanRecord, 14, bytes, 0, bytes.length);
        // Unsigned 16-bit result: bytes 0x01 and 0x2C give 256 + 44 = 300, and the value is never
        // negative.
        return (((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF));
    }

    /**
     * 获取广播中的名称
     *
     * @return 设备名称
     */
    public byte[] getScanRecordName() {
        byte[] name = new byte[6];
        System.arraycopy(scanRecord, 16, name, 0, name.length);
        return name;
    }

    public byte getScanRecordStatus() {
        return scanRecord[13];
    }

    /**
     * 获取时间戳
     *
     * @return 时间戳
     */
    public int getScanRecordTimestamp() {
        byte[] bytes = new byte[4];
        System.arraycopy(scanRecord, 22, bytes, 0, bytes.length);
        // Bit 31 comes from byte 22, so a first byte of 0x80 or more yields a negative int.
        return (((bytes[0] & 0xFF) << 24) | ((bytes[1] & 0xFF) << 16) | ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF));
    }

    /**
     * 获取设置的时间间隔
     *
     * @return 时间间隔
     */
    public int getScanRecordOpenTime() {
        byte[] bytes = new byte[2];
        System.arraycopy(scanRecord, 26, bytes, 0, bytes.length);
        return (((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF));
    }
}
