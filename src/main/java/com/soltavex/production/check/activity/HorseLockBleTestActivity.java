/*
 * Runs a test screen that connects a phone to a lock over Bluetooth LE and drives it through
 * BLEBikeServiceProxy. On start it downloads a QR mapping file through OssUtils, and a typed or
 * scanned QR code is looked up in ossUtils.getMacNumMap() to find the MAC to connect. A device
 * picked from a scan dialog is connected directly. Connection goes through the OnBLEListener
 * callbacks: notifications on, key requested with deviceKey, then onGetKey reveals the controls
 * and starts status polling and a firmware-info read. The buttons unlock, reset, read firmware
 * info, start a pack-by-pack firmware upgrade, shut down or disconnect. The main-thread handler,
 * isGetKey, isUnlock and getPowerRunnable carry the state shared between callbacks and clicks.
 */
package com.soltavex.production.check.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.blankj.utilcode.util.NetworkUtils;
import com.google.zxing.client.android.activity.CaptureActivity;
import com.soltavex.ble.library.model.GattAttributes;
import com.soltavex.ble.library.proxy.BLEBikeServiceProxy;
import com.soltavex.ble.library.proxy.OnBLEListener;
import com.soltavex.production.check.R;
import com.soltavex.production.check.base.BaseActivity;
import com.soltavex.production.check.bean.XmDevice;
import com.soltavex.production.check.dialog.ScanDialog;
import com.soltavex.production.check.service.OssService;
import com.soltavex.production.check.utils.BleUtils;
import com.soltavex.production.check.utils.CommonUtils;
import com.soltavex.production.check.utils.DataUtils;
import com.soltavex.production.check.utils.DateTimeUtil;
import com.soltavex.production.check.utils.DialogUtils;
import com.soltavex.production.check.utils.GpsUtils;
import com.soltavex.production.check.utils.OssUtils;
import com.soltavex.production.check.utils.ProductionSetting;
import com.soltavex.production.check.utils.QRUtils;
import com.soltavex.production.check.utils.ToastUtil;

import java.util.HashMap;

/**
 *  手机蓝牙调试页面（马蹄锁）
 * --》下载二维码文件，扫码后找到对应的蓝牙mac，连接蓝牙，获取key
 * --》手动获取固件信息
 * --》固件升级
 */
public class HorseLockBleTestActivity extends BaseActivity {

    @BindView(R.id.et_qr_code)
    EditText etQrCode;
    @BindView(R.id.et_qr_content)
    EditText etQrContent;
    @BindView(R.id.et_device_key)
    EditText etDeviceKey;
    @BindView(R.id.et_imei)
    EditText etImei;
    @BindView(R.id.tv_file)
    TextView tvFile;
    @BindView(R.id.tv_mac)
    TextView tvMac;
    @BindView(R.id.tv_open_info)
    TextView tvOpenInfo;
    @BindView(R.id.tv_power)
    TextView tvPower;
    @BindView(R.id.tx_carport_info)
    TextView txCarportInfo;
    @BindView(R.id.tx_fw_info)
    TextView txFwInfo;
    @BindView(R.id.btn_unlock)
    TextView btnUnlock;
    @BindView(R.id.btn_reset)
    TextView btnReset;
    @BindView(R.id.btn_fw_info)
    TextView btnFwInfo;
    @BindView(R.id.btn_upgrade)
    TextView btnUpgrade;
    @BindView(R.id.btn_close)
    TextView btnClose;
    @BindView(R.id.btn_scan)
    TextView btnScan;
    @BindView(R.id.btn_scan_device)
    TextView btnScanDevice;
    @BindView(R.id.btn_disconnect)
    TextView btnDisconnect;
    @BindView(R.id.et_scan_mac)
    EditText etScanMac;
    @BindView(R.id.vg_item)
    LinearLayout vgItem;
    @BindView(R.id.btn_back)
    ImageButton btnBack;
    @BindView(R.id.btn_search)
    Button btnSearch;
    @BindView(R.id.tv_title)
    TextView tvTitle;

