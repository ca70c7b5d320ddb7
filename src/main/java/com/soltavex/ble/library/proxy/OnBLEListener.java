package com.soltavex.ble.library.proxy;

/**
 * Callbacks of {@link BLEBikeServiceProxy}, all called on the main thread.
 */
public interface OnBLEListener {
    /** The connected device has no service with the proxy's {@code ser} UUID. */
    void serviceNoFind();

    /** The device was not found before the scan time ran out. */
    void scanTimeout();

    /** The scan stopped (device found or time out). */
    void stopScan();

    /** Notifications are on: commands can be written. */
    void onBLEWriteNotify();

    /** The device answered the key exchange: {@link BLEBikeServiceProxy#getKey()} holds the key. */
    void onGetKey();

    /** A key exchange or an open command got no answer in time. */
    void onGetDataTimeout();

    void onLockOpen(String mac, int status, long timestamp);

    /** @param minutes minutes between the open and the close time */
    void onLockClose(int status, int minutes, long closeTimestamp);

    void onDisconnect();

    void onGetOldData(int type, int count, long timestamp);

    void onGetFWInfoSuccess(String info);

    void onGetFWInfoPack(int currentPack, int totalPack);

    /** The device asks for firmware pack {@code currentPack}. */
    void onFwUpgradeTransmission(int currentPack, int deviceType);

    /** The device asks for config pack {@code pack}. */
    void onLockInfoModify(int pack, int deviceType);

    void transmissionTotalGear(int result);

    void transmissionCurrentGear(int gear);

    void fineAdjustmentGear(int result);

    void transmissionStatusReport(int backVoltage, int forwardVoltage, int currentGear, int gearStatus);

    void transmissionGearValue(int result);

    void transmissionThreshold(int result);

    void transmissionSwitchGear(int result);

    void transmissionLiftGear(int result);

    void transmissionGearValueTwo(int result);

    void onGetLockStatus(int power, boolean hasOldData, long timestamp, boolean isUnlock);

    void onLog(byte[] logData);

    void getElectricCarInformation(int electricQuantity, int gear, int speed, int odometer, int range);

    /** @param operationType what the device set: 1 light, 2 speed mode, 3 speed limits */
    void setting(int operationType);

    void outLockControl(int operationType, int status);
}
