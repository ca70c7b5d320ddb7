/*
 * Finds a lock by scanning, connects to it over GATT and switches on its notifications, then
 * passes every notification to the subclass. A scan ends either in the scan callback or in the
 * mScanTimeout runnable, and each outcome sends its own broadcast. connect() starts a chain of
 * GATT callbacks: connected, then service discovery, then lookup of the write and notify
 * characteristics, then the write of the notify descriptor. Only when that descriptor write
 * succeeds is mConnected set and ACTION_BLE_WRITE_NOTIFY sent. mBluetoothGatt,
 * mWriteCharacteristic and mConnected are shared with the subclasses, and so are
 * mBLECommunicationKey and totalPack, which only the subclasses fill in.
 */
package com.soltavex.ble.library.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.soltavex.ble.library.model.GattAttributes;
import com.soltavex.lib.utils.PrintUtil;

import java.util.UUID;

/**
 * Bluetooth LE link to one lock: scanning for it by MAC prefix, connecting, enabling the
 * notifications of its notify characteristic and writing commands to it. Subclasses name the
 * service and characteristics and decode what the lock sends; the results reach the activities
 * as local broadcasts.
 */
public abstract class BaseService extends Service {
    private static final String TAG = "BaseService";

    public static final String ACTION_BLE_WRITE_NOTIFY = "com.soltavex.ble.library.ACTION_BLE_WRITE_NOTIFY";
    public static final String ACTION_BLE_DISCONNECTED = "com.soltavex.ble.library.ACTION_BLE_DISCONNECTED";
    /**
     * Carries the found BluetoothDevice under EXTRA_SCAN_DEVICE.
     */
    public static final String ACTION_BLE_SCAN_DEVICE = "com.soltavex.ble.library.ACTION_BLE_SCAN_DEVICE";
    /**
     * Carries the searched prefix, not a full address, under EXTRA_DEVICE_MAC.
     */
    public static final String ACTION_BLE_SCAN_DEVICE_NOT = "com.soltavex.ble.library.ACTION_BLE_SCAN_DEVICE_NOT";
    /** The connected device lacks the service of getServiceUUID() (the link is then dropped). */
    public static final String ACTION_BLE_SERVICE_NOT_FOUND = "com.soltavex.ble.library.ACTION_BLE_SERVICE_NOT_FOUND";
    public static final String EXTRA_SCAN_DEVICE = "com.soltavex.ble.library.EXTRA_SCAN_DEVICE";
    public static final String EXTRA_DEVICE_MAC = "com.soltavex.ble.library.EXTRA_DEVICE_MAC";
    /**
     * Sent by callbackTransmissionPack with the requested pack and the device's state under the
     * two extras below.
     */
    public static final String ACTION_BLE_TRANSMISSION_PACK = "com.soltavex.ble.library.carport.ACTION_BLE_TRANSMISSION_PACK";
    public static final String EXTRA_TRANSMISSION_PACK = "transmission_pack";
    public static final String EXTRA_TRANSMISSION_TYPE = "transmission_type";

    /** Communication key the lock hands out in the key exchange; every later command carries it. */
    protected byte mBLECommunicationKey;
    /** Number of packs of the transfer in progress. */
    protected int totalPack;

    protected BluetoothAdapter mBluetoothAdapter;
    /**
     * The current connection. connect() replaces it and the disconnect callback sets it to null,
     * so null means no link.
     */
    protected BluetoothGatt mBluetoothGatt;
    /**
     * Set as soon as services are found, before notifications are on; writeToDevice refuses to
     * write while it is null.
     */
    protected BluetoothGattCharacteristic mWriteCharacteristic;
    /**
     * True only after the notify descriptor write succeeds; connect() and the disconnect callback
     * clear it.
     */
    protected boolean mConnected = false;
    /**
     * Bound to the main looper, so the scan timeout runs on the main thread.
     */
    protected final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Kept upper case so the match against an upper-cased address ignores case; an empty prefix
     * matches every device.
     */
    private String mScanPrefix;
    /**
     * Lets stopScanBLEDevice skip stopping a scan that is not running, and makes the scan callback
     * drop results that arrive after the scan stops.
     */
    private boolean mScanning = false;

