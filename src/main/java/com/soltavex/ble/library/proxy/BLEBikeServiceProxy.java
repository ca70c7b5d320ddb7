/*
 * Drives one lock or gearbox connection for a screen through a bound BLEBikeService. connect
 * records the MAC and starts a scan, and the receiver connects on the first scan result whose
 * address matches. Outgoing calls build frames with the key held in the service and write them.
 * Incoming notifications are CRC-checked, unmasked and dispatched by command byte to the listener,
 * except firmware-information packs, which are collected while mGetInfo is set. A disconnect
 * clears the key text, the information read and any pending timeout.
 */
package com.soltavex.ble.library.proxy;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.soltavex.ble.library.service.BaseService;
import com.soltavex.ble.library.utils.CRCUtil;
import com.soltavex.ble.library.utils.CommandUtil;
import com.soltavex.ble.library.utils.OGBL2Command;
import com.soltavex.ble.library.utils.ProxyCommand;
import com.soltavex.lib.utils.PrintUtil;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

/**
 * One screen's link to a horse lock, U-lock or gearbox: set the UUIDs, start(activity) (binds
 * {@link BLEBikeService}), setOnBLEListener, then connect(mac) scans for the device and connects;
 * commands and replies are those of {@link ProxyCommand}. Listener calls come on the main thread.
 */
public class BLEBikeServiceProxy {
    private static final String TAG = "BLEBikeServiceProxy";
    /** How long connect() scans for the device. */
    private static final int SCAN_TIME = 10 * 1000;
    /** How long a key exchange or an open waits for the device's answer. */
    private static final int DATA_TIMEOUT = 5 * 1000;

    /**
     * BLEBikeService's UUID getters read these each time they are called, so they must be set
     * before connecting.
     */
    public UUID ser;
    public UUID write;
    public UUID notify;

    /**
     * Set when the bind completes and cleared by stop. While it is null, write returns false and
     * key() gives 0.
     */
    private BLEBikeService mService;
    private OnBLEListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /** The MAC connect() scans for, null when no scan of the proxy runs. */
    private String mConnectMac;
    /** Communication key in hex, empty until the key exchange. */
    private String mKey = "";

    /** Device type of the upgrade in progress. */
    private int mUpgradeType;
    // firmware information, read pack by pack
    private boolean mGetInfo;
    /**
     * mInfoTotalPack and mInfoCrc come from the ORDER_FIRMWARE_INFO reply. mInfoSavedPack is the
     * last pack appended, so a pack sent twice in a row is stored once, and mInfo gains 16 bytes
     * per new pack.
     */
    private int mInfoTotalPack;
    private int mInfoCrc;
    private int mInfoSavedPack = -1;
    private final ByteArrayOutputStream mInfo = new ByteArrayOutputStream();

