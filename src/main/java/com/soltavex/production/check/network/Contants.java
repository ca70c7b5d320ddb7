/*
 * Shared constants: string keys whose values equal their own names, the app's package name, and
 * two integer codes.
 */
package com.soltavex.production.check.network;

public interface Contants {

    /**
     * Keys are matched by their string value, not by the constant's name, so changing a value
     * changes the key that every user of that constant reads or writes.
     */
    String QRCODE_START = "QRCODE_START";
    String QRCODE_END = "QRCODE_END";
    String QRCODE_LENGTH = "QRCODE_LENGTH";
    String LOCK_FILE="LOCK_FILE";
    String QR_FILEPATH="QR_FILEPATH";
    String QR_LOCKFILEPATH="QR_LOCKFILEPATH";
    String LOCKFILE_LOCALPATH="LOCKFILE_LOCALPATH";
    String BLE_VERSION="BLE_VERSION";
    String  UPDATE_KEY="UPDATE_KEY";
    String PACKAGE_NAME="com.soltavex.production.check";

   int  LOCALFILE_CODE = 0x55;
   int  QR_CODE        = 0x54;
   String LOGIN_JSON="LOGIN_JSON";

   String FIRMWARE_NAME="FIRMWARE_NAME";
   String FIRMWARE_NODE="FIRMWARE_NODE";
   String FIRMWARE_VERSION="FIRMWARE_VERSION";
   String FIRMWARE_DATE="FIRMWARE_DATE";
   String LOGIN_DATE="LOGIN_DATE";
   String ACCOUNT="ACCOUNT";
   String PASSWORD="PASSWORD";
   String TOKEN="TOKEN";
   String CUSTOMER_ID="CUSTOMER_ID";
   String CUSTOMER_NAME="CUSTOMER_NAME";
   String DEVICE_KEY="DEVICE_KEY";
   String DEVICE_TYPE="DEVICE_TYPE";
}