    public abstract UUID getServiceUUID();

    public abstract UUID getWriteUUID();

    public abstract UUID getNotifyUUID();

    /**
     * Called for each notification of the notify characteristic, straight from the GATT callback.
     */
    public abstract void onCharacteristicChangedCallback(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

    /**
     * Receives a frame after the subclass has checked and decoded it.
     */
    public abstract void onHandNotifyCommand(String mac, byte[] data);

    /**
     * Builds the command that announces a firmware upload and writes it to the lock.
     */
    public abstract byte[] sendUpdateFirmwareCommand(int totalPack, int crc16, byte deviceType, String updateKey);

    @Override
    public void onCreate() {
        super.onCreate();
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = manager.getAdapter();
    }

    @Override
    public void onDestroy() {
        // Stopping the scan first also removes a pending timeout, so no broadcast follows the
        // destroy.
        stopScanBLEDevice();
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        super.onDestroy();
    }

    /**
     * Scans until a device whose MAC starts with macPrefix shows up (ACTION_BLE_SCAN_DEVICE) or
     * scanTime milliseconds pass without one (ACTION_BLE_SCAN_DEVICE_NOT).
     */
    public void startScanBLEDevice(String macPrefix, int scanTime) {
        // getBluetoothLeScanner returns null while Bluetooth is off.
        BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (scanner == null) {
            Log.w(TAG, "startScanBLEDevice: Bluetooth is off");
            return;
        }
        // Ends any earlier scan and its timeout, so only one timeout is ever pending.
        stopScanBLEDevice();
        // For example, "c8:47" becomes "C8:47", and null becomes "", which matches any address.
        mScanPrefix = macPrefix == null ? "" : macPrefix.toUpperCase();
        mScanning = true;
        // scanTime is in milliseconds, and the timeout is posted before the scan starts.
        mHandler.postDelayed(mScanTimeout, scanTime);
        scanner.startScan(mScanCallback);
    }

    public void stopScanBLEDevice() {
        // Runs even when no scan is active, so a timeout left pending is always dropped.
        mHandler.removeCallbacks(mScanTimeout);
        if (mScanning) {
            mScanning = false;
            BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
            if (scanner != null) {
                scanner.stopScan(mScanCallback);
            }
        }
    }

    private final Runnable mScanTimeout = new Runnable() {
        @Override
        public void run() {
            String prefix = mScanPrefix;
            stopScanBLEDevice();
            Intent intent = new Intent(ACTION_BLE_SCAN_DEVICE_NOT);
            intent.putExtra(EXTRA_DEVICE_MAC, prefix);
            sendLocalBroadcast(intent);
        }
    };

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // The first device whose upper-cased address starts with the prefix ends the scan, so
            // each scan yields at most one ACTION_BLE_SCAN_DEVICE.
            if (!mScanning || !device.getAddress().toUpperCase().startsWith(mScanPrefix)) {
                return;
            }
            stopScanBLEDevice();
            Intent intent = new Intent(ACTION_BLE_SCAN_DEVICE);
            intent.putExtra(EXTRA_SCAN_DEVICE, device);
            sendLocalBroadcast(intent);
        }
    };

    public boolean isConnectedDevice(String mac) {
        // False while notifications are still being enabled, even if the link is up.
        return mConnected && mBluetoothGatt != null
                && mBluetoothGatt.getDevice().getAddress().equalsIgnoreCase(mac);
    }

    public boolean connect(String mac) {
        // checkBluetoothAddress accepts only the upper-case form such as 00:11:22:AA:BB:CC, so a
        // lower-case address makes this return false.
        if (mBluetoothAdapter == null || !BluetoothAdapter.checkBluetoothAddress(mac)) {
            Log.w(TAG, "connect: no adapter or bad address " + mac);
            return false;
        }
        if (mBluetoothGatt != null) {
            // Closing the old connection stops its callbacks, and the gatt != mBluetoothGatt check
            // drops any that still arrive.
            mBluetoothGatt.close();
        }
        mConnected = false;
        mWriteCharacteristic = null;
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mac);
        // autoConnect is false, so this is a single direct attempt; the result arrives in
        // onConnectionStateChange.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        return mBluetoothGatt != null;
    }

    public void disconnect() {
        if (mBluetoothGatt != null) {
            // This only asks for a disconnect; the state is cleared when STATE_DISCONNECTED is
            // reported.
            mBluetoothGatt.disconnect();
        }
    }

    /**
     * Writes one command to the lock.
     *
     * @return the bytes written, or null when no lock is ready
     */
    public byte[] writeToDevice(byte[] data) {
        if (mBluetoothGatt == null || mWriteCharacteristic == null) {
            Log.w(TAG, "writeToDevice: not connected");
            return null;
        }
        Log.i(TAG, "writeToDevice: " + PrintUtil.toHexString(data));
        mWriteCharacteristic.setValue(data);
        // Written without response, so the returned bytes mean the write was handed over, not that
        // the lock got it.
        mWriteCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        mBluetoothGatt.writeCharacteristic(mWriteCharacteristic);
        return data;
    }

    public void sendLocalBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** The lock asks for pack npack of a transfer; state is its report on the transfer. */
    public void callbackTransmissionPack(int npack, int state) {
        Intent intent = new Intent(ACTION_BLE_TRANSMISSION_PACK);
        intent.putExtra(EXTRA_TRANSMISSION_PACK, npack);
        intent.putExtra(EXTRA_TRANSMISSION_TYPE, state);
        sendLocalBroadcast(intent);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (gatt != mBluetoothGatt) {
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "onConnectionStateChange: connected, discovering services");
                // The next step happens in onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(TAG, "onConnectionStateChange: disconnected, status=" + status);
                mConnected = false;
                mWriteCharacteristic = null;
                // The connection is closed and set to null before the broadcast, so receivers
                // already see isConnectedDevice as false.
                gatt.close();
                mBluetoothGatt = null;
                sendLocalBroadcast(new Intent(ACTION_BLE_DISCONNECTED));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(getServiceUUID());
            // A failed discovery and a missing service end the same way. The disconnect that
            // follows also triggers ACTION_BLE_DISCONNECTED.
            if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
                Log.w(TAG, "onServicesDiscovered: service " + getServiceUUID() + " not found");
                sendLocalBroadcast(new Intent(ACTION_BLE_SERVICE_NOT_FOUND));
                gatt.disconnect();
                return;
            }
            mWriteCharacteristic = service.getCharacteristic(getWriteUUID());
            BluetoothGattCharacteristic notify = service.getCharacteristic(getNotifyUUID());
            // Missing characteristics cause a disconnect without the service-not-found broadcast.
            if (mWriteCharacteristic == null || notify == null) {
                Log.w(TAG, "onServicesDiscovered: characteristics not found");
                gatt.disconnect();
                return;
            }
            // Notifications need both steps: the local flag here, and the client configuration
            // descriptor written to the lock below.
            gatt.setCharacteristicNotification(notify, true);
            BluetoothGattDescriptor descriptor = notify.getDescriptor(GattAttributes.UUID_CLIENT_CHARACTERISTIC_CONFIG);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // If the write fails, mConnected stays false and no broadcast is sent.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mConnected = true;
                sendLocalBroadcast(new Intent(ACTION_BLE_WRITE_NOTIFY));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChangedCallback(gatt, characteristic);
        }
    };
}