    /*UI*/
    private ProgressDialog unlockDialog;
    /**
     * Request code for the camera permission prompt in toScanQrActivity; the capture screen itself
     * uses the separate code 1002, which onActivityResult checks.
     */
    private final static int REQUEST_CODE_PERMISSION_CAMERA = 1005;
    private DialogUtils dialogUtils;
    private StringBuffer logInfo = new StringBuffer();
    /**
     * True from the key request in onBLEWriteNotify until onGetKey or onDisconnect.
     * onGetDataTimeout uses it to tell a key timeout, which forces a disconnect, from other
     * timeouts.
     */
    private boolean isGetKey;
    private boolean isClickGetLogInfo = false;
    private OssService mOssService;
    //handler消息类型
    private final int UPLOAD_LOG_SUCCESS = 33;
    private final int UPLOAD_LOG_FAIL = 34;
    private final int CONNECTION_BLE = 53;
    /**
     * Byte read from ProductionSetting in initData and passed to firmware-info pack requests and
     * to the upgrade command.
     */
    private byte deviceType;
    private String tempDeviceType;
    /**
     * Sent with the upgrade command in the firmware-upgrade confirm listener.
     */
    private String updateKey;
    private String lockQrFileName;
    private String lockQrFilePath;
    private String qrFileUrl;       //二维码文件地址
    private String lockFileName;    //锁文件名
    private String lockFilePath;    //锁文件存放地址
    private String lockFileUrl;     //锁文件地址
    private String firmwareVersion; //固件版本
    private String firmwareName;    //固件名
    private String firmwareNode;    //固件升级说明
    private long firmwareDate;      //固件生成日期
    /**
     * Passed to getOpenKey once notifications are enabled, so it must be loaded by initData before
     * any connection completes.
     */
    private String deviceKey;
    /**
     * Created with no explicit Looper, so it binds to the thread that builds the activity, the
     * main thread; its cases and the posted runnables may update views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPLOAD_LOG_SUCCESS:
                    dismissProgress();
                    break;
                case UPLOAD_LOG_FAIL:
                    ToastUtil.showShortToast(getString(R.string.log_file_upload_fail));
                    dismissProgress();
                    break;
                // After the upgrade wait, hides the progress and reconnects by looking up the QR
                // code still shown in etQrCode.
                case CONNECTION_BLE:
                    dismissProgress();
                    searchQrCode();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Null until initService runs, which onCreate calls last; click lambdas only read it when
     * pressed.
     */
    private BLEBikeServiceProxy bikeServiceProxy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_horse_lock_ble);
        ButterKnife.bind(this);
        initView();
        initListener();
        initData();
        initService();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!CommonUtils.isOpenLocService(this)) {
            GpsUtils.openGPSLocationHint(this);
        }
        getPermission();
    }

    /*回调监听*/
    private OnBLEListener listener = new OnBLEListener() {

        @Override
        public void serviceNoFind() {
            Log.d(TAG, "服务未发现");
            dialogUtils.showHint(getString(R.string.service_no_found));
            bikeServiceProxy.disconnect();
        }

        @Override
        public void scanTimeout() {
            Log.d(TAG, "扫描超时");
            dialogUtils.hideLoadDialog();
            bikeServiceProxy.disconnect();
            dialogUtils.showHint(getString(R.string.no_device_scanned));
        }

        @Override
        public void stopScan() {
            Log.d(TAG, "停止扫描");
        }

        @Override
        public void onBLEWriteNotify() {
            Log.d(TAG, "启动通知, 获取key");
            bikeServiceProxy.getOpenKey(deviceKey);
            isGetKey = true;
        }

        @Override
        public void onGetKey() {
            Log.d(TAG, "获取到key, 启动定时获取设备信息任务");
            tvMac.setText(String.format("%s=%s," + getString(R.string.connect),
                    getString(R.string.select_mac),
                    etScanMac.getText().toString()));
            isGetKey = false;
            dialogUtils.hideLoadDialog();
            Toast.makeText(HorseLockBleTestActivity.this, getString(R.string.device_connection), Toast.LENGTH_SHORT).show();
            //获取状态
            handler.removeCallbacks(getPowerRunnable);
            handler.postDelayed(getPowerRunnable, 500);
            //获取固件信息
            handler.postDelayed(() -> bikeServiceProxy.getFwInfo(), 1000);
            vgItem.setVisibility(View.VISIBLE);
        }

        @Override
        public void onGetDataTimeout() {
            Log.d(TAG, "onGetDataTimeout: 超时");
            dialogUtils.hideLoadDialog();
            if (isGetKey) {
                bikeServiceProxy.disconnect();
                dialogUtils.showHint(getString(R.string.failed_to_get_the_key));
            }
            if (unlockDialog.isShowing()) {
                unlockDialog.dismiss();
                ToastUtil.showShortToast(getString(R.string.unlock_timeout));
            }
        }

        @Override
        public void onLockOpen(String mac, int status, long timeStamp) {
            Log.d(TAG, "开锁");
            if (TextUtils.isEmpty(bikeServiceProxy.getKey())) {
                ToastUtil.showShortToast(getString(R.string.get_ble_key_fail));
                return;
            }
            tvOpenInfo.setText(String.format(getString(R.string.unlock_status), String.valueOf(status), String.valueOf(timeStamp)));
            bikeServiceProxy.sendOpenResponse();
            if (status == 0) {
                ToastUtil.showLongToast(getString(R.string.unlocked_successfully));
            }
            if (unlockDialog.isShowing()) {
                unlockDialog.dismiss();
            }
            isUnlock = status == 0;
        }

        @Override
        public void onLockClose(int status, int minutes, long timeStamp) {
            Log.d(TAG, "关锁");
            tvOpenInfo.setText(String.format(getString(R.string.Lock_status), String.valueOf(status), String.valueOf(timeStamp)));
            bikeServiceProxy.sendCloseResponse();
            if (status == 0) {
                ToastUtil.showLongToast(getString(R.string.locked_successfully));
            }
            isUnlock = false;
        }

        @Override
        public void onDisconnect() {
            Log.d(TAG, "断开连接");
            tvMac.setText(String.format("%s=%s," + getString(R.string.disconnect),
                    getString(R.string.select_mac), ""));
            isUnlock = false;
            isGetKey = false;
            if (isClickDisconnectScooter) {
                ToastUtil.showLongToast(getString(R.string.dis_connect));
                isClickDisconnectScooter = false;
            }
            dialogUtils.hideLoadDialog();
            if (unlockDialog.isShowing()) {
                unlockDialog.dismiss();
            }
            tvPower.setText(getString(R.string.power));
            handler.removeCallbacks(getPowerRunnable);
            vgItem.setVisibility(View.GONE);
        }

        @Override
        public void onGetOldData(int type, int count, long timestamp) {
            Log.d(TAG, "获取旧数据");
        }

        @Override
        public void onGetFWInfoSuccess(String fwInfo) {
            Log.d(TAG, "读取固件信息完毕: " + fwInfo);
            String[] split = fwInfo.split(",");
            StringBuffer shownInfo = new StringBuffer();
            StringBuilder info = new StringBuilder();
            shownInfo.append(getString(R.string.fw_info)).append("\n");
            try {
                for (String item : split) {
                    String[] keyValue = item.split(":");
                    if ("APN".equals(keyValue[0]) ||
                            "IP".equals(keyValue[0]) ||
                            "IPMODE".equals(keyValue[0]) ||
                            "ICCID".equals(keyValue[0]) ||
                            "IMEI".equals(keyValue[0]) ||
                            "PORT".equals(keyValue[0]) ||
                            "VERSION".equals(keyValue[0])) {
                        shownInfo.append(item).append("\t").append("\n");
                        if ("IP".equals(keyValue[0])) {
                            // A known key with no ':' has no keyValue[1], so it throws. The catch
                            // then shows the raw string instead. A value that itself contains ':'
                            // keeps only the part before its second ':'.
                            ip = keyValue[1];
                        } else if ("PORT".equals(keyValue[0])) {
                            port = keyValue[1];
                        } else if ("IPMODE".equals(keyValue[0])) {
                            ipMode = keyValue[1];
                        } else if ("APN".equals(keyValue[0])) {
                            apn = keyValue[1];
                        } else if ("VERSION".equals(keyValue[0])) {
                            version = keyValue[1];
                        }
                    } else {
                        // Keys outside the list go to a single trailing line, and keyValue[1] is
                        // never read for them, so items without ':' are kept as they are.
                        info.append(item).append("，");
                    }
                }
                shownInfo.append(info);
                txFwInfo.setText(shownInfo);
            } catch (Exception e) {
                txFwInfo.setText(fwInfo);
            }
        }

        @Override
        public void onGetFWInfoPack(int currentPack, int totalPack) {
            Log.d(TAG, "正在读取固件信息: totalPack = " + totalPack + ", currentPack = " + currentPack);
            bikeServiceProxy.sendGetFirmwareInfoDetail(currentPack + 1, deviceType);
            txFwInfo.setText(currentPack + "/" + totalPack);
        }

        @Override
        public void onFwUpgradeTransmission(int currentPack, int deviceType) {
            Log.d(TAG, "正在升级固件: totalPack = " + ossUtils.upTotalPack + ", currentPack = " + currentPack +
                    ", deviceType = " + deviceType);
            byte[][] allPack = ossUtils.upAllPack;
            //发送升级包
            bikeServiceProxy.sendFwUpdatePackCommand(currentPack, allPack[currentPack]);
            dialogUtils.showFwProgressDialog(currentPack, allPack.length);
            // Re-shows the progress dialog for any pack before the last if it was dismissed.
            if (currentPack != (allPack.length - 1) && !dialogUtils.firmwareUpgradDialog.isShowing()) {
                dialogUtils.firmwareUpgradDialog.show();
            } else if (currentPack == (allPack.length - 1)){
                if (dialogUtils.firmwareUpgradDialog.isShowing()) {
                    dialogUtils.firmwareUpgradDialog.dismiss();
                    //显示升级等待提示框
                    showProgress(getString(R.string.please_wait_while_upgrading));
                    Message message = Message.obtain();
                    message.what = CONNECTION_BLE;
                    //10秒后进行下一步操作
                    handler.sendMessageDelayed(message, 10000);
                } else {
                    Log.d(TAG, "最后一包重复回调, 忽略");
                }
            }
        }

        @Override
        public void onLockInfoModify(int pack, int deviceType) {
            Log.d(TAG, "锁信息修改: pack = " + pack + ", deviceType = " + deviceType);
            // pack is the index of the next pack to send. The
            // bounds check skips indexes past the end of modifyPacks. Example: with 3 packs,
            // indexes 0, 1 and 2 are sent.
            if (modifyPacks.length > pack) {
                bikeServiceProxy.sendFwUpdatePackCommand(pack,
                        modifyPacks[pack]);
            }
            if ((modifyPacks.length - 1) == pack) {
                ToastUtil.showShortToast(getString(R.string.modify_success));
                handler.postDelayed(() -> bikeServiceProxy.getFwInfo(), 500);
            }
        }

        // This and the other gear and transmission callbacks below are left empty; the screen does
        // not act on them.
        @Override
        public void transmissionTotalGear(int result) {

        }

        @Override
        public void transmissionCurrentGear(int gear) {

        }

        @Override
        public void fineAdjustmentGear(int result) {

        }

        @Override
        public void transmissionStatusReport(int backVoltage, int forwardVoltage, int currentGear, int gearStatus) {

        }

        @Override
        public void transmissionGearValue(int result) {

        }

        @Override
        public void transmissionThreshold(int result) {

        }

        @Override
        public void transmissionSwitchGear(int result) {

        }

        @Override
        public void transmissionLiftGear(int result) {

        }

        @Override
        public void transmissionGearValueTwo(int result) {

        }

        @Override
        public void onGetLockStatus(int power, boolean hasOldData, long timestamp, boolean isUnlock) {
            Log.d(TAG, "获取马蹄锁状态: power: " + power + ", hasOld: " + hasOldData +
                    ", timestamp: " + timestamp + ", isUnlock: " + isUnlock);
            tvPower.setText(getString(R.string.power) + ": " + power + "%");
            HorseLockBleTestActivity.this.isUnlock = isUnlock;
        }

        @Override
        public void onLog(byte[] logData) {

        }

        @Override
        public void getElectricCarInformation(int electricQuantity, int gear, int speed, int odometer, int range) {

        }

        @Override
        public void setting(int operationType) {
            Log.d(TAG, "设置指令   操作类型 => " + operationType);
        }

        @Override
        public void outLockControl(int outOperateType, int resultCode) {
            Log.d(TAG, "外部控制   操作类型 => " + outOperateType);
            Log.d(TAG, "外部控制   返回状态 => " + resultCode);
        }
    };
    /**
     * Blocks the unlock and reset buttons while true. It is set by onLockOpen and onGetLockStatus
     * and cleared by onLockClose and onDisconnect.
     */
    private boolean isUnlock;
    /**
     * Filled by modifyIp or modifyApn and read by index in onLockInfoModify as the device requests
     * each pack.
     */
    private byte[][] modifyPacks;
    private String bucket;          //存储桶
    private String customerId;      //厂家编码
    private String fileName;
    private String filePath;
    private String ip;
    private String port;
    private String apn;
    private String ipMode;
    private String version;
    /**
     * Set by the disconnect button so onDisconnect can tell an operator request from a dropped
     * link.
     */
    private boolean isClickDisconnectScooter = false;
    /**
     * An instance field initialised after listener in declaration order. The callbacks read it
     * only when they run, after construction.
     */
    private String TAG = getClass().getSimpleName();

    @Override
    protected void onDestroy() {
        super.onDestroy();
        bikeServiceProxy.stop(this);
        closeBle();
        handler.removeCallbacks(getPowerRunnable);
    }

    /*初始化界面*/
    private void initView() {
        // Not cancelable, so it stays until onLockOpen, onGetDataTimeout or onDisconnect closes
        // it.
        unlockDialog = new ProgressDialog(this);
        unlockDialog.setMessage(getString(R.string.unlocking));
        unlockDialog.setCancelable(false);
        dialogUtils = new DialogUtils(this);
        tvMac.setText(String.format("%s=%s," + getString(R.string.disconnect),
                getString(R.string.select_mac),
                getString(R.string.not_scanned)));
        BleUtils.openBle(this);
        tvTitle.setText(ProductionSetting.getCustomName());
    }

    private void initListener() {

        btnBack.setOnClickListener(v -> finish());

        // If Bluetooth is off, this only asks to turn it on. The already-connected check runs only
        // when a MAC is typed. Otherwise all pending handler work, including polling and a queued
        // CONNECTION_BLE, is cleared before the QR lookup.
        btnSearch.setOnClickListener(v -> {
            String scanMac = etScanMac.getText().toString();
            if (!BleUtils.isEnable()) {
                BleUtils.openBle(HorseLockBleTestActivity.this);
                return;
            }
            if (!TextUtils.isEmpty(scanMac) && bikeServiceProxy.isConnectedDevice(scanMac)) {
                ToastUtil.showShortToast(getString(R.string.connected));
            } else {
                handler.removeCallbacksAndMessages(null);
                searchQrCode();
            }

        });
        /*扫描-展示蓝牙列表*/
        btnScanDevice.setOnClickListener(v ->{
            ScanDialog scanDialog = new ScanDialog();
            scanDialog.setOnScanListener(device -> {
                BluetoothDevice bluetoothDevice = device.getDevice();
                tvMac.setText(bluetoothDevice.getAddress());
                etScanMac.setText(bluetoothDevice.getAddress());
                if (bikeServiceProxy.isConnectedDevice(bluetoothDevice.getAddress())) {
                    ToastUtil.showShortToast(getString(R.string.connected));
                } else {
                    bikeServiceProxy.connect(bluetoothDevice.getAddress());
                    dialogUtils.showLoadDialog();
                }
            });
            scanDialog.show(getSupportFragmentManager(), "ScanDialog");
        });
        // Drops the current link when the typed MAC is connected and clears pending handler work
        // before opening the QR scanner.
        btnScan.setOnClickListener(v -> { //点击扫描框-扫描二维码
            String scanMac = etScanMac.getText().toString();
            if (!TextUtils.isEmpty(scanMac) && bikeServiceProxy.isConnectedDevice(scanMac)) {
                bikeServiceProxy.disconnect();
            }
            handler.removeCallbacksAndMessages(null);
            toScanQrActivity();
        });
        // Sends the current Unix time in seconds, e.g. 12,345 ms → 12. The isShowing check keeps a
        // second command from going out while one is still pending.
        btnUnlock.setOnClickListener(v -> {
            if (isUnlock) {
                ToastUtil.showShortToast(getString(R.string.unlocked));
                return;
            }
            //开锁
            try {
                if (!unlockDialog.isShowing()) {
                    unlockDialog.show();
                    bikeServiceProxy.setOpenLock(System.currentTimeMillis() / 1000);
                }
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtil.showShortToast(e.getMessage());
            }
        });
        // Uses the same open command as unlock but with -1 in place of a time, and shares its
        // dialog and isUnlock guard.
        btnReset.setOnClickListener(v -> {
            if (isUnlock) {
                ToastUtil.showShortToast(getString(R.string.unlocked));
                return;
            }
            //重置
            try {
                if (!unlockDialog.isShowing()) {
                    unlockDialog.show();
                    bikeServiceProxy.setOpenLock(-1L);
                }
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtil.showShortToast(e.getMessage());
            }
        });
        btnFwInfo.setOnClickListener(v -> { //获取固件信息
            bikeServiceProxy.getFwInfo();
        });
        // Needs a live link to the MAC in etScanMac and a nonzero ossUtils.upTotalPack. It builds
        // version, name, an optional note and the formatted date into a confirmation dialog.
        // Confirming triggers the listener set just below.
        btnUpgrade.setOnClickListener(v -> {
            String mac = etScanMac.getText().toString();
            if (!bikeServiceProxy.isConnectedDevice(mac)) {
                ToastUtil.showShortToast(getString(R.string.connect_device_first));
                return;
            }
            if (ossUtils.upTotalPack == 0) {
                ToastUtil.showShortToast(getString(R.string.no_firmware_information));
                return;
            }
            //弹出升级提示框
            String info = "version: " + firmwareVersion + "\r\nname: " + firmwareName;
            if (!TextUtils.isEmpty(firmwareNode)) {
                info += ("\r\nnode: " + firmwareNode);
            }
            info +=
                    ("\r\ndate: " + DateTimeUtil.formatDateTime(firmwareDate, "yyyy年MM月dd日 HH:mm"));
            dialogUtils.showFwUpgradeDialog(info);
        });
        // Stops status polling so its requests do not interleave with the upgrade, waits 100 ms,
        // then sends pack count, CRC, device type and update key. The device then pulls packs
        // through onFwUpgradeTransmission.
        dialogUtils.setOnFwUpgradeListener(() -> {
            handler.removeCallbacks(getPowerRunnable);
            SystemClock.sleep(100);
            //升级固件
            bikeServiceProxy.sendUpdateFirmwareCommand(ossUtils.upTotalPack, ossUtils.upCrcValue,
                    deviceType, updateKey);
            Log.e(TAG, "upTotalPack => " + ossUtils.upTotalPack + "\r\n" +
                    "upCrcValue => " + ossUtils.upCrcValue + "\r\n" +
                    "deviceType => " + deviceType);
        });
        btnClose.setOnClickListener(v -> { //关机
            bikeServiceProxy.shutdown();
        });
        // The flag is set before the call so onDisconnect sees it.
        btnDisconnect.setOnClickListener(v -> { //断开连接
            isClickDisconnectScooter = true;
            bikeServiceProxy.disconnect();
        });
    }

    /* 初始化数据*/
    private void initData() {
        deviceKey = ProductionSetting.getDeviceKey();
        deviceType = ProductionSetting.getDeviceType();
        Log.d(TAG, "deviceType: " + deviceType);
        updateKey = ProductionSetting.getUpdateKey();
        firmwareVersion = ProductionSetting.getFWVersion();
        firmwareName = ProductionSetting.getFWName();
        firmwareDate = ProductionSetting.getFWDate();
        firmwareNode = ProductionSetting.getFWDesc();
        download();
    }

    /**
     * The service and characteristic UUIDs are assigned before start, and the listener is attached
     * right after it.
     */
    private void initService() {
        bikeServiceProxy = new BLEBikeServiceProxy();
        bikeServiceProxy.ser = GattAttributes.UUID_BLUETOOTH_SERVICE;
        bikeServiceProxy.write = GattAttributes.UUID_BLUETOOTH_CHARACTERISTIC_WRITE;
        bikeServiceProxy.notify = GattAttributes.UUID_BLUETOOTH_CHARACTERISTIC_READ;
        bikeServiceProxy.start(HorseLockBleTestActivity.this);
        bikeServiceProxy.setOnBLEListener(listener);
    }

    /**
     * Holds the downloaded QR-to-device map and the firmware packs, pack count and CRC that the
     * upgrade path reads.
     */
    private OssUtils ossUtils = new OssUtils();

    /**
     * Each download shows a loading dialog and reports the result in tvFile. On error the confirm
     * button calls download again, so every confirm is a fresh attempt.
     */
    private void download() {
        ossUtils.downloadFile(new OssUtils.OnOssFileDownloadListener() {
            @Override
            public void onStart() {
                Log.d(TAG, "开始下载");
                dialogUtils.showLoadDialog(getString(R.string.download));
            }

            @Override
            public void onSuccess() {
                Log.d(TAG, "下载成功");
                dialogUtils.hideLoadDialog();
                ToastUtil.showShortToast(getString(R.string.download_success));
                tvFile.setText(getString(R.string.qr_file) +
                        getString(R.string.downloaded));
            }

            @Override
            public void onError(Throwable e) {
                Log.d(TAG, "下载失败");
                tvFile.setText(getString(R.string.qr_file) +
                        getString(R.string.not_downloaded));
                dialogUtils.hideLoadDialog();
                String error = getString(R.string.hint_download_fail);
                // Picks the message: no connection → turn on data or Wi-Fi; connected but ping
                // fails → poor network; otherwise the generic failure text.
                if (!NetworkUtils.isConnected()) {
                    error = getString(R.string.please_turn_on_cellular_data_or_wifi);
                } else if (!NetworkUtils.isAvailableByPing()) {
                    error = getString(R.string.the_network_environment_is_not_good);
                }
                new AlertDialog.Builder(HorseLockBleTestActivity.this)
                        .setPositiveButton(R.string.confirm, (dialog, which) -> {
                            download();
                        })
                        .setMessage(error)
                        .create().show();
            }
        });
    }

    private Runnable getPowerRunnable = new Runnable() {
        @Override
        public void run() {
            // Each run asks the lock for its status; the answer arrives in onGetLockStatus, which
            // updates the power text and isUnlock.
            bikeServiceProxy.getLockStatus();
            // The runnable reposts itself every 60 s. It stops only through removeCallbacks
            // (disconnect, upgrade start, onDestroy) or removeCallbacksAndMessages(null) (search,
            // QR scan).
            handler.postDelayed(this, 60 * 1000);
        }
    };

    private void modifyIp(String ip, String port, String ipMode) {
        String format = String.format("IP:%s,PORT:%s,IPMODE:%s,",
                ip, port, ipMode);
        DataUtils.Pack pack = DataUtils.unPack(format);
        int totalPack = pack.totalPack;
        int crc = pack.crc;
        modifyPacks = pack.pack;
        // "A1" in base 16 is 161, which as a byte is -95. The packs are stored first so
        // onLockInfoModify can send them when the device asks.
        bikeServiceProxy.sendConfigModifyCommand(totalPack, crc,
                (byte) Integer.parseInt("A1", 16));
        SystemClock.sleep(100);
    }

    private void modifyApn(String apn) {
        // Same path as modifyIp with only the APN item and no trailing 100 ms sleep.
        String format = String.format("APN:%s,", apn);
        DataUtils.Pack pack = DataUtils.unPack(format);
        int totalPack = pack.totalPack;
        int crc = pack.crc;
        modifyPacks = pack.pack;
        bikeServiceProxy.sendConfigModifyCommand(totalPack, crc,
                (byte) Integer.parseInt("A1", 16));
    }

    private void closeBle() {
        // Clears the log buffer and disconnects; used from onDestroy.
        logInfo = null;
        bikeServiceProxy.disconnect();
    }

    private void searchQrCode() {
        // Looks up the trimmed QR code in the downloaded map. A hit fills the MAC and the device
        // id and connects unless already connected. A miss, including an empty map, shows a toast.
        String qrCode = etQrCode.getText().toString().trim();
        boolean isFindMac = false;
        HashMap<String, XmDevice> macNumMap = ossUtils.getMacNumMap();
        XmDevice device = macNumMap.get(qrCode);
        if (device != null) {
            isFindMac = true;
            etScanMac.setText(device.getMac().trim());
            etQrContent.setText(device.getId());
            if (bikeServiceProxy.isConnectedDevice(device.getMac())) {
                ToastUtil.showShortToast(getString(R.string.connected));
            } else {
                //手动连接
                bikeServiceProxy.connect(device.getMac().trim());
                dialogUtils.showLoadDialog();
            }
        }
        if (!isFindMac) {
            Toast.makeText(HorseLockBleTestActivity.this,
                    getString(R.string.no_found_device),
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void toScanQrActivity() {
        // Without camera permission this only requests it and does not open the scanner, so the
        // operator presses scan again after granting.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "getPermission: 没有照相权限");
            //如果没有授予该权限，就去提示用户请求
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_PERMISSION_CAMERA);
        } else {//用户已自行打开照相权限
            Intent intent = new Intent(this, CaptureActivity.class);
            startActivityForResult(intent, 1002);
        }
    }

    private void getPermission() {
        // Location is requested with code 2. Storage is requested with code 1 only when no
        // rationale is due, so after a refusal that needs one no prompt appears.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            //如果没有授予该权限，就去提示用户请求
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2);
            Log.i(TAG, "getPermission: APP 没有定位权限");
        } else {//用户已自行打开位置信息权限
            Log.i(TAG, "getPermission: APP 有定位权限");
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            //检测是否有该权限 没有权限时，系统会弹出权限管理 PopupWindow
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                        1);
            }
        } else {
            Log.i(TAG, "uploadLogFile: 有读写权限");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1002 && resultCode == Activity.RESULT_OK) { /*回调信息-扫码结果*/
            String scannedString = data.getStringExtra("extra_scan_content");
            if (TextUtils.isEmpty(scannedString)) { //判空
                dialogUtils.showHint(getString(R.string.qr_code_empty));
                return;
            }
            String qrCode = QRUtils.parseQRContent(scannedString);
            etQrContent.setText(scannedString);
            etQrCode.setText(qrCode);
            HashMap<String, XmDevice> macNumMap = ossUtils.getMacNumMap();
            if (macNumMap.isEmpty()) {
                dialogUtils.showHint(getString(R.string.no_qr_code_file_downloaded));
                return;
            }
            XmDevice device = macNumMap.get(qrCode);
            if (device != null) {
                etScanMac.setText(device.getMac());
                if (bikeServiceProxy.isConnectedDevice(device.getMac())) {
                    ToastUtil.showShortToast(getString(R.string.connected));
                } else {
                    //手动连接
                    bikeServiceProxy.connect(device.getMac());
                    dialogUtils.showLoadDialog();
                }
            } else {
                dialogUtils.showHint(getString(R.string.no_associated_device_found));
            }
        }
    }

}
