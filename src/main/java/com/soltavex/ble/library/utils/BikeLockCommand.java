/*
 * Builds the byte frames sent to a bike lock. Each frame starts with 0xFE, then a random byte, a
 * key byte, an order code, a length byte and any payload. The public getCRC methods pass each raw
 * frame through getXorCRCCommand. That step scrambles every byte after the random one and appends
 * a two-byte CRC. The builders share no state, so they can be called in any order.
 */
package com.soltavex.ble.library.utils;

import android.util.Log;

import com.soltavex.lib.utils.CRCUtil;
import com.soltavex.lib.utils.PrintUtil;

import java.util.Random;

public class BikeLockCommand {
    private final static String TAG = BikeLockCommand.class.getSimpleName();

    public final static byte ORDER_FIRMWARE_INFO = (byte)0xFA;  //系统信息
    public final static byte ORDER_INFO = (byte)0x31;           //信息
    public final static byte ORDER_CLEAR_OLD = (byte) 0x52;     //清除以前的数据
    public final static byte ORDER_OLD_DATA = (byte) 0x51;      //以前的数据
    public final static byte ORDER_LOCK_CLOSE = 0x22;          // 上锁
    public final static byte ORDER_UN_LOCK = 0x21;             // 开锁
    public final static byte ORDER_GET_KEY = (byte) 0x11;              //开锁密钥交互

    /**
     * Logs the frame before scrambling, so the log shows the readable bytes rather than what is
     * actually sent.
     */
    public static byte[] getCRCKeyCommand(String key) {
        byte[] keyCommand=getKeyCommand(key);
        Log.i(TAG, "getCRCKeyCommand: 原指令="+ PrintUtil.toHexString(keyCommand));
        return getXorCRCCommand(keyCommand);
    }
    public static byte[] getCRCOpenCommand(int codeNumber,byte key,long time) {
        return getXorCRCCommand(getOpenCommand(codeNumber,key,time));
    }
    public static byte[] getCRCInfoCommand(byte key) {
        return getXorCRCCommand(getCommand(key, ORDER_INFO, (byte) 0x00));
    }
    public static byte[] getCRCOldDataCommand(byte key) {
        return getXorCRCCommand(getCommand(key, ORDER_OLD_DATA, (byte) 0x00));
    }
    public static byte[] getCRCClearOldDataCommand(byte key) {
        return getXorCRCCommand(getCommand(key, ORDER_CLEAR_OLD, (byte) 0x00));
    }
    public static byte[] getCRCFirmwareInfo(byte key) {
        return getXorCRCCommand(getCommand(key, ORDER_FIRMWARE_INFO, (byte) 0x00));
    }
    public static byte[] getCRCFirmwareInfoDetail(byte key,int addr, byte deviceType) {
        return getXorCRCCommand(getFirmwareInfoDetailCommand(key,addr,deviceType));
    }
    /**
     * Builds an 8-byte frame with order 0xFB and length 3. The payload is the low 16 bits of addr,
     * high byte first, followed by deviceType.
     */
    private static byte[] getFirmwareInfoDetailCommand(byte key,int addr, byte deviceType) {
        Random r = new Random();
        byte[] temp = new byte[8];
        temp[0] = (byte) 0xFE;
        // nextInt(255) yields 0 to 254, so this byte is never 0xFF.
        temp[1] = (byte) (r.nextInt(255) & 0xFF);
        temp[2] = key;
        temp[3] = (byte) 0xfb;
        temp[4] = (byte) 0x03;
        temp[5] = (byte) (addr>>8 & 0xFF);
        temp[6] = (byte) (addr & 0xFF);
        temp[7] = deviceType;
        return  temp;
    }

    /**
     * Uses order 0x90 with no payload, giving a 7-byte frame after the CRC is appended.
     */
    public static byte[] getCRCShutDown(byte key) {
        return getXorCRCCommand(getCommand(key, (byte) 0x90, (byte) 0x00));
    }

    private static byte[] getLockCommand(byte key) {
        return getCommand(key, ORDER_LOCK_CLOSE, (byte) 0x00);
    }

