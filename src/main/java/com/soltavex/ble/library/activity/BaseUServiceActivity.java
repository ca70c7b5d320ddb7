/*
 * Gives BLE lock screens a base activity that starts and binds UService, keeps the bound service
 * in mService, and passes scan, connect and lock commands straight through to it. Replies come
 * back the other way as local broadcasts: a receiver matches each action string, reads its extras
 * and calls a protected hook that subclasses override, most of them empty by default. onCreate
 * binds and registers, and onDestroy unbinds and unregisters. The command helpers use mService
 * directly, so they work only once onServiceConnectedCallBack has run.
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
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.soltavex.ble.library.service.UService;

public class BaseUServiceActivity extends AppCompatActivity {
    private static final String TAG = BaseUServiceActivity.class.getSimpleName();

    protected UService mService = null;
    /**
     * Connection callbacks set or clear mService, the one reference that all the command helpers
     * below share.
     */
    protected final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // The cast holds only when the bound binder is a UService.LocalBinder, which is the case
        // when the service runs in this app's process.
        mService = ( (UService.LocalBinder) iBinder ).getService();
        Log.i(TAG, "onServiceConnected: 获取到蓝牙Service 的绑定");
            // Subclasses are told only after mService is set, so from this hook on they can call
            // the command helpers.
            onServiceConnectedCallBack(mService);
    }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        // After this, and until a new connection, every command helper would dereference a null
        // mService.
        mService = null;
    }
};
    /**
     * This helper and the others down to sendConfigModifyCommand do nothing beyond delegating to
     * mService, and all of them need a bound service.
     */
    protected void startScanBLEDevice(String macPrefix,int scanTime) {
        mService.startScanBLEDevice(macPrefix,scanTime);
    }

    protected void stopScanBLEDevice() {
        mService.stopScanBLEDevice();
    }

    protected boolean isConnectedDevice(String deviceAddress) {
        return mService.isConnectedDevice(deviceAddress);
    }

    protected void connectOGBL2(String deviceAddress) {
        mService.connect(deviceAddress);
    }

    protected void disconnectOGBL2() {
        mService.disconnect();
    }

    protected void sendGetKeyCommand(String key) {
        mService.sendGetKeyCommand(key);
    }

    protected void sendOpenCommand(int codeNumber,long timestamp) {
        mService.sendOpenCommand(codeNumber,timestamp);
    }

    protected void sendGetFirmwareInfo() {
        mService.sendGetFirmwareInfo();
    }

    protected void sendGetFirmwareInfoDetail(int pack, byte deviceType) {
        mService.sendGetFirmwareInfoDetail(pack, deviceType);
    }

    protected void sendShutDown() {
        mService.sendShutDown();
    }

    protected void getLockInfo() {
        mService.sendGetLockInfoCommand();
    }

    protected void sendUpdateFirmwareCommand(int totalPack, int crc16, byte deviceType, String updateKey) {
        mService.sendUpdateFirmwareCommand(totalPack, crc16, deviceType, updateKey);
    }

    /**
     * The name differs from the service method: this sends one numbered packet of firmware data
     * through sendUpgradeFwDetail.
     */
    protected void sendTransmissionData(int pack, byte[] data) {
        mService.sendUpgradeFwDetail(pack, data);
    }

    protected void sendConfigModifyCommand(int totalPack, int crc16, byte deviceType) {
        mService.sendConfigModifyCommand(totalPack, crc16, deviceType);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binding comes before receiver registration, but replies only arrive after commands are
        // sent, which needs the connection callback anyway.
        startBindService();
        Log.i(TAG, "onStart: 注册本地广播");
        registerLocalReceiver();
    }

    private void registerLocalReceiver() {
        IntentFilter filter = new IntentFilter();
        // Each action added here must also appear in the dispatch chain in onReceive, or its
        // broadcast is logged and otherwise ignored.
        filter.addAction("com.soltavex.ble.library.ACTION_BLE_WRITE_NOTIFY");
        filter.addAction("com.soltavex.ble.library.ACTION_BLE_OPT_GET_KEY_WITH_MAC");
        filter.addAction("com.soltavex.ble.library.ACTION_BIKE_LOCK_OPEN");
        filter.addAction("com.soltavex.ble.library.ACTION_BIKE_LOCK_CLOSE");
        filter.addAction("com.soltavex.ble.library.ACTION_BIKE_LOCK_INFO");
        filter.addAction("com.soltavex.ble.library.ACTION_BLE_DISCONNECTED");
        filter.addAction("com.soltavex.ble.library.ACTION_BLE_SCAN_DEVICE");
        filter.addAction("com.soltavex.ble.library.ACTION_BLE_SCAN_DEVICE_NOT");
        filter.addAction("com.soltavex.ble.library.ACTION_BLE_BIKE_LOCK_FW_INFO");
        filter.addAction("com.soltavex.ble.library.ACTION_BLE_BIKE_LOCK_FW_INFO_ING");
        filter.addAction("com.soltavex.ble.library.carport.ACTION_BLE_TRANSMISSION_PACK");
        filter.addAction("com.pgt.lock.ble.gprs.ACTION_BLE_U_LOCK_INFO_MODIFY");
        // LocalBroadcastManager delivers only intents sent through the same manager inside this
        // app, and onReceive runs on the main thread.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,filter);
    }

    //服务的绑定
    protected void startBindService() {
        Log.i(TAG, "startBindService: 启动服务");
        Intent intent = new Intent(this,UService.class);
        // Starting the service as well as binding it keeps it running after this activity unbinds,
        // so a connection can outlive one screen.
        startService(intent);
        bindService(intent,mServiceConnection,BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Unbinding and unregistering here pair with the bind and register in onCreate, so each
        // activity instance cleans up only its own connection and receiver.
        unbindService(mServiceConnection);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        Log.i(TAG, "onStop: 注销本地广播");
        super.onDestroy();
    }

    //本地广播
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "onReceive: all  action="+intent.getAction());
        String action = intent.getAction();
        // Actions are matched by exact string, and extras are read by key name, so both must match
        // what the service puts in the intent.
        if ("com.soltavex.ble.library.ACTION_BLE_OPT_GET_KEY_WITH_MAC".equals(action)) {
            String mac = intent.getStringExtra("mac");
            // A missing "ckey" gives 0.
            byte ckey = intent.getByteExtra("ckey", (byte) 0);
            // Both overloads fire for one broadcast, the no-argument one first, so a subclass may
            // override either.
            onBLEGetKey();
            onBLEGetKey(mac, ckey);
        } else if ("com.soltavex.ble.library.ACTION_BLE_WRITE_NOTIFY".equals(action)) {
            onBLEWriteNotify();
        } else if ("com.soltavex.ble.library.ACTION_BLE_DISCONNECTED".equals(action)) {
            onBLEDisconnected();
        } else if ("com.soltavex.ble.library.ACTION_BLE_SCAN_DEVICE".equals(action)) {
            // A broadcast without this extra hands a null device to the hook.
            BluetoothDevice bluetoothDevice = intent.getParcelableExtra("com.soltavex.ble.library.EXTRA_SCAN_DEVICE");
            onScanBLEDeviceCallBack(bluetoothDevice);
        } else if ("com.soltavex.ble.library.ACTION_BLE_SCAN_DEVICE_NOT".equals(action)) {
            String mac = intent.getStringExtra("com.soltavex.ble.library.EXTRA_DEVICE_MAC");
            onScanBLEDeviceNotCallBack(mac);
        } else if ("com.soltavex.ble.library.ACTION_BIKE_LOCK_OPEN".equals(action)) {
            // Missing status or timestamp extras arrive as 0, which the hook cannot tell apart
            // from a real zero.
            int status = intent.getIntExtra("status",0);
            long timestamp = intent.getLongExtra("timestamp",0);
            onBLEOpenCallback(status, timestamp);
        } else if ("com.soltavex.ble.library.ACTION_BIKE_LOCK_CLOSE".equals(action)) {
            int status = intent.getIntExtra("status",0);
            long openTimestamp = intent.getLongExtra("openTimestamp",0);
            long openTime =intent.getLongExtra("openTime",0);
            onBLECloseCallback(status, openTimestamp, openTime);
        } else if ("com.soltavex.ble.library.ACTION_BIKE_LOCK_INFO".equals(action)) {
            int status = intent.getIntExtra("status",0);
            int power = intent.getIntExtra("power", 0);
            // Unlike the other extras, a missing old value defaults to 1 and a missing
            // info_timestamp to 1, not 0.
            int old = intent.getIntExtra("old", 1);
            long timestamp = intent.getLongExtra("info_timestamp", 1);
            onBLEInfoCallback(status, power, old, timestamp);
        } else if ("com.soltavex.ble.library.ACTION_BLE_BIKE_LOCK_FW_INFO".equals(action)) {
            String version = intent.getStringExtra("firmware_data");
            onBLEBikeLockFirmwareData(version);
        } else if ("com.soltavex.ble.library.ACTION_BLE_BIKE_LOCK_FW_INFO_ING".equals(action)) {
            // The packet number, default 0, drives the request for the next firmware info packet
            // in onBLEBikeLockFirmwareDataIng.
            int pack = intent.getIntExtra("firmware_npack",0);
            onBLEBikeLockFirmwareDataIng(pack);
        } else if ("com.soltavex.ble.library.carport.ACTION_BLE_TRANSMISSION_PACK".equals(action)){
            int pack =intent.getIntExtra("transmission_pack",0);
            int type =intent.getIntExtra("transmission_type",0);
            onBLEBikeLockTransmission(pack,type);
        } else if ("com.pgt.lock.ble.gprs.ACTION_BLE_U_LOCK_INFO_MODIFY".equals(action)){
            int pack = intent.getIntExtra("pack",0);
            int deviceType =intent.getIntExtra("deviceType",0);
            onLockInfoModify(pack,deviceType);

        }

    }
};

    /**
     * Empty by default; the place for subclasses to start work that needs the bound service.
     */
    protected void onServiceConnectedCallBack(UService service) {
    }

    protected void onLockInfoModify(int pack, int deviceType) {
    }

    /** 获取到密钥 */
    protected void onBLEGetKey(){}
    // 获取到密钥
    protected void onBLEGetKey(String mac,byte ckey ) {
        Log.i(TAG, "onBLEGetKey: mac="+mac+",ckey="+ckey);
    }

    /** 断开连接广播 */
    protected void onBLEDisconnected() {
    }

    /** 写命令的通知 */
    protected void onBLEWriteNotify() {
        Log.i(TAG, "onBLEWriteNotify: write notify thread name="+Thread.currentThread().getName());
    }
    //锁命令传送错误 1. CRC认证错误 2. 未获取通信key 3. 通信key错误
    protected void onBLECommandError(int msg) {
        Log.i(TAG, "onBLECommandError: status="+msg);
        // Codes 1, 2 and 3 each show a short toast; any other code is only logged.
        if (msg ==3){
            Toast.makeText(this,"通信KEY错误",Toast.LENGTH_SHORT).show();
        }else if (msg ==2){
            Toast.makeText(this,"未获取通信KEY",Toast.LENGTH_SHORT).show();
        }else if (msg ==1){
            Toast.makeText(this,"CRC认证错误",Toast.LENGTH_SHORT).show();
        }
    }

    /** 打开广播 */
    protected void onBLEOpenCallback(int status, long timestamp) {}
    /** 关车广播 */
    protected void onBLECloseCallback(int status, long openTimestamp, long openTime) {
    }

    /** OGBL2 info 电池广播 */
    protected void onBLEInfoCallback(int status, int power, int old, long timestamp) {
    }

    protected void onBLEBikeLockTransmission(int pack,int type) {
        Log.i(TAG, "onBLEULockTransmission: pack="+pack);
        Log.i(TAG, "onBLEULockTransmission: type="+type);
    }

    /** OGBL2 info version广播 */
    protected void onBLEBikeLockFirmwareData(String data) {
    }
    /** 固件信息分包广播，请求下一包 */
    protected void onBLEBikeLockFirmwareDataIng(int pack) {
        // Asks for the packet after the one just reported, so a broadcast for pack 3 requests pack
        // 4 with device type 0xD1; an override that skips this call stops the chain of requests.
        sendGetFirmwareInfoDetail(pack + 1, (byte) 0xD1);
    }

    //扫描到设备
    protected void onScanBLEDeviceCallBack(BluetoothDevice device) {
    }

    //未扫描到设备的MAC地址
    protected void onScanBLEDeviceNotCallBack(String mac) {

    }

}
