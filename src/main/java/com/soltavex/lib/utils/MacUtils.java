/*
 * Converts six-byte MAC addresses between colon-separated hex strings, byte arrays and two long
 * forms. getMacLong, getMacToLong and getMacBytes use a packed 48-bit value with byte 0 in bits 47
 * to 40. getMacId and getMacStr(long) use a decimal form with five digits per 16-bit pair, so the
 * two long forms cannot be swapped for each other.
 */
package com.soltavex.lib.utils;

public class MacUtils {

    private static final String TAG = "MacUtils";

    // base mac long 6byte
    public static long getMacLong(String mac){
        long macLong = 0L;

        byte[] bytes = new byte[6];
        // Each group is parsed as hex. A non-hex group throws NumberFormatException and more than
        // six groups overflow the array. Fewer groups leave the trailing bytes zero, so "01:02"
        // packs as 0x010200000000.
        String[] macStr = mac.split(":");
        for (int i = 0; i < macStr.length; i++){
            bytes[i] = (byte)( Integer.parseInt(macStr[i], 16) & 0xFF);
        }
        // The 0xff mask undoes the sign extension of bytes above 0x7F before the shift.
        macLong |= (long)(0xff & bytes[0]) << 40;
        macLong |= (long)(0xff & bytes[1]) << 32;
        macLong |= (long)(0xff & bytes[2]) << 24;
        macLong |= (long)(0xff & bytes[3]) << 16;
        macLong |= (long)(0xff & bytes[4]) << 8;
        macLong |= (long)(0xff & bytes[5]);
        return macLong;
    }

    // base mac long 6byte
    public static long getMacToLong(byte[] bytes){
        // Needs at least six bytes, and only the first six are read.
        long macLong = 0L;
        macLong |= (long)(0xff & bytes[0]) << 40;
        macLong |= (long)(0xff & bytes[1]) << 32;
        macLong |= (long)(0xff & bytes[2]) << 24;
        macLong |= (long)(0xff & bytes[3]) << 16;
        macLong |= (long)(0xff & bytes[4]) << 8;
        macLong |= (long)(0xff & bytes[5]);

        return macLong;
    }

    public static long getMacId(String mac){
        byte[] bytes = new byte[6];
        String[] macStr = mac.split(":");
        for (int i = 0; i < macStr.length; i++){
            bytes[i] = (byte) (0xFF & Integer.parseInt(macStr[i], 16));
        }

        return getMacId(bytes);
    }

    public static long getMacId(byte[] bytes){
        long macId = 0L;
        long val;
        // Each byte pair forms a 16-bit value of at most 65535, which fits in five decimal digits,
        // so the weights 10^10, 10^5 and 1 keep the pairs apart: 00:01:00:02:00:03 gives pairs 1,
        // 2 and 3, hence 10000200003.
        val = (((int)bytes[0] & 0x00FF) << 8) | ((int)bytes[1] & 0x000000FF);
        macId += val * 10000000000L;
        val = (((int)bytes[2] & 0x00FF) << 8) | ((int)bytes[3] & 0x000000FF);
        macId += val * 100000;
        val = (((int)bytes[4] & 0x00FF) << 8) | ((int)bytes[5] & 0x000000FF);
        macId += val;
        return macId;
    }

    public static String getMacStr(long mac){
        // 00:01:02:03:04:05
        // decimal to mac string, five decimal digits per 16-bit group
        String macStr = String.valueOf(mac);
        // Reverses getMacId, not getMacLong. The last five digits form groupValues[0], the next
        // five groupValues[1], then groupValues[2], so 10000200003 gives "00:01:00:02:00:03".
        // Digits past the fifteenth land in groupValues[3] and are ignored.
        int[] unitVal = new int[]{1, 10, 100, 1000, 10000};
        int len = macStr.length();
        int[] groupValues = new int[4];
        int j = 0, group = 0;
        for (int i = len - 1; i >= 0; i--){
            int digit = macStr.charAt(i) - 48;
            if (j < 5) {
                groupValues[group] += digit * unitVal[j];
                j++;
                if (j == 5) {
                    group++;
                    j = 0;
                }
            }
        }

        return String.format("%02X:%02X:%02X:%02X:%02X:%02X",
                (0xFF & groupValues[2] >> 8 & 0xFF),
                (0xFF & groupValues[2]),
                (0xFF & groupValues[1] >> 8 & 0xFF),
                (0xFF & groupValues[1]),
                (0xFF & groupValues[0] >> 8 & 0xFF),
                (0xFF & groupValues[0]));
    }

    public static String getMacStr(byte[] macByte){
        // For Byte arguments %X prints a negative value in its unsigned form, so a 0xFF byte shows
        // as "FF" rather than with a sign.
        return String.format("%02X:%02X:%02X:%02X:%02X:%02X", macByte[0], macByte[1],
                macByte[2], macByte[3], macByte[4], macByte[5]);
    }

    public static byte[] getMacBytes(long mac){

        byte[] macByte = new byte[6];
        // Inverse of getMacToLong; bits above 47 are dropped.
        macByte[0] = (byte) (mac >> 40 & 0xFF);
        macByte[1] = (byte) (mac >> 32 & 0xFF);
        macByte[2] = (byte) (mac >> 24 & 0xFF);
        macByte[3] = (byte) (mac >> 16 & 0xFF);
        macByte[4] = (byte) (mac >> 8 & 0xFF);
        macByte[5] = (byte) (mac & 0xFF);

        return macByte;
    }
}