    public  static byte[] getCRCLockResCommand(byte key) {
        return getXorCRCCommand(getLockCommand(key));
    }
    public  static byte[] getCRCOpenResCommand(byte key) {
        return getXorCRCCommand(getCommand(key, ORDER_UN_LOCK, (byte) 0x00));
    }

    // the key field is fixed at 8 bytes; shorter keys are zero-padded
    private static byte[] getKeyCommand(String key) {
        // Builds a 13-byte frame. The key-slot byte is 0 here, and each character keeps only its
        // low 8 bits. A key longer than 8 characters indexes past the array and throws
        // ArrayIndexOutOfBoundsException.
        Random r = new Random();
        byte[] temp = new byte[13];
        temp[0] = (byte) 0xFE;
        temp[1] = (byte) (r.nextInt(255) & 0xFF);
        temp[2] = 0;
        temp[3] = ORDER_GET_KEY;
        temp[4] = (byte) 8;
        for (int i = 0; i < key.length(); i++) {
            temp[5+i]=(byte) key.charAt(i);
        }
        return  temp;
    }
    /**
     * Length byte 8 covers two 4-byte big-endian fields. For example, codeNumber 0x01020304 fills
     * bytes 5 to 8 with 01 02 03 04.
     */
    public static byte[] getOpenCommand(int codeNumber,byte key,long time) {
        int len=4+8;
        Random r = new Random();
        byte[] temp = new byte[len+1];
        temp[0] = (byte) 0xFE;
        temp[1] = (byte) (r.nextInt(255) & 0xFF);
        temp[2] = key;
        temp[3] = ORDER_UN_LOCK;
        temp[4] = (byte) 8;  //开锁参数固定为0x08  后面是数字密码 8位
        temp[5] = (byte) (codeNumber>>24 & 0xFF);
        temp[6] = (byte) (codeNumber>>16 & 0xFF);
        temp[7] = (byte) (codeNumber>>8 & 0xFF);
        temp[8] = (byte) (codeNumber & 0xFF);
        // Only the low 32 bits of time are written, and any higher bits are dropped.
        temp[9] = (byte) (time>>24 & 0xFF);
        temp[10] = (byte) (time>>16 & 0xFF);
        temp[11] = (byte) (time>>8 & 0xFF);
        temp[12] = (byte) (time & 0xFF);
        return  temp;
    }

    /**
     * Builds a 5-byte header-only frame with no payload; length is passed in by the caller.
     */
    protected static byte[] getCommand(byte key, byte order, byte length) {
        Random r = new Random();
        byte[] temp = new byte[5];
        temp[0] = (byte) 0xFE;
        temp[1] = (byte) (r.nextInt(255) & 0xFF);
        temp[2] = key;
        temp[3] = order;
        temp[4] = length;
        return  temp;
    }

    /**
     * Scrambling must come first, because the CRC is computed over the scrambled bytes, not the
     * raw frame.
     */
    protected static byte[] getXorCRCCommand(byte[] command) {
        return CRC16Byte(encode(command));
    }

    // byte 1 is offset by 0x32; bytes from index 2 are XORed with the original byte 1
    private static byte[] encode(byte[] bytes) {
        byte[] bytes1 = new byte[bytes.length];
        bytes1[0] = bytes[0];
        // Addition wraps modulo 256. For example, a random byte 0x10 is sent as 0x42, and a key
        // byte 0x05 becomes 0x05 ^ 0x10 = 0x15.
        bytes1[1] = (byte) (bytes[1] + 0x32);
        for (int i = 2; i < bytes.length; i++) {
            bytes1[i] = (byte) (bytes[i] ^ bytes[1]);
        }
        return bytes1;
    }

    private static byte[] CRC16Byte(byte[] outByte) {
        byte[] newOutByte = new byte[outByte.length + 2];
        // The checksum covers every byte, including the 0xFE header.
        int CRCNumber = CRCUtil.calcCRC16(outByte);
        for (int i = 0; i < outByte.length; i++) {
            newOutByte[i] = outByte[i];
        }
        // The CRC is appended high byte first. For example, 0xABCD gives a trailing AB then CD.
        newOutByte[outByte.length] = (byte) (CRCNumber >> 8 & 0xFF);
        newOutByte[outByte.length + 1] = (byte) (CRCNumber & 0xFF);
        return newOutByte;
    }

}
