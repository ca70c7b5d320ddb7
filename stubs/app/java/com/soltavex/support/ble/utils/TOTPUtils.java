/*
 * Stand-in for the BLE SDK's time-based open code of the key boxes: the code a key box accepts at
 * its keypad for a time window (see standin.bench.BenchDevice.keypad). HOTP (HMAC-SHA1, dynamic
 * truncation) of the window number with the SDK's fixed secret.
 */
package com.soltavex.support.ble.utils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class TOTPUtils {
    private static final byte[] SECRET = "keybox-open-code".getBytes(StandardCharsets.US_ASCII);

    private TOTPUtils() {
    }

    /**
     * @param nowSec        the time, in seconds since the epoch
     * @param effectiveTime minutes that one code stays valid (the window length)
     * @param length        digits of the code
     */
    public static String getOpenKey(long nowSec, int effectiveTime, int length) {
        long window = nowSec / (effectiveTime * 60L);
        byte[] h;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(SECRET, "HmacSHA1"));
            h = mac.doFinal(ByteBuffer.allocate(8).putLong(window).array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        int o = h[h.length - 1] & 0x0f;
        long bin = ((h[o] & 0x7fL) << 24) | ((h[o + 1] & 0xffL) << 16) | ((h[o + 2] & 0xffL) << 8) | (h[o + 3] & 0xffL);
        long mod = (long) Math.pow(10, length);
        StringBuilder s = new StringBuilder(Long.toString(bin % mod));
        while (s.length() < length) s.insert(0, '0');
        return s.toString();
    }
}
