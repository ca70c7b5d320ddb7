/*
 * Encryption and decryption use the same cipher setup, differing only in mode. Results are Base64
 * without line breaks.
 */
package com.soltavex.production.check.utils;

import android.util.Base64;

import com.soltavex.production.check.TApplication;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding with the given 16-byte key and the app's IV (TApplication.AES_VI); the
 * cipher text travels as Base64.
 */
public class AESUtil {

    public static String aesEncrypt(String content, String key) {
        try {
            byte[] bytes = cipher(Cipher.ENCRYPT_MODE, key).doFinal(content.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (Exception e) {
            // Any failure, such as a wrong key length, bad padding or bad Base64, surfaces as an
            // unchecked IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }

    public static String aesDecrypt(String content, String key) {
        try {
            byte[] bytes = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(content, Base64.NO_WRAP));
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static Cipher cipher(int mode, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The key's UTF-8 bytes must be 16, 24 or 32 long and the IV's 16, or init throws.
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(TApplication.AES_VI.getBytes(StandardCharsets.UTF_8)));
        return cipher;
    }
}
