/*
 * Starts and binds BikeLockService, exposes protected helpers that forward lock and scan commands
 * to it, and turns the service's local broadcasts into overridable hook methods for subclasses.
 * Binding begins in onCreate, but mService is set only when onServiceConnected runs, so subclasses
 * should wait for onServiceConnectedCallBack before calling any helper. The broadcast receiver is
 * registered in onStart and removed in onStop, so hooks fire only while the activity is started.
 * Most hooks are empty or just log; the firmware progress hook by default requests the next
 * firmware pack, which chains the transfer one pack per broadcast.
 */
package com.soltavex.ble.library.activity;

import android.app.Activity;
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
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.soltavex.ble.library.service.BikeLockService;

public class BaseBikeLockServiceActivity extends Activity {
    private static final String TAG = BaseBikeLockServiceActivity.class.getSimpleName();


    /**
     * Stays null until the binder arrives and again after an unexpected disconnect; every command
     * helper below dereferences it directly.
     */
    protected BikeLockService mService = null;
    /**
     * Kept final because the same instance must be passed to bindService and later to
     * unbindService.
     */
    protected final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The binder is cast to the service's LocalBinder to reach the service object itself;
            // the field is assigned before the hook runs so subclasses can call the helpers from
            // inside onServiceConnectedCallBack.
            mService = ((BikeLockService.LocalBinder) rawBinder).getService();
            Log.i(TAG, "onServiceConnected: 获取到蓝牙Service 的绑定");
            onServiceConnectedCallBack(mService);
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            // Android calls this only when the connection is lost unexpectedly, not on
            // unbindService, so the field is cleared here to mark the service as unusable.
            mService = null;
        }
    };

    /**
     * Scan outcomes come back as broadcasts, which the receiver routes to onScanBLEDeviceCallBack
     * or onScanBLEDeviceNotCallBack.
     */
    protected void startScanBLEDevice(String macPrefix, int scanTime) {
        mService.startScanBLEDevice(macPrefix, scanTime);
    }

    protected void stopScanBLEDevice() {
        mService.stopScanBLEDevice();
    }

    protected void sendGetOldData() {
        mService.sendGetOldDataCommand();
    }

    protected void sendGetClearOldData() {
        mService.sendGetClearOldDataCommand();
    }

    protected boolean isConnectedDevice(String mac) {
        return mService.isConnectedDevice(mac);
    }

    protected void connectBikeLock(String deviceAddress) {
        mService.connect(deviceAddress);
    }

    protected void disconnectBikeLock() {
        mService.disconnect();
    }

    protected void sendGetKeyCommand(String key) {
        mService.sendGetKeyCommand(key);
    }

    protected void sendOpenCommand(int codeNumber, long timestamp) {
        mService.sendOpenCommand(codeNumber, timestamp);
    }

    protected void sendGetFirmwareInfo() {
        mService.sendGetFirmwareInfo();
    }

    /**
     * Also called by the default onBLEBikeLockFirmwareDataIng to ask for the following pack.
     */
    protected void sendGetFirmwareInfoDetail(int npack, byte deviceType) {
        mService.sendGetFirmwareInfoDetail(npack, deviceType);
    }

    protected void sendShutDown() {
        mService.sendShutDown();
    }

    protected void getLockInfo() {
        mService.sendGetLockInfoCommand();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binding here pairs with unbindService in onDestroy, so the connection spans the whole
        // activity lifetime.
        startBindService();
    }

    @Override
    protected void onStart() {
        Log.i(TAG, "onStart: 注册本地广播");
        // Registering here and unregistering in onStop means broadcasts sent while the activity is
        // stopped are not delivered to it.
        registerLocalReceiver();
        super.onStart();
    }

    /**
     * Each of the twelve actions added below has a matching branch in onReceive; an action added
     * here without a branch would be received and silently ignored.
     */
    private void registerLocalReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.soltavex.ble.library.ACTION_BLE_WRITE_NOTIFY");
        filter.addAction("com.soltavex.ble.library.ACTION_BLE_OPT_GET_KEY_WITH_MAC");
        filter.addAction("com.soltavex.ble.library.ACTION_BIKE_LOCK_OPEN");
        filter.addAction("com.soltavex.ble.library.ACTION_BIKE_LOCK_CLOSE");
        filter.addAction("com.soltavex.ble.library.ACTION_BIKE_LOCK_INFO");
        filter.addAction("com.soltavex.ble.library.ACTION_BLE_BIKE_LOCK_FW_INFO");
        filter.addAction("com.soltavex.ble.library.ACTION_BLE_BIKE_LOCK_FW_INFO_ING");
        filter.addAction("com.soltavex.ble.library.ACTION_BIKE_LOCK_CLEAR_OLD_DATA");
        filter.addAction("com.soltavex.ble.library.ACTION_BIKE_LOCK_OLD_DATA");
        filter.addAction("com.soltavex.ble.library.ACTION_BLE_DISCONNECTED");
        filter.addAction("com.soltavex.ble.library.ACTION_BLE_SCAN_DEVICE");
        filter.addAction("com.soltavex.ble.library.ACTION_BLE_SCAN_DEVICE_NOT");
        // LocalBroadcastManager delivers only intents sent through the same manager inside this
        // process.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    protected void startBindService() {
        Log.i(TAG, "startBindService: 启动服务");
        Intent bindIntent = new Intent(this, BikeLockService.class);
        // Starting the service as well as binding keeps it alive after this activity unbinds,
        // since a started service runs until it is stopped.
        startService(bindIntent);
        bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }


    @Override
    protected void onStop() {
        // Mirrors the registration in onStart; a register without this unregister would leak the
        // receiver.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        Log.i(TAG, "onStop: 注销本地广播");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Uses the same ServiceConnection instance that was bound in startBindService.
        unbindService(mServiceConnection);
        super.onDestroy();
    }

    /**
     * 所有广播的回调接口
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Dispatch is by exact action string; an action matching no branch does nothing.
            Log.i(TAG, "onReceive: all  action=" + intent.getAction());
            /**
             * 获取通信KEY ,需要mac
             */
            if ("com.soltavex.ble.library.ACTION_BLE_OPT_GET_KEY_WITH_MAC".equals(intent.getAction())) {//获取到
                //回传的mac
                String mac = intent.getStringExtra("mac");
                // A missing extra yields key 0.
                byte channelKey = intent.getByteExtra("ckey", (byte) 0x00);

                // Both overloads are called, the no-argument one first, so a subclass may override
                // either.
                onBLEGetKey();
                onBLEGetKey(mac, channelKey);
            } else if ("com.soltavex.ble.library.ACTION_BLE_WRITE_NOTIFY".equals(intent.getAction())) {//可写
                onBLEWriteNotify();
            } else if ("com.soltavex.ble.library.ACTION_BLE_DISCONNECTED".equals(intent.getAction())) {//断开
                onBLEDisconnected();
            } else if ("com.soltavex.ble.library.ACTION_BLE_SCAN_DEVICE".equals(intent.getAction())) { //扫描到设备
                //获取到扫描数据
                BluetoothDevice device = intent.getParcelableExtra("com.soltavex.ble.library.EXTRA_SCAN_DEVICE");
                // The device is null if the broadcast carried no scan-device extra.
                onScanBLEDeviceCallBack(device);
            } else if ("com.soltavex.ble.library.ACTION_BLE_SCAN_DEVICE_NOT".equals(intent.getAction())) {
                String macPrefix = intent.getStringExtra("com.soltavex.ble.library.EXTRA_DEVICE_MAC");
                onScanBLEDeviceNotCallBack(macPrefix);
            } else if ("com.soltavex.ble.library.ACTION_BIKE_LOCK_OPEN".equals(intent.getAction())) {
                //获取到了 开锁的消息数据(错误码消息和实际锁响应数据)
                int status = intent.getIntExtra("status", 0x00);
                // The open broadcast stores its timestamp under "timestamp", while the close
                // branch reads "openTimestamp"; missing extras arrive as 0.
                long openTimestamp = intent.getLongExtra("timestamp", 0);

                onBLEOpenCallback(status, openTimestamp);


            } else if ("com.soltavex.ble.library.ACTION_BIKE_LOCK_CLOSE".equals(intent.getAction())) {
                //获取到了 关锁的消息数据(错误码消息和实际锁响应数据)
                int status = intent.getIntExtra("status", 0x00);
                long openTimestamp = intent.getLongExtra("openTimestamp", 0);
                // Missing duration or timestamp extras both default to 0, so a close hook seeing 0
                // cannot tell an absent value from a real zero.
                long openTime = intent.getLongExtra("openTime", 0);

                onBLECloseCallback(status, openTimestamp, openTime);


            } else if ("com.soltavex.ble.library.ACTION_BIKE_LOCK_INFO".equals(intent.getAction())) {
                //获取到了 锁基本消息的消息
                int status = intent.getIntExtra("status", 0);
                int power = intent.getIntExtra("power", 0);
                // Defaults differ per extra: "old" and "info_timestamp" fall back to 1, the rest
                // to 0; a broadcast without "old" reaches the hooks as info_old = 1.
                int old = intent.getIntExtra("old", 0x01);
                int bikePower = intent.getIntExtra("bike_power", 0);
                long info_timestamp = intent.getLongExtra("info_timestamp", 0x01);

                // Both info hooks receive the same values; only the second also gets bikePower.
                onBLEInfoCallback(status, power, old, info_timestamp);
                onBLEBikeInfoCallback(status, power, old, info_timestamp, bikePower);
            } else if ("com.soltavex.ble.library.ACTION_BLE_BIKE_LOCK_FW_INFO".equals(intent.getAction())) {
                // 自行车锁升级回调
                String firmwareData = intent.getStringExtra("firmware_data");
                onBLEBikeLockFirmwareData(firmwareData);
            } else if ("com.soltavex.ble.library.ACTION_BLE_BIKE_LOCK_FW_INFO_ING".equals(intent.getAction())) {
                // Both counters default to 0 when the extra is absent.
                int npack = intent.getIntExtra("firmware_npack", 0x00);
                int totalPack = intent.getIntExtra("firmware_total_pack", 0x00);


                // The default hook answers each progress broadcast by requesting pack npack + 1
                // with device type byte 0xa1, e.g. npack 3 requests pack 4; a subclass overriding
                // it without calling super ends this chain.
                onBLEBikeLockFirmwareDataIng(npack, totalPack);
            } else if ("com.soltavex.ble.library.ACTION_BIKE_LOCK_OLD_DATA".equals(intent.getAction())) { //获取到了掉电数据
                long timestamp = intent.getLongExtra("old_timestamp", 0);
                long openTime = intent.getLongExtra("old_time", 0);
                long uid = intent.getLongExtra("old_uid", 0);
                // Extras are read as timestamp, time, uid but passed with uid first, matching the
                // hook's parameter order.
                onBLEOldDataCallback(uid, timestamp, openTime);
            } else if ("com.soltavex.ble.library.ACTION_BIKE_LOCK_CLEAR_OLD_DATA".equals(intent.getAction())) {//数据清除
                // A missing status extra is reported as 0.
                int clear_status = intent.getIntExtra("clear_status", 0);
                onBLEClearDataCallback(clear_status);
            }
        }
    };

    /**
     * 预留接口 蓝牙服务初始化完成
     */
    protected void onServiceConnectedCallBack(BikeLockService service) {

    }


    /**
     * 预留接口 扫描到蓝牙设备的广播
     */
    protected void onScanBLEDeviceCallBack(BluetoothDevice device) {

    }


    /**
     * 预留接口 蓝牙设备断开
     */
    protected void onBLEDisconnected() {

    }


    /**
     * 预留接口 ACTION_BLE_SCAN_DEVICE_NOT 广播
     */
    protected void onScanBLEDeviceNotCallBack(String macPrefix) {

    }

    /**
     * 预留接口 可写广播
     */
    protected void onBLEWriteNotify() {

    }

    /**
     * 预留接口 通过广播获取获取通信KEY
     */
    protected void onBLEGetKey() {

    }

    /**
     * 预留接口 通过mac获取到获取通信KEY:
     *
     * @param mac         获取KEY的MAC 地址
     * @param channelByte mac 锁的通信KEY
     */
    protected void onBLEGetKey(String mac, byte channelByte) {
        // The default only logs; the key is a single byte and is 0 when the broadcast lacked
        // "ckey".
        Log.i(TAG, "onBLEGetKey: mac=" + mac + ",ckey=" + channelByte);
    }

    /**
     * 预留接口 开锁回调
     *
     * @param status        返回的错误码
     * @param openTimeStamp 开锁的时间戳
     */
    protected void onBLEOpenCallback(int status, long openTimeStamp) {

    }


    /**
     * 预留接口 关锁回调
     *
     * @param status        返回的错误码
     * @param openTimeStamp 开锁的时间戳
     * @param openTime      开锁时长
     */
    protected void onBLECloseCallback(int status, long openTimeStamp, long openTime) {

    }

    /**
     * 预留接口 自行车锁升级信息更新
     *
     * @param firmwareData 升级信息
     */
    protected void onBLEBikeLockFirmwareData(String firmwareData) {

    }

    /**
     * 预留接口 自行车锁升级包进度更新
     *
     * @param finished 当前包序号
     * @param totalPack 总包数
     */
    protected void onBLEBikeLockFirmwareDataIng(int finished, int totalPack) {
        // 请求下一个升级包
        sendGetFirmwareInfoDetail(finished + 1, (byte) 0xa1);
    }

    /**
     * 预留接口 锁信息反馈
     *
     * @param status    错误码
     * @param power     电池电量
     * @param info_old  带电状态
     * @param timestamp 锁本地时间
     */
    protected void onBLEInfoCallback(int status, int power, int info_old, long timestamp) {

    }


    /**
     * 预留接口 自行车锁信息
     *
     * @param status    状态
     * @param power     普通电量
     * @param info_old  掉电
     * @param timestamp 时间
     * @param bikePower 自行车电量
     */
    protected void onBLEBikeInfoCallback(int status, int power, int info_old, long timestamp, int bikePower) {

    }


    /**
     * 预留接口 清除回调
     *
     * @param clear_status 返回的清除状态码
     */
    protected void onBLEClearDataCallback(int clear_status) {
        // Default behaviour only logs the status; override to react to the result.
        Log.i(TAG, "onBLEClearDataCallback: status=" + clear_status);
    }

    /**
     * 预留接口 获取到掉电数据
     *
     * @param uid       uid
     * @param timestamp 时间戳
     * @param openTime  开锁时长
     */
    protected void onBLEOldDataCallback(long uid, long timestamp, long openTime) {
        // Each value is logged on its own line so they can be filtered separately.
        Log.i(TAG, "onBLEOldDataCallback: uid=" + uid);
        Log.i(TAG, "onBLEOldDataCallback: timestamp=" + timestamp);
        Log.i(TAG, "onBLEOldDataCallback: openTime=" + openTime);
    }

    /**
     * 预留接口 命令错误提示
     *
     * @param status 错误码
     */
    protected void onBLECommandError(int status) {
        Log.i(TAG, "onBLECommandError: status=" + status);
        // Only statuses 1, 2 and 3 show a short toast; any other value is just logged above.
        if (status == 1) {
            Toast.makeText(this, "CRC认证错误", Toast.LENGTH_SHORT).show();
        } else if (status == 2) {
            Toast.makeText(this, "未获取通信KEY", Toast.LENGTH_SHORT).show();
        } else if (status == 3) {
            Toast.makeText(this, "通信KEY错误", Toast.LENGTH_SHORT).show();
        }
    }
}