    /**
     * Fires once DATA_TIMEOUT passes with no key or open reply. Those replies cancel it, as do a
     * disconnect and stop.
     */
    private final Runnable mDataTimeout = () -> {
        if (mListener != null) {
            mListener.onGetDataTimeout();
        }
    };

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mService = ((BLEBikeService.LocalBinder) binder).getService();
            // Attaching here points the service's UUID getters and notification callbacks at this
            // proxy; a later proxy bound to the same service replaces it.
            mService.proxy = BLEBikeServiceProxy.this;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // With no listener every broadcast is dropped, including the scan result, so a connect
            // made before setOnBLEListener never connects.
            if (mListener == null) {
                return;
            }
            String action = intent.getAction();
            if (BaseService.ACTION_BLE_SCAN_DEVICE.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BaseService.EXTRA_SCAN_DEVICE);
                // Only the MAC that connect() asked for triggers a connect, compared without
                // regard to case. Clearing mConnectMac first makes any further result for the same
                // device a no-op.
                if (mService != null && mConnectMac != null && device != null
                        && mConnectMac.equalsIgnoreCase(device.getAddress())) {
                    mConnectMac = null;
                    mListener.stopScan();
                    mService.connect(device.getAddress());
                }
            } else if (BaseService.ACTION_BLE_SCAN_DEVICE_NOT.equals(action)) {
                // A not-found result is reported only while a scan started by connect() is still
                // waiting for its device.
                if (mConnectMac != null) {
                    mConnectMac = null;
                    mListener.stopScan();
                    mListener.scanTimeout();
                }
            } else if (BaseService.ACTION_BLE_SERVICE_NOT_FOUND.equals(action)) {
                mListener.serviceNoFind();
            } else if (BaseService.ACTION_BLE_WRITE_NOTIFY.equals(action)) {
                mListener.onBLEWriteNotify();
            } else if (BaseService.ACTION_BLE_DISCONNECTED.equals(action)) {
                // The key text and any half-read firmware information belong to the lost
                // connection, so they are reset before the listener hears of it.
                mKey = "";
                mGetInfo = false;
                mHandler.removeCallbacks(mDataTimeout);
                mListener.onDisconnect();
            }
        }
    };

    /**
     * Binding is asynchronous: mService stays null until onServiceConnected, so a connect or
     * command called right after start does nothing.
     */
    public void start(Activity activity) {
        activity.bindService(new Intent(activity, BLEBikeService.class), mConnection, Context.BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter();
        filter.addAction(BaseService.ACTION_BLE_SCAN_DEVICE);
        filter.addAction(BaseService.ACTION_BLE_SCAN_DEVICE_NOT);
        filter.addAction(BaseService.ACTION_BLE_SERVICE_NOT_FOUND);
        filter.addAction(BaseService.ACTION_BLE_WRITE_NOTIFY);
        filter.addAction(BaseService.ACTION_BLE_DISCONNECTED);
        LocalBroadcastManager.getInstance(activity).registerReceiver(mReceiver, filter);
    }

    /** Drops the link and unbinds; later calls do nothing. */
    public void stop(Activity activity) {
        mHandler.removeCallbacks(mDataTimeout);
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mReceiver);
        // The proxy detaches from the service before unbinding, so notifications that arrive
        // afterwards find no proxy and are dropped.
        if (mService != null) {
            mService.stopScanBLEDevice();
            mService.disconnect();
            mService.proxy = null;
            mService = null;
        }
        activity.unbindService(mConnection);
    }

    public void setOnBLEListener(OnBLEListener listener) {
        mListener = listener;
    }

    /** Scans for the device (SCAN_TIME at most) and connects to it. */
    public void connect(String mac) {
        if (mService == null) {
            return;
        }
        // The trimmed value is both what is scanned for and what the receiver compares scan
        // results against.
        mConnectMac = mac.trim();
        mService.startScanBLEDevice(mConnectMac, SCAN_TIME);
    }

    public void disconnect() {
        // Clearing the MAC first makes a scan result that arrives late get ignored.
        mConnectMac = null;
        if (mService != null) {
            mService.stopScanBLEDevice();
            mService.disconnect();
        }
    }

    public boolean isConnectedDevice(String mac) {
        return mService != null && mService.isConnectedDevice(mac);
    }

    /** The communication key (hex) the device gave, empty before the key exchange. */
    public String getKey() {
        return mKey;
    }

    /** Key exchange with the device key; the answer is onGetKey, or onGetDataTimeout. */
    public void getOpenKey(String deviceKey) {
        // The timeout starts only when the write went through. With no service, or a null return
        // from writeToDevice, the caller hears nothing.
        if (write(OGBL2Command.getCRCKeyCommand(deviceKey))) {
            startDataTimeout();
        }
    }

    /** Opens the lock with the time (seconds; -1 resets); answer onLockOpen, or onGetDataTimeout. */
    public void setOpenLock(long time) {
        // key() reads the key the ORDER_GET_KEY reply stored in the service, so getOpenKey has to
        // have succeeded first for this frame to carry the device's key.
        if (write(OGBL2Command.getCRCOpenCommand(0, key(), time))) {
            startDataTimeout();
        }
    }

    public void sendOpenResponse() {
        write(OGBL2Command.getCRCOpenResCommand(key()));
    }

    public void sendCloseResponse() {
        write(OGBL2Command.getCRCLockResCommand(key()));
    }

    public void shutdown() {
        write(OGBL2Command.getCRCShutDown(key()));
    }

    public void getLockStatus() {
        write(OGBL2Command.getCRCInfoCommand(key()));
    }

    public void getFwInfo() {
        // Resetting starts the read from an empty buffer. Because u16 never returns -1, pack 0 is
        // always appended.
        mInfo.reset();
        mInfoSavedPack = -1;
        write(OGBL2Command.getCRCFirmwareInfo(key()));
    }

    public void sendGetFirmwareInfoDetail(int pack, byte deviceType) {
        // the packs come raw (see onNotify) while this is set
        mGetInfo = true;
        write(OGBL2Command.getCRCFirmwareInfoDetail(key(), pack, deviceType));
    }

    public void sendUpdateFirmwareCommand(int totalPack, int crc, byte deviceType, String updateKey) {
        // Kept in the range 0 to 255 so that the device's 0xF1 pack requests can be reported along
        // with this device type.
        mUpgradeType = deviceType & 0xff;
        if (mService != null) {
            // This goes to the service rather than through write, so it starts no timeout and
            // reports no failure.
            mService.sendUpdateFirmwareCommand(totalPack, crc, deviceType, updateKey);
        }
    }

    /** One pack of a firmware upgrade or of a config modification. */
    public void sendFwUpdatePackCommand(int pack, byte[] data) {
        write(OGBL2Command.getCRCUpDetailCommand(pack, data));
    }

    public void sendEndUpgradeMode() {
        write(ProxyCommand.getCRCEndUpgradeCommand(key()));
    }

    public void sendConfigModifyCommand(int totalPack, int crc, byte deviceType) {
        write(CommandUtil.getModifyConfigCommand(key(), totalPack, crc, deviceType));
    }

    public void sendLogInfo(byte type) {
        write(ProxyCommand.getCRCLogCommand(key(), type));
    }

    public void sendNoLogInfo() {
        write(ProxyCommand.getCRCNoLogCommand(key()));
    }

    /** Light (1 off, 2 on), speed mode (1 low, 2 medium, 3 high), speed limits; 0 leaves a value. */
    public void setting(int light, int speedMode, int a, int b, int c, int slow, int medium, int fast) {
        write(ProxyCommand.getCRCSettingCommand(key(), light, speedMode, a, b, c, slow, medium, fast));
    }

    /** External locks: 1 battery, 2 wheel, 3 cable unlock (+16 to lock), 8 helmet unlock. */
    public void outLockControl(int type) {
        write(ProxyCommand.getCRCOutLockCommand(key(), type));
    }

    public void getElectricCarInformation() {
        write(ProxyCommand.getCRCCarInfoCommand(key()));
    }

    public void settingTransmissionTotalGear(int totalGear) {
        write(ProxyCommand.getCRCTotalGearCommand(key(), totalGear));
    }

    public void settingTransmissionGearValue(int gear, int position) {
        write(ProxyCommand.getCRCGearValueCommand(key(), true, gear, position));
    }

    public void settingTransmissionGearValueTwo(int gear, int position) {
        write(ProxyCommand.getCRCGearValueCommand(key(), false, gear, position));
    }

    public void settingTransmissionThreshold(int threshold) {
        write(ProxyCommand.getCRCThresholdCommand(key(), threshold));
    }

    public void settingTransmissionSwitchGear(int gear) {
        write(ProxyCommand.getCRCSwitchGearCommand(key(), gear));
    }

    /** 1 forward, 2 backward. */
    public void fineAdjustmentGear(int direction) {
        write(ProxyCommand.getCRCFineAdjustCommand(key(), direction));
    }

    public void getCurrentGear() {
        write(ProxyCommand.getCRCCurrentGearCommand(key()));
    }

    /** 1 up, 2 down. */
    public void liftGear(int direction) {
        write(ProxyCommand.getCRCLiftGearCommand(key(), direction));
    }

    private byte key() {
        // With no service bound, frames are built with key 0.
        return mService == null ? 0 : mService.getKey();
    }

    private boolean write(byte[] data) {
        // Returns true only when a service is bound and writeToDevice returned a non-null frame.
        return mService != null && mService.writeToDevice(data) != null;
    }

    private void startDataTimeout() {
        // Removing the callback first keeps at most one timeout pending, and each call restarts
        // the full five-second window.
        mHandler.removeCallbacks(mDataTimeout);
        mHandler.postDelayed(mDataTimeout, DATA_TIMEOUT);
    }

    /** A notification: a raw firmware-information pack, or a frame to decode. */
    void onNotify(String mac, byte[] data) {
        Log.i(TAG, "onNotify: " + PrintUtil.toHexString(data));
        if (mListener == null) {
            return;
        }
        // While a detail read is running, a 20-byte notification whose leading CRC checks out is
        // taken as an information pack before frame parsing: 2 CRC bytes, 2 pack bytes and 16 data
        // bytes.
        if (mGetInfo && data.length == 20 && CRCUtil.CheckFirstCRC16(data)) {
            onInfoPack(data);
            return;
        }
        // The shortest frame is FE, random, key, command, length and two CRC bytes, which is 7
        // bytes.
        if (data.length < 7 || data[0] != (byte) 0xFE) {
            return;
        }
        byte[] bs = new byte[data.length - 2];
        System.arraycopy(data, 0, bs, 0, bs.length);
        // The last two bytes are a big-endian CRC16 over all the bytes before them; for example,
        // 0x12 followed by 0x34 gives 0x1234.
        int crc = ((data[data.length - 2] & 0xff) << 8) | (data[data.length - 1] & 0xff);
        if (com.soltavex.lib.utils.CRCUtil.calcCRC16(bs) != crc) {
            Log.i(TAG, "onNotify: CRC fail");
            return;
        }
        // Byte 1 carries the mask plus 0x32, and every later byte is XORed with the mask. For
        // example, data[1] = 0x35 gives mask 0x03, so an encoded 0x07 decodes to 0x04.
        bs[1] = (byte) (data[1] - 0x32);
        for (int i = 2; i < bs.length; i++) {
            bs[i] = (byte) (data[i] ^ bs[1]);
        }
        onCommand(mac, bs);
    }

    /** A decoded frame: FE, random, key, command, length, payload. */
    void onCommand(String mac, byte[] data) {
        // The length byte at index 4 must fit within the frame; a length of 5 needs at least 10
        // bytes.
        if (mListener == null || data.length < 5 + (data[4] & 0xff)) {
            return;
        }
        byte[] p = new byte[data[4] & 0xff];
        System.arraycopy(data, 5, p, 0, p.length);
        switch (data[3]) {
            case OGBL2Command.ORDER_GET_KEY:
                if (p.length < 1) {
                    return;
                }
                mHandler.removeCallbacks(mDataTimeout);
                // The key goes into the service, where key() reads it for every later frame, and
                // is kept as two hex digits for getKey; 0x5A becomes "5A".
                mService.setKey(p[0]);
                mKey = String.format("%02X", p[0]);
                mListener.onGetKey();
                break;
            case OGBL2Command.ORDER_UN_LOCK:
                if (p.length < 5) {
                    return;
                }
                mHandler.removeCallbacks(mDataTimeout);
                // p[0] is the open status and bytes 1 to 4 hold a big-endian unsigned time.
                mListener.onLockOpen(mac, p[0], u32(p, 1));
                break;
            case OGBL2Command.ORDER_LOCK_CLOSE:
                if (p.length < 9) {
                    return;
                }
                // open time stamp and the ride's length in seconds
                long open = u32(p, 1);
                long ride = u32(p, 5);
                // Ride minutes are truncated, and the close time is the open time plus the ride
                // seconds. Open 1000 with ride 150 gives 2 minutes and 1150.
                mListener.onLockClose(p[0], (int) (ride / 60), open + ride);
                break;
            case OGBL2Command.ORDER_INFO:
                if (p.length < 7) {
                    return;
                }
                // status (0 locked), power, old data kept, time stamp
                mListener.onGetLockStatus(p[1] & 0xff, p[2] != 0, u32(p, 3), p[0] != 0);
                break;
            case OGBL2Command.ORDER_FIRMWARE_INFO:
                if (p.length < 5) {
                    return;
                }
                // These are the pack count and CRC of the information text, and p[4] is the device
                // type. The request for pack 0 goes out at once and also sets mGetInfo.
                mInfoTotalPack = u16(p, 0);
                mInfoCrc = u16(p, 2);
                sendGetFirmwareInfoDetail(0, p[4]);
                break;
            case (byte) 0xF1: // upgrade: pack(2), state 0 asks for the pack (else done or refused)
                if (p.length >= 3 && p[2] == 0) {
                    // The pack number asked for is reported with the device type saved when the
                    // upgrade began.
                    mListener.onFwUpgradeTransmission(u16(p, 0), mUpgradeType);
                }
                break;
            case OGBL2Command.ORDER_MODIFY_CONFIG: // the device asks for a config pack
                if (p.length >= 3) {
                    mListener.onLockInfoModify(u16(p, 0), p[2] & 0xff);
                }
                break;
            case OGBL2Command.ORDER_SET_RES: // config done: acknowledged as UService does
                if (p.length >= 1) {
                    // The acknowledgement carries 0xff and the device's first payload byte.
                    write(OGBL2Command.getCRCUpRespCommand(key(), (byte) 0xff, p[0]));
                }
                break;
            case ProxyCommand.ORDER_LOG:
                // The whole payload is passed on, even when it is empty.
                mListener.onLog(p);
                break;
            case ProxyCommand.ORDER_SETTING:
                if (p.length >= 1) {
                    mListener.setting(p[0]);
                }
                break;
            case ProxyCommand.ORDER_OUT_LOCK:
                if (p.length >= 2) {
                    mListener.outLockControl(p[0] & 0xff, p[1]);
                }
                break;
            case ProxyCommand.ORDER_CAR_INFO:
                if (p.length >= 12) {
                    // p[1] stays signed, and both 32-bit values are cast to int.
                    mListener.getElectricCarInformation(p[0] & 0xff, p[1], u16(p, 2), (int) u32(p, 4), (int) u32(p, 8));
                }
                break;
            case ProxyCommand.ORDER_TOTAL_GEAR:
                if (p.length >= 1) {
                    mListener.transmissionTotalGear(p[0]);
                }
                break;
            case ProxyCommand.ORDER_GEAR_VALUE:
                if (p.length >= 1) {
                    mListener.transmissionGearValue(p[0]);
                }
                break;
            case ProxyCommand.ORDER_GEAR_VALUE_TWO:
                if (p.length >= 1) {
                    mListener.transmissionGearValueTwo(p[0]);
                }
                break;
            case ProxyCommand.ORDER_THRESHOLD:
                if (p.length >= 1) {
                    mListener.transmissionThreshold(p[0]);
                }
                break;
            case ProxyCommand.ORDER_SWITCH_GEAR:
                if (p.length >= 1) {
                    mListener.transmissionSwitchGear(p[0]);
                }
                break;
            case ProxyCommand.ORDER_FINE_ADJUST:
                if (p.length >= 1) {
                    mListener.fineAdjustmentGear(p[0]);
                }
                break;
            case ProxyCommand.ORDER_CURRENT_GEAR:
                if (p.length >= 1) {
                    mListener.transmissionCurrentGear(p[0] & 0xff);
                }
                break;
            case ProxyCommand.ORDER_LIFT_GEAR:
                if (p.length >= 1) {
                    mListener.transmissionLiftGear(p[0]);
                }
                break;
            case ProxyCommand.ORDER_GEAR_STATUS:
                if (p.length >= 6) {
                    mListener.transmissionStatusReport(u16(p, 0), u16(p, 2), p[4] & 0xff, p[5]);
                }
                break;
        }
    }

    /** CRC16 (2), pack number (2), 16 bytes of the information text, zero-padded at its end. */
    private void onInfoPack(byte[] data) {
        // Pack numbers start at 0. With mInfoTotalPack at 3, packs 0 and 1 report progress and
        // pack 2 finishes the read.
        int pack = u16(data, 2);
        if (pack != mInfoSavedPack) {
            mInfo.write(data, 4, 16);
            mInfoSavedPack = pack;
        }
        if (pack < mInfoTotalPack - 1) {
            mListener.onGetFWInfoPack(pack, mInfoTotalPack);
            return;
        }
        mGetInfo = false;
        byte[] info = mInfo.toByteArray();
        // A CRC mismatch is only logged; the text is still delivered below.
        if (com.soltavex.lib.utils.CRCUtil.calcCRC16(info) != mInfoCrc) {
            Log.i(TAG, "onInfoPack: information CRC fail");
        }
        int size = info.length;
        // The last pack's zero padding is cut off; three packs give 48 bytes, and a 40-byte text
        // keeps 40 of them.
        while (size > 0 && info[size - 1] == 0) {
            size--;
        }
        // The bytes are decoded with the platform's default charset.
        mListener.onGetFWInfoSuccess(new String(info, 0, size));
    }

    /**
     * Reads two bytes big-endian as an unsigned value from 0 to 65535.
     */
    private static int u16(byte[] b, int i) {
        return ((b[i] & 0xff) << 8) | (b[i + 1] & 0xff);
    }

    private static long u32(byte[] b, int i) {
        // The first byte is widened to long before its shift, so a top byte above 0x7F yields a
        // positive value up to 4294967295 rather than a negative int.
        return ((long) (b[i] & 0xff) << 24) | ((b[i + 1] & 0xff) << 16) | ((b[i + 2] & 0xff) << 8) | (b[i + 3] & 0xff);
    }
}
