/*
 * Turns bytes into uppercase two-digit hex pairs separated by spaces, for example {1, -1} gives
 * "01 FF".
 */
package com.soltavex.lib.utils;

/**
 * Bytes as hex text for the logs.
 */
public class PrintUtil {

    public static String toHexString(byte[] data) {
        if (data == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            // Masking with 0xFF keeps a negative byte to two digits: -1 prints as FF.
            sb.append(String.format("%02X ", b & 0xFF));
        }
        return sb.toString().trim();
    }
}
