/*
 * Gives scooter screens a single route to ScooterService. onCreate starts the service and binds to
 * it, and it registers a local receiver for seventeen actions; onDestroy unbinds and unregisters.
 * The protected send and control methods pass their arguments straight to the instance held in
 * mService, which the connection callback sets and clears. Replies come back as local broadcasts.
 * The receiver maps each action to one hook method that is empty or only logs, reading extras with
 * zero or null defaults. Subclasses override only the hooks they need.
 */
package com.soltavex.ble.library.activity;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.soltavex.ble.library.service.BaseService;
import com.soltavex.ble.library.service.ScooterService;

/**
 * Base activity of the scooter screens: starts and binds ScooterService, wraps its commands and
 * turns the service's local broadcasts into overridable hooks.
 */
public class BaseScooterServiceActivity extends AppCompatActivity {
    /**
     * Built from this base class rather than getClass(), so subclasses also log under this base
     * name.
     */
    private static final String TAG = BaseScooterServiceActivity.class.getSimpleName();

    /** Null until the service is bound; the wrappers below need it. */
    protected ScooterService mService = null;
    /**
     * Binding completes asynchronously after onCreate returns, so mService is still null during
     * onCreate itself and becomes usable only once onServiceConnected has run on the main thread.
     */
    protected final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast holds only when onBind returns a ScooterService.LocalBinder, that is, when
            // the service runs in this process.
            mService = ((ScooterService.LocalBinder) iBinder).getService();
            Log.i(TAG, "onServiceConnected: 获取到蓝牙Service 的绑定");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Android calls this only when the connection is lost, not on unbindService, so
            // mService stays set after onDestroy unbinds.
            mService = null;
        }
    };

    /**
     * scanPeriod is passed on unchanged. The receiver turns ACTION_BLE_SCAN_DEVICE into
     * onScanBLEDeviceCallBack with the device extra, and ACTION_BLE_SCAN_DEVICE_NOT into
     * onScanBLEDeviceNotCallBack with the MAC extra.
     */
    protected void startScanBLEDevice(String mac, int scanPeriod) {
        mService.startScanBLEDevice(mac, scanPeriod);
    }

    protected boolean isConnectedDevice(String mac) {
        return mService.isConnectedDevice(mac);
    }

    /**
     * Connection progress comes back only as broadcasts: ACTION_BLE_WRITE_NOTIFY reaches
     * onBLEWriteNotify and ACTION_BLE_DISCONNECTED reaches onBLEDisconnected.
     */
    protected void connectScooter(String mac) {
        mService.connect(mac);
    }

    protected void sendDisconnectScooter() {
        mService.disconnect();
    }

    /**
     * The answer is matched by the literal action registered in onCreate, and its "mac" and "ckey"
     * extras go to onBLEGetKey. ACTION_SCOOTER_GET_KEY_ERROR goes to onBLEGetKeyError instead.
     */
    protected void sendGetKeyCommand(String key) {
        mService.sendGetKeyCommand(key);
    }

    /**
     * userId is forwarded unchanged. The result arrives as ACTION_SCOOTER_OPEN and reaches
     * onBLEScooterOpenCallBack with its "status" and "timestamp" extras.
     */
    protected void sendScooterOpenCommand(int userId) {
        mService.sendScooterOpenCommand(userId);
    }

    /**
     * The result arrives as ACTION_SCOOTER_CLOSE and reaches onBLEScooterCloseCallBack with the
     * long extras "duration" and "mileage".
     */
    protected void sendScooterCloseCommand() {
        mService.sendScooterCloseCommand();
    }

    protected void sendOpenResponseCommand() {
        mService.sendOpenResponseCommand();
    }

    protected void sendCloseResponseCommand() {
        mService.sendCloseResponseCommand();
    }

    /**
     * order and state go to the service as raw bytes, with no range check here.
     */
    protected void sendPowerControl(byte order, byte state) {
        mService.sendPowerControl(order, state);
    }

    /**
     * Pack progress is reported through onBLEScooterFWData (ACTION_SCOOTER_FW_INFO_ING). The
     * finished text and bytes come through onBLEScooterFirmwareData (ACTION_SCOOTER_FW_INFO).
     */
    protected void sendGetFirmwareInfo() {
        mService.sendGetFirmwareInfo();
    }

    /**
     * npack and deviceType pass straight through to the service's sendGetFirmwareInfoDetail.
     */
    protected void sendGetFirwareInfoDetail(int npack, byte deviceType) {
        mService.sendGetFirmwareInfoDetail(npack, deviceType);
    }

    protected void sendUpdateFirmwareCommand(int totalPack, int crc, byte deviceType, String updateKey) {
        mService.sendUpdateFirmwareCommand(totalPack, crc, deviceType, updateKey);
    }

    /**
     * The device's pack requests come back as ACTION_BLE_TRANSMISSION_PACK through
     * onBLEScooterTransmission(npack, type), and each is answered with sendTransmissionData.
     */
    protected void sendUpdateTransmissionCommand(byte type, int totalPack, int crc, byte deviceType, String updateKey) {
        mService.sendUpdateTransmissionCommand(type, totalPack, crc, deviceType, updateKey);
    }

    /**
     * npack is meant to be the number the device asked for in onBLEScooterTransmission. data is
     * passed on as the same array reference.
     */
    protected void sendTransmissionData(int npack, byte[] data) {
        mService.sendTransmissionData(npack, data);
    }

    /**
     * Log bytes arrive as ACTION_SCOOTER_LOG and reach onBLEScooterLogData with the EXTRA_DATA
     * array.
     */
    protected void sendLogInfo(byte deviceType) {
        mService.sendLogInfo(deviceType);
    }

    protected void sendNoLogInfo() {
        mService.sendNoLogInfo();
    }

    protected void sendScooterSet(int light, int speedMode, int set3, int set4) {
        mService.sendScooterSet(light, speedMode, set3, set4);
    }

    protected void scooterConfig(int speedLimit, int cfg2, int cfg3, int cfg4, int cfg5, int maxSpeed) {
        mService.scooterConfig(speedLimit, cfg2, cfg3, cfg4, cfg5, maxSpeed);
    }

    /**
     * The answer arrives as ACTION_SCOOTER_EXTRA_DEVICE and reaches onBLEControlExtraDevice with
     * its "id" and "state" extras.
     */
    protected void sendOutLockControl(int control) {
        mService.sendOutLockControl(control);
    }

    protected void sendBatteryLockState() {
        mService.sendBatteryLockState();
    }

    protected void sendGetBatteryInfo() {
        mService.sendGetBatteryInfo();
    }

    protected void sendGetPartInfo(int part) {
        mService.sendGetPartInfo(part);
    }

    /**
     * The device's time comes back as ACTION_SCOOTER_TIME and reaches onBLEScooterTime through the
     * long extra "time".
     */
    protected void sendSyncTime() {
        mService.sendSyncTime();
    }

    /**
     * The values come back as ACTION_SCOOTER_INFO, carrying five int extras that all default to 0.
     */
    protected void sendGetScooterInfo() {
        mService.sendGetScooterInfo();
    }

    protected void sendRGBLightTest() {
        mService.sendRGBLightTest();
    }

    protected void sendColorLight(int red, int green, int blue, int white, int mode) {
        mService.sendColorLight(red, green, blue, white, mode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // startService before bindService makes the service a started one, so the unbindService in
        // onDestroy does not by itself stop it. BIND_AUTO_CREATE creates it if it is not running
        // yet.
        Intent intent = new Intent(this, ScooterService.class);
        startService(intent);
        bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter();
        filter.addAction(BaseService.ACTION_BLE_WRITE_NOTIFY);
        // This action is a literal string rather than a constant, and onReceive compares the same
        // literal, so the two must change together.
        filter.addAction("com.soltavex.ble.library.ACTION_BLE_OPT_GET_KEY_WITH_MAC");
        filter.addAction(BaseService.ACTION_BLE_DISCONNECTED);
        filter.addAction(BaseService.ACTION_BLE_SCAN_DEVICE);
        filter.addAction(BaseService.ACTION_BLE_SCAN_DEVICE_NOT);
        filter.addAction(BaseService.ACTION_BLE_TRANSMISSION_PACK);
        filter.addAction(ScooterService.ACTION_SCOOTER_GET_KEY_ERROR);
        filter.addAction(ScooterService.ACTION_SCOOTER_COMMAND_ERROR);
        filter.addAction(ScooterService.ACTION_SCOOTER_OPEN);
        filter.addAction(ScooterService.ACTION_SCOOTER_CLOSE);
        filter.addAction(ScooterService.ACTION_SCOOTER_INFO);
        filter.addAction(ScooterService.ACTION_SCOOTER_DEVICE_INFO);
        filter.addAction(ScooterService.ACTION_SCOOTER_FW_INFO);
        filter.addAction(ScooterService.ACTION_SCOOTER_FW_INFO_ING);
        filter.addAction(ScooterService.ACTION_SCOOTER_LOG);
        filter.addAction(ScooterService.ACTION_SCOOTER_EXTRA_DEVICE);
        filter.addAction(ScooterService.ACTION_SCOOTER_TIME);
        // The registration is process-local: only broadcasts sent through LocalBroadcastManager in
        // this process arrive. The matching unregister is in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        // Unbinding and unregistering happen before super.onDestroy, so no hook runs on an
        // activity that has finished destroying.
        unbindService(mServiceConnection);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * One if-else chain sends each action to exactly one hook. Missing extras become 0 or null;
     * for example, an open broadcast without "status" calls onBLEScooterOpenCallBack(0, 0).
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, "onReceive: action=" + action);
            if (BaseService.ACTION_BLE_WRITE_NOTIFY.equals(action)) {
                onBLEWriteNotify();
            } else if ("com.soltavex.ble.library.ACTION_BLE_OPT_GET_KEY_WITH_MAC".equals(action)) {
                onBLEGetKey(intent.getStringExtra("mac"), intent.getByteExtra("ckey", (byte) 0));
            } else if (BaseService.ACTION_BLE_DISCONNECTED.equals(action)) {
                onBLEDisconnected();
            } else if (BaseService.ACTION_BLE_SCAN_DEVICE.equals(action)) {
                // The device is null when the extra is absent, and the hook receives it as it is.
                onScanBLEDeviceCallBack(intent.getParcelableExtra(BaseService.EXTRA_SCAN_DEVICE));
            } else if (BaseService.ACTION_BLE_SCAN_DEVICE_NOT.equals(action)) {
                onScanBLEDeviceNotCallBack(intent.getStringExtra(BaseService.EXTRA_DEVICE_MAC));
            } else if (BaseService.ACTION_BLE_TRANSMISSION_PACK.equals(action)) {
                // Both values default to 0, so a broadcast lacking them reads as a request for
                // pack 0 of type 0.
                onBLEScooterTransmission(intent.getIntExtra(BaseService.EXTRA_TRANSMISSION_PACK, 0),
                        intent.getIntExtra(BaseService.EXTRA_TRANSMISSION_TYPE, 0));
            } else if (ScooterService.ACTION_SCOOTER_GET_KEY_ERROR.equals(action)) {
                onBLEGetKeyError();
            } else if (ScooterService.ACTION_SCOOTER_COMMAND_ERROR.equals(action)) {
                onBLECommandError(intent.getIntExtra("code", 0));
            } else if (ScooterService.ACTION_SCOOTER_OPEN.equals(action)) {
                onBLEScooterOpenCallBack(intent.getIntExtra("status", 0), intent.getLongExtra("timestamp", 0));
            } else if (ScooterService.ACTION_SCOOTER_CLOSE.equals(action)) {
                onBLEScooterCloseCallBack(intent.getIntExtra("status", 0),
                        intent.getLongExtra("duration", 0), intent.getLongExtra("mileage", 0));
            } else if (ScooterService.ACTION_SCOOTER_INFO.equals(action)) {
                onBLEScooterInfo(intent.getIntExtra("power", 0), intent.getIntExtra("speedMode", 0),
                        intent.getIntExtra("speed", 0), intent.getIntExtra("mileage", 0),
                        intent.getIntExtra("prescientMileage", 0));
            } else if (ScooterService.ACTION_SCOOTER_DEVICE_INFO.equals(action)) {
                onBLEDeviceInfo(intent.getIntExtra("voltage", 0), intent.getIntExtra("status", 0),
                        intent.getStringExtra("version"));
            } else if (ScooterService.ACTION_SCOOTER_FW_INFO_ING.equals(action)) {
                onBLEScooterFWData(intent.getIntExtra("npack", 0));
            } else if (ScooterService.ACTION_SCOOTER_FW_INFO.equals(action)) {
                // Text and raw bytes are separate extras, and either may be null in the hook.
                onBLEScooterFirmwareData(intent.getStringExtra("firmware_data"),
                        intent.getByteArrayExtra(ScooterService.EXTRA_DATA));
            } else if (ScooterService.ACTION_SCOOTER_LOG.equals(action)) {
                onBLEScooterLogData(intent.getByteArrayExtra(ScooterService.EXTRA_DATA));
            } else if (ScooterService.ACTION_SCOOTER_EXTRA_DEVICE.equals(action)) {
                onBLEControlExtraDevice(intent.getIntExtra("id", 0), intent.getIntExtra("state", 0));
            } else if (ScooterService.ACTION_SCOOTER_TIME.equals(action)) {
                onBLEScooterTime(intent.getLongExtra("time", 0));
            }
        }
    };

    /** 扫描到设备 */
    protected void onScanBLEDeviceCallBack(BluetoothDevice device) {
    }

    /** 未扫描到设备的MAC地址 */
    protected void onScanBLEDeviceNotCallBack(String mac) {
    }

    /** 注册通知完成，可以写命令 */
    protected void onBLEWriteNotify() {
    }

    /** 获取到通信密钥 */
    protected void onBLEGetKey(String mac, byte ckey) {
        // The default only logs. An override that skips super drops this log but changes nothing
        // else.
        Log.i(TAG, "onBLEGetKey: mac=" + mac + ",ckey=" + ckey);
    }

    /** 设备拒绝了密钥 */
    protected void onBLEGetKeyError() {
    }

    /** 断开连接 */
    protected void onBLEDisconnected() {
    }

    /** 命令错误: 1 CRC认证错误, 2 未获取通信key, 3 通信key错误, 4 滑板车无应答 */
    protected void onBLECommandError(int code) {
        Log.i(TAG, "onBLECommandError: code=" + code);
    }

    /** 开锁结果: status 1 = 成功, timestamp 开锁时间 (s) */
    protected void onBLEScooterOpenCallBack(int status, long timestamp) {
    }

    /** 关锁结果: status 1 = 成功, 骑行时长 (s), 骑行里程 (m) */
    protected void onBLEScooterCloseCallBack(int status, long duration, long mileage) {
    }

    /** 滑板车信息: 电量、模式/档位、实时速度、累计里程数、剩余里程数 */
    protected void onBLEScooterInfo(int power, int speedMode, int speed, int mileage, int prescientMileage) {
        // Only power and speedMode are logged; speed and both mileage values reach overrides only.
        Log.i(TAG, "onBLEScooterInfo: power=" + power + ", speedMode=" + speedMode);
    }

    /** 设备信息 (电源控制的应答): 电压 (mV)、电源状态、版本 */
    protected void onBLEDeviceInfo(int voltage, int status, String version) {
        Log.i(TAG, "onBLEDeviceInfo: voltage=" + voltage + ", status=" + status + ", version=" + version);
    }

    /** 固件/电池信息的第 npack 包已收到 (子类请求下一包) */
    protected void onBLEScooterFWData(int npack) {
        // The base class only logs and requests no further pack, so a pack-by-pack read goes on
        // only if a subclass sends the next request.
        Log.i(TAG, "onBLEScooterFWData: npack=" + npack);
    }

    /** 固件信息 ("KEY:VALUE," 文本) 或电池信息, 文本和原始字节 */
    protected void onBLEScooterFirmwareData(String info, byte[] data) {
    }

    /** 设备请求第 npack 包传输数据 (固件或配置) */
    protected void onBLEScooterTransmission(int npack, int type) {
    }

    /** 日志数据 */
    protected void onBLEScooterLogData(byte[] data) {
    }

    /** 同步时间的应答: 设备现在的时间 (s) */
    protected void onBLEScooterTime(long time) {
    }

    /** 外部锁的应答: id (0x21 电池锁), state 0x10 锁定, 0x11 解锁, 0x02 超时 */
    protected void onBLEControlExtraDevice(int id, int state) {
    }
}
