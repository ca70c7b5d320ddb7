/*
 * Reads production settings saved in SharedPreferences under fixed keys, reading them again on
 * each call with nothing cached. OssUtils takes the firmware and barcode file URLs from here, and
 * getDeviceType turns the stored hex text into a single byte with a default value.
 */
package com.soltavex.production.check.utils;

import android.text.TextUtils;
import android.util.Log;

import com.soltavex.production.check.TApplication;

public class ProductionSetting {
    private static final String TAG = "ProductionSetting";

    public static String getUsername() {
        return SharedPreferencesUtil.getSp().getSP("ACCOUNT");
    }

    public static String getPwd() {
        return SharedPreferencesUtil.getSp().getSP("PASSWORD");
    }

    public static String getCustomId() {
        return SharedPreferencesUtil.getSp().getSP("CUSTOMER_ID");
    }

    public static String getCustomName() {
        String name = SharedPreferencesUtil.getSp().getSP("CUSTOMER_NAME");
        // An empty stored name falls back to "v" followed by CommonUtils.getVersionInfo with
        // argument 2.
        return TextUtils.isEmpty(name) ? "v" + CommonUtils.getVersionInfo(TApplication.getAppContext(),2): name;
    }

    public static String getDeviceKey() {
        return SharedPreferencesUtil.getSp().getSP("DEVICE_KEY");
    }

    public static String getBleVersion() {
        return SharedPreferencesUtil.getSp().getSP("BLE_VERSION");
    }

    /**
     * The stored text is read as hex: "8A" gives 138, which the byte cast turns into -118; a
     * missing or unparsable value falls back to 0x8A, and values above 0xFF keep only their low 8
     * bits.
     */
    public static byte getDeviceType() {
        String type = SharedPreferencesUtil.getSp().getSP("DEVICE_TYPE");
        Log.e(TAG, "device type: " + type);
        int typeValue;
        try {
            typeValue = Integer.parseInt(type, 16);
        } catch (Exception e) {
            e.printStackTrace();
            typeValue = Integer.parseInt("8A", 16);
        }
        return (byte) typeValue;
    }

    /**
     * Returns the raw stored text with no default, unlike getDeviceType.
     */
    public static String getDeviceTypeString() {
        return SharedPreferencesUtil.getSp().getSP("DEVICE_TYPE");
    }

    public static String getUpdateKey() {
        return SharedPreferencesUtil.getSp().getSP("UPDATE_KEY");
    }

    /**
     * The stored firmware URL that OssUtils.download turns into a bucket and object key.
     */
    public static String getFwUrl() {
        return SharedPreferencesUtil.getSp().getSP("LOCK_FILE");
    }

    public static String getQRUrl() {
        return SharedPreferencesUtil.getSp().getSP("QR_FILEPATH");
    }

    public static String getFWVersion() {
        return SharedPreferencesUtil.getSp().getSP("FIRMWARE_VERSION");
    }

    public static String getFWName() {
        return SharedPreferencesUtil.getSp().getSP("FIRMWARE_NAME");
    }

    public static String getFWDesc() {
        return SharedPreferencesUtil.getSp().getSP("FIRMWARE_NODE");
    }

    public static Long getFWDate() {
        return SharedPreferencesUtil.getSp().getSP_Long("FIRMWARE_DATE");
    }

    public static String getQrcodeStart() {
        return SharedPreferencesUtil.getSp().getSP("QRCODE_START");
    }

    public static String getQrcodeEnd() {
        return SharedPreferencesUtil.getSp().getSP("QRCODE_END");
    }

    public static String getQrcodeLength() {
        return SharedPreferencesUtil.getSp().getSP("QRCODE_LENGTH");
    }

}
