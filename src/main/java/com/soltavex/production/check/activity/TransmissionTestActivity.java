/*
 * Drives a production check of a Bluetooth transmission device. The operator finds a device by a
 * typed or camera-scanned QR code, or by a BLE scan, and its MAC comes from a code-to-device map
 * that OssUtils downloads at start. BLEBikeServiceProxy then connects. Most buttons send one proxy
 * command, and the proxy answers through the OnBLEListener. Its callbacks update the views, step
 * multi-pack transfers (firmware info reads, IP/APN edits, firmware upgrade) one requested pack at
 * a time, and re-read firmware info after a successful setting. One Handler carries the
 * once-a-minute status poll that starts when the key arrives, the reconnect after an upgrade and
 * the log-upload results, while TimeCount limits log collection to four minutes before uploading.
 */
package com.soltavex.production.check.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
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
import com.soltavex.production.check.base.BaseBean;
import com.soltavex.production.check.bean.XmDevice;
import com.soltavex.production.check.dialog.GearPositionDialog;
import com.soltavex.production.check.dialog.GearThresholdDialog;
import com.soltavex.production.check.dialog.ModifyAPNDialog;
import com.soltavex.production.check.dialog.ModifyIPDialog;
import com.soltavex.production.check.dialog.ScanDialog;
import com.soltavex.production.check.dialog.SwitchGearDialog;
import com.soltavex.production.check.dialog.TotalGearDialog;
import com.soltavex.production.check.exception.FileException;
import com.soltavex.production.check.service.OssService;
import com.soltavex.production.check.utils.BleUtils;
import com.soltavex.production.check.utils.CommonUtils;
import com.soltavex.production.check.utils.DataUtils;
import com.soltavex.production.check.utils.DateTimeUtil;
import com.soltavex.production.check.utils.DialogUtils;
import com.soltavex.production.check.utils.GpsUtils;
import com.soltavex.production.check.utils.LogUpgradeUtils;
import com.soltavex.production.check.utils.OssUtils;
import com.soltavex.production.check.utils.ProductionSetting;
import com.soltavex.production.check.utils.QRUtils;
import com.soltavex.production.check.utils.ToastUtil;

import java.util.HashMap;

/**
 * Keeps per-connection state in plain fields: the unlock flag, the key-fetch flag, the last parsed
 * network settings and the pending config packs. Click handlers and BLE callbacks both read and
 * write these fields, so a change in one path usually needs a matching change in the other.
 */
public class TransmissionTestActivity extends BaseActivity {

    /**
     * Request code passed with the camera permission request that toScanQrActivity makes before it
     * opens the QR scanner.
     */
    private static final int REQUEST_CODE_PERMISSION_CAMERA = 1005;
    @BindView(R.id.btn_back)
    ImageButton btnBack;
    @BindView(R.id.et_scan_mac)
    EditText etScanMac;
    @BindView(R.id.btn_search)
    Button btnSearch;
    @BindView(R.id.tv_mac)
    TextView tvMac;
    @BindView(R.id.btn_disconnect)
    TextView btnDisconnect;
    @BindView(R.id.btn_scan)
    TextView btnScan;
    @BindView(R.id.btn_scan_device)
    TextView btnScanDevice;
    @BindView(R.id.btn_light_on_tv)
    TextView btnLightOn;
    @BindView(R.id.btn_light_off_tv)
    TextView btnLightOff;
    @BindView(R.id.btn_unlock)
    TextView btnUnlock;
    @BindView(R.id.btn_reset)
    TextView btnReset;
    @BindView(R.id.tv_power)
    TextView tvPower;
    @BindView(R.id.tv_open_info)
    TextView tvOpenInfo;
    @BindView(R.id.et_device_key)
    EditText etDeviceKey;
    @BindView(R.id.btn_fw_info)
    TextView btnFwInfo;
    @BindView(R.id.tx_fw_info)
    TextView txFwInfo;
    @BindView(R.id.btn_modify_ip)
    TextView btnModifyIp;
    @BindView(R.id.btn_modify_apn)
    TextView btnModifyApn;
    @BindView(R.id.btn_log)
    TextView btnLog;
    @BindView(R.id.btn_close)
    TextView btnClose;
    @BindView(R.id.btn_upgrade)
    TextView btnUpgrade;
    @BindView(R.id.tx_carport_info)
    TextView txCarportInfo;
    @BindView(R.id.et_imei)
    EditText etImei;
    @BindView(R.id.tv_file)
    TextView tvFile;
    @BindView(R.id.et_qr_code)
    EditText etQrCode;
    @BindView(R.id.et_qr_content)
    EditText etQrContent;
    @BindView(R.id.btn_total_gear)
    TextView btnTotalGear;
    @BindView(R.id.btn_gear_position_value)
    TextView btnGearPositionValue;
    @BindView(R.id.btn_gear_position_value_two)
    TextView btnGearPositionValueTwo;
    @BindView(R.id.btn_motor_protection_threshold)
    TextView btnMotorProtectionThreshold;
    @BindView(R.id.btn_switch_gear)
    TextView btnSwitchGear;
    @BindView(R.id.btn_fine_tune_forward)
    TextView btnFineTuneForward;
    @BindView(R.id.btn_fine_tune_backward)
    TextView btnFineTuneBackward;
    @BindView(R.id.btn_get_current_gear)
    TextView btnGetCurrentGear;
    @BindView(R.id.btn_upshift)
    TextView btnUpshift;
    @BindView(R.id.btn_downshift)
    TextView btnDownshift;
    @BindView(R.id.tv_back_voltage)
    TextView tvBackVoltage;
    @BindView(R.id.tv_forward_voltage)
    TextView tvForwardVoltage;
    @BindView(R.id.tv_current_gear)
    TextView tvCurrentGear;
    @BindView(R.id.tv_gear_status)
    TextView tvGearStatus;
    /**
     * Container for the device test controls. onGetKey makes it visible and onDisconnect hides it,
     * so the controls inside it are only on screen while a keyed connection exists.
     */
    @BindView(R.id.vg_item)
    LinearLayout vgItem;

    /**
     * 蓝牙业务代理类
     */
    BLEBikeServiceProxy bikeServiceProxy;
    @BindView(R.id.tv_title)
    TextView tvTitle;
    /**
     * Loaded from ProductionSetting in initData and sent with getOpenKey once the device's
     * notifications are enabled.
     */
    private String deviceKey;
    /**
     * Stored device type byte. It is sent with the firmware-info detail, config-modify and
     * firmware-upgrade commands.
     */
    private byte deviceType;
    /**
     * Sent with the firmware-upgrade start command, together with the pack count and CRC from
     * ossUtils.
     */
    private String updateKey;
    /**
     * True while the lock is reported open. It blocks the unlock and reset buttons, onLockOpen and
     * onGetLockStatus set it, and onLockClose and onDisconnect clear it.
     */
    private boolean isUnlock;
    /**
     * user, pw and apnMode are filled from the firmware info reply and handed to the APN dialog
     * together with apn.
     */
    private String user;
    private String apn;
    private String apnMode;
    private String pw;
    /**
     * ip, port and ipMode keep the last values parsed from the firmware info reply. A key that is
     * missing from a later reply leaves its old value in place.
     */
    private String ip;
    private String port;
    private String ipMode;
    /**
     * Non-cancelable progress dialog shown while an unlock or reset reply is pending. Only
     * onLockOpen, onGetDataTimeout or onDisconnect dismiss it.
     */
    private ProgressDialog unlockDialog;
    private String version;
    /**
     * Message codes for the handler. The first two report the log upload result, and
     * CONNECTION_BLE triggers the reconnect after a firmware upgrade.
     */
    private final int UPLOAD_LOG_SUCCESS = 33;
    private final int UPLOAD_LOG_FAIL = 34;
    private final int CONNECTION_BLE = 53;

    /**
     * Firmware metadata read from ProductionSetting, used only to build the text of the upgrade
     * confirmation dialog.
     */
    private String firmwareName;
    private String firmwareVersion;
    private long firmwareDate;
    private String firmwareNode;
    /**
     * Packs of the last IP or APN edit, built by modifyIp or modifyApn. onLockInfoModify sends
     * them one at a time as the device asks for each index, so they must be set before the
     * config-modify command goes out.
     */
    private byte[][] modifyPacks;
    /**
     * 是否获取key
     */
    private boolean isGetKey;
    private DialogUtils dialogUtils;
    private String fileName;
    private String bucket;
    private String filePath;
    private String lockFileName;
    private String lockFilePath;
    private String lockFileUrl;
    private String lockQrFileName;
    private String lockQrFilePath;
    private String qrFileUrl;
    private String customerId;
    private String tempDeviceType;


    /**
     * minutes and seconds are written on every TimeCount tick to build the countdown text in the
     * log dialog.
     */
    private long minutes;
    private long seconds;
    private TimeCount timeCount;

    /**
     * Collects log text while isClickGetLogInfo is set. closeBle sets it to null, and onLog
     * creates a fresh buffer when the next chunk arrives.
     */
    private StringBuffer logInfo = new StringBuffer();
    private boolean isClickGetLogInfo = false; //是否点击获取日志
    private String TAG = getClass().getSimpleName();
    /**
     * oss 下载工具类
     */
    private OssUtils ossUtils = new OssUtils();

    private OssService mOssService;


    /**
     * The order matters. initView creates dialogUtils before initData starts the download, whose
     * onStart callback already shows a loading dialog. initService then builds the proxy that the
     * listeners use when clicked.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transmission);
        ButterKnife.bind(this);
        initView();
        initListener();
        initData();
        initService();
    }

    /**
     * Runs on every return to the screen. It prompts for GPS when location services are off, then
     * requests any missing location or storage permission.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!CommonUtils.isOpenLocService(this)) {
            GpsUtils.openGPSLocationHint(this);
        }
        getPermission();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the log countdown and the proxy, then sends the no-log command and disconnects
        // through closeBle; the status poll stops too.
        timeCount.cancel();
        bikeServiceProxy.stop(this);
        closeBle();
        handler.removeCallbacks(getPowerRunnable);
    }


    /**
     * unlockDialog cannot be cancelled by the user, so a pending unlock can only be closed by a
     * BLE callback or a timeout.
     */
    private void initView() {
        unlockDialog = new ProgressDialog(this);
        unlockDialog.setMessage(getString(R.string.unlocking));
        unlockDialog.setCancelable(false);
        dialogUtils = new DialogUtils(this);

        // Shows "<select_mac label>=<not scanned label>,<disconnect label>", the same layout
        // onGetKey and onDisconnect reuse with the current MAC or an empty one.
        tvMac.setText(String.format("%s=%s," + getString(R.string.disconnect), getString(R.string.select_mac), getString(R.string.not_scanned)));
        BleUtils.openBle(this);
        //日志超时倒计时
        timeCount = new TimeCount(4 * 60 * 1000, 1000);
        tvTitle.setText(ProductionSetting.getCustomName());

    }

    private void initListener() {
        btnBack.setOnClickListener(view -> {
            finish();
        });
        // Connects to the device whose QR code is typed in etQrCode. If Bluetooth is off it only
        // asks to enable it. If the MAC field already names a connected device it just reports
        // that.
        btnSearch.setOnClickListener(view -> {

            String mac = etScanMac.getText().toString();
            if (!BleUtils.isEnable()) {
                BleUtils.openBle(this);
                return;
            }
            if (!TextUtils.isEmpty(mac) && bikeServiceProxy.isConnectedDevice(mac)) {
                ToastUtil.showShortToast(getString(R.string.connected));
                return;
            }
            // Clears every pending callback and message on the handler, including the status poll
            // and a scheduled post-upgrade reconnect, before a new connection starts.
            handler.removeCallbacksAndMessages(null);
            searchQrCode();

        });
        // The MAC picked in ScanDialog is written to etScanMac too, because the later "is
        // connected" checks in the search, upgrade and log buttons read that field.
        btnScanDevice.setOnClickListener(view -> {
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

        // Disconnects the device named in the MAC field before opening the camera, so the scanned
        // code in onActivityResult leads to a fresh connection.
        btnScan.setOnClickListener(view -> {
            String mac = etScanMac.getText().toString();
            if (!TextUtils.isEmpty(mac) && bikeServiceProxy.isConnectedDevice(mac)) {
                bikeServiceProxy.disconnect();
            }
            handler.removeCallbacksAndMessages(null);
            toScanQrActivity();

        });

        // The listener is registered again on the shared dialog instance on each click. onRefresh
        // re-reads firmware info, and onGetFWInfoSuccess then pushes the parsed IP values back
        // into this dialog through syncIp.
        btnModifyIp.setOnClickListener(view -> {
            dialogUtils.modifyIPDialog.setOnModifyIPListener(new ModifyIPDialog.OnModifyIPListener() {
                @Override
                public void onRefresh() {
                    bikeServiceProxy.getFwInfo();
                }

                @Override
                public void onModify(String ip, String port, String ipMode) {
                    modifyIp(ip, port, ipMode);
                }
            });
            dialogUtils.modifyIPDialog.show(getSupportFragmentManager(), "ModifyIPDialog");
        });
        // Same flow as the IP dialog. Here a refresh leads to syncAPN with the parsed APN, user,
        // password and mode.
        btnModifyApn.setOnClickListener(view -> {
            dialogUtils.modifyAPNDialog.setOnModifyAPNListener(new ModifyAPNDialog.OnModifyAPNListener() {
                @Override
                public void onRefresh() {
                    bikeServiceProxy.getFwInfo();
                }

                @Override
                public void onModify(String apn, String user, String pw, String apnMode) {
                    modifyApn(apn, user, pw, apnMode);
                }
            });
            dialogUtils.modifyAPNDialog.show(getSupportFragmentManager(), "ModifyAPNDialog");
        });
        // Sends the current Unix time in seconds, for example 1,700,000,000,123 ms becomes
        // 1,700,000,000. The isShowing check keeps a second command from going out while a reply
        // is pending. The reply arrives in onLockOpen.
        btnUnlock.setOnClickListener(view -> {
            if (isUnlock) {
                ToastUtil.showShortToast(getString(R.string.unlocked));
                return;
            }
            try {
                if (!unlockDialog.isShowing()) {
                    unlockDialog.show();
                    long currentTimeMillis = System.currentTimeMillis();
                    bikeServiceProxy.setOpenLock(currentTimeMillis / 1000);

                }
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtil.showShortToast(e.getMessage());
            }
        });
        // Takes the same path as unlock, but sends -1 in place of a timestamp. Its reply also
        // arrives in onLockOpen and closes the same dialog.
        btnReset.setOnClickListener(view -> {
            if (isUnlock) {
                ToastUtil.showShortToast(getString(R.string.unlocked));
                return;
            }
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

        btnFwInfo.setOnClickListener(view -> {
            bikeServiceProxy.getFwInfo();
        });
        // Needs a connection to the MAC in the field and a nonzero upTotalPack from ossUtils. The
        // confirmation text has CRLF-separated version, name, optional node and date lines, and
        // the node line appears only when a description is stored.
        btnUpgrade.setOnClickListener(view -> {
            String mac = etScanMac.getText().toString();
            if (!bikeServiceProxy.isConnectedDevice(mac)) {
                ToastUtil.showShortToast(getString(R.string.connect_device_first));
                return;
            }
            if (ossUtils.upTotalPack == 0) {
                ToastUtil.showShortToast(getString(R.string.no_firmware_information));
                return;
            }
            String updateInfo = "version: " + firmwareVersion + "\r\nname: " + firmwareName;
            if (!TextUtils.isEmpty(firmwareNode)) {
                updateInfo += "\r\nnode: " + firmwareNode;
            }
            updateInfo += "\r\ndate: " + DateTimeUtil.formatDateTime(firmwareDate, "yyyy年MM月dd日 HH:mm");
            dialogUtils.showFwUpgradeDialog(updateInfo);
        });

        // Runs when the upgrade is confirmed. The status poll is stopped so no status request is
        // sent during the transfer. After a 100 ms pause on the calling thread the start command
        // carries the pack count and CRC, and the device then asks for packs through
        // onFwUpgradeTransmission.
        dialogUtils.setOnFwUpgradeListener(() -> {
            // 开始升级
            handler.removeCallbacks(getPowerRunnable);
            SystemClock.sleep(100);
            bikeServiceProxy.sendUpdateFirmwareCommand(ossUtils.upTotalPack, ossUtils.upCrcValue, deviceType, updateKey);
            Log.e(TAG, "upTotalPack => " + ossUtils.upTotalPack + "\r\n" + "upCrcValue => " + ossUtils.upCrcValue + "\r\n" + "deviceType => " + deviceType + "\r\n" + "updateKey =>" + updateKey);
        });

        // Setting isClickGetLogInfo makes onLog keep incoming chunks. The status poll is stopped
        // and is not restarted here, so it stays off until onGetKey runs again.
        btnLog.setOnClickListener(view -> {
            String mac = etScanMac.getText().toString();
            if (!bikeServiceProxy.isConnectedDevice(mac)) {
                ToastUtil.showShortToast(getString(R.string.connect_device_first));
                return;
            }
            isClickGetLogInfo = true;
            handler.removeCallbacks(getPowerRunnable);
            bikeServiceProxy.sendLogInfo((byte) 0);
        });
        btnClose.setOnClickListener((view) -> bikeServiceProxy.shutdown());
        // Both light buttons use the same setting command. Only the first argument differs, 2 for
        // on and 1 for off, and the rest are 0.
        btnLightOn.setOnClickListener(view -> bikeServiceProxy.setting(2, 0, 0, 0, 0, 0, 0, 0));
        btnLightOff.setOnClickListener(view -> bikeServiceProxy.setting(1, 0, 0, 0, 0, 0, 0, 0));
        // Each settings dialog forwards its value to one proxy command. The device's answer comes
        // back through the matching transmission callback, which re-reads firmware info on
        // success.
        btnTotalGear.setOnClickListener(v -> {
            dialogUtils.totalGearDialog.setOnSettingListener(new TotalGearDialog.OnSettingListener() {
                @Override
                public void onYes(int totalGear) {
                    bikeServiceProxy.settingTransmissionTotalGear(totalGear);
                }

                @Override
                public void onNo() {
                }
            });
            dialogUtils.totalGearDialog.show(getSupportFragmentManager(), "TotalGearDialog");
        });

        // This button and the next one share gearPositionDialog and differ only in the listener.
        // The listener registered by the last click decides whether GearValue or GearValueTwo is
        // sent.
        btnGearPositionValue.setOnClickListener(v -> {
            dialogUtils.gearPositionDialog.setOnSettingListener(new GearPositionDialog.OnSettingListener() {
                @Override
                public void onYes(int gear, int position) {
                    bikeServiceProxy.settingTransmissionGearValue(gear, position);
                }

                @Override
                public void onNo() {
                }
            });
            dialogUtils.gearPositionDialog.show(getSupportFragmentManager(), "GearPositionDialog");
        });

        btnGearPositionValueTwo.setOnClickListener(v -> {
            dialogUtils.gearPositionDialog.setOnSettingListener(new GearPositionDialog.OnSettingListener() {
                @Override
                public void onYes(int gear, int position) {
                    bikeServiceProxy.settingTransmissionGearValueTwo(gear, position);
                }

                @Override
                public void onNo() {

                }
            });
            dialogUtils.gearPositionDialog.show(getSupportFragmentManager(), "GearPositionDialog");
        });

        btnMotorProtectionThreshold.setOnClickListener(v -> {
            dialogUtils.gearThresholdDialog.setOnSettingListener(new GearThresholdDialog.OnSettingListener() {
                @Override
                public void onYes(int threshold) {
                    bikeServiceProxy.settingTransmissionThreshold(threshold);
                }

                @Override
                public void onNo() {
                }
            });
            dialogUtils.gearThresholdDialog.show(getSupportFragmentManager(), "GearThresholdDialog");
        });
        btnSwitchGear.setOnClickListener(v -> {
            dialogUtils.switchGearDialog.setOnSettingListener(new SwitchGearDialog.OnSettingListener() {
                @Override
                public void onYes(int gear) {
                    bikeServiceProxy.settingTransmissionSwitchGear(gear);
                }

                @Override
                public void onNo() {
                }
            });
            dialogUtils.switchGearDialog.show(getSupportFragmentManager(), "SwitchGearDialog");
        });

        // Fine tuning and shifting pass 1 for forward or up and 2 for backward or down. The
        // results come back in fineAdjustmentGear and transmissionLiftGear.
        btnFineTuneForward.setOnClickListener(v -> bikeServiceProxy.fineAdjustmentGear(1));
        btnFineTuneBackward.setOnClickListener(v -> bikeServiceProxy.fineAdjustmentGear(2));
        btnGetCurrentGear.setOnClickListener(v -> bikeServiceProxy.getCurrentGear());
        btnUpshift.setOnClickListener(v -> bikeServiceProxy.liftGear(1));
        btnDownshift.setOnClickListener(v -> bikeServiceProxy.liftGear(2));
        // The flag lets onDisconnect show the "disconnected" toast only when the user asked for
        // the disconnect, not when the link drops on its own.
        btnDisconnect.setOnClickListener(v -> {
            isClickDisconnectScooter = true;
            bikeServiceProxy.disconnect();
        });


    }

    /**
     * Reads the stored key, type and firmware metadata, then starts the download that fills the
     * code-to-device map used by searchQrCode and onActivityResult.
     */
    private void initData() {
        deviceKey = ProductionSetting.getDeviceKey();
        deviceType = ProductionSetting.getDeviceType();
        updateKey = ProductionSetting.getUpdateKey();
        firmwareVersion = ProductionSetting.getFWVersion();
        firmwareName = ProductionSetting.getFWName();
        firmwareDate = ProductionSetting.getFWDate();
        firmwareNode = ProductionSetting.getFWDesc();
        download();
    }

    /**
     * The service and characteristic UUIDs are set on the proxy before start, and the listener is
     * registered right after it.
     */
    private void initService() {
        bikeServiceProxy = new BLEBikeServiceProxy();
        bikeServiceProxy.ser = GattAttributes.UUID_CARPORT_SERVICE;
        bikeServiceProxy.write = GattAttributes.UUID_CARPORT_CHARACTERISTIC_WRITE;
        bikeServiceProxy.notify = GattAttributes.UUID_CARPORT_CHARACTERISTIC_NOTIFY;
        bikeServiceProxy.start(this);
        bikeServiceProxy.setOnBLEListener(listener);
    }

    /**
     * On failure the message is chosen in this order: no network, network up but ping failing, a
     * FileException's own message, else the generic hint. Confirming the dialog calls download
     * again, so it repeats until it succeeds or the user leaves.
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
                tvFile.setText(getString(R.string.qr_file) + getString(R.string.downloaded));
            }

            @Override
            public void onError(Throwable throwable) {
                Log.d(TAG, "下载失败");
                tvFile.setText(getString(R.string.qr_file) + getString(R.string.not_downloaded));
                dialogUtils.hideLoadDialog();
                String msg = getString(R.string.hint_download_fail);
                if (!NetworkUtils.isConnected()) {
                    msg = getString(R.string.please_turn_on_cellular_data_or_wifi);
                } else if (!NetworkUtils.isAvailableByPing()) {
                    msg = getString(R.string.the_network_environment_is_not_good);
                } else if (throwable instanceof FileException) {
                    msg = throwable.getMessage();
                }
                new AlertDialog.Builder(TransmissionTestActivity.this).setPositiveButton(R.string.confirm, (dialog, which) -> {
                    download();
                }).setMessage(msg).create().show();
            }
        });
    }

    /**
     * 拼接 IP 数据
     */
    final void modifyIp(String ip, String port, String ipMode) {
        // Builds text such as "IP:<ip>,PORT:<port>,IPMODE:<mode>,", the same KEY:VALUE, layout the
        // firmware info reply is parsed with. DataUtils.unPack splits it into packs. Only the
        // count and CRC are sent now, and the packs wait in modifyPacks until the device requests
        // them.
        String content = String.format("IP:%s,PORT:%s,IPMODE:%s,", ip, port, ipMode);
        DataUtils.Pack pack = DataUtils.unPack(content);
        int totalPack = pack.totalPack;
        int crc = pack.crc;
        modifyPacks = pack.pack;
        bikeServiceProxy.sendConfigModifyCommand(totalPack, crc, deviceType);
        SystemClock.sleep(100);
    }

    /**
     * 拼接 APN 数据
     */
    final void modifyApn(String apn, String user, String pw, String apnMode) {
        // Same scheme as modifyIp with four fields. Unlike modifyIp there is no 100 ms pause after
        // the command.
        String content = String.format("APN:%s,USER:%s,PW:%s,APNMODE:%s,", apn, user, pw, apnMode);
        Log.d(TAG, "modify apn: " + content);
        DataUtils.Pack pack = DataUtils.unPack(content);
        int totalPack = pack.totalPack;
        int crc = pack.crc;
        modifyPacks = pack.pack;
        bikeServiceProxy.sendConfigModifyCommand(totalPack, crc, deviceType);
    }

    /**
     * Callbacks from the proxy. They tie the connection steps together in this order:
     * notifications enabled, key requested, key received, and then polling and firmware info.
     */
    private OnBLEListener listener = new OnBLEListener() {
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

        // Does nothing further if the proxy holds no key. Otherwise it shows the status and time,
        // acknowledges with sendOpenResponse, and treats status 0 as unlocked. The dialog is
        // dismissed whatever the status.
        @Override
        public void onLockOpen(String macAddress, int status, long time) {
            Log.d(TAG, "开锁");
            if (TextUtils.isEmpty(bikeServiceProxy.getKey())) {
                ToastUtil.showShortToast(getString(R.string.get_ble_key_fail));
                return;
            }
            tvOpenInfo.setText(String.format(getString(R.string.unlock_status), String.valueOf(status), String.valueOf(time)));
            bikeServiceProxy.sendOpenResponse();
            if (status == 0) {
                ToastUtil.showLongToast(getString(R.string.unlocked_successfully));
            }
            if (unlockDialog.isShowing()) {
                unlockDialog.dismiss();
            }
            isUnlock = status == 0;
        }

        // Acknowledges the close report and clears isUnlock whatever the status. Only status 0
        // gets the success toast.
        @Override
        public void onLockClose(int status, int minutes, long time) {
            Log.d(TAG, "关锁");
            tvOpenInfo.setText(String.format(getString(R.string.Lock_status), String.valueOf(status), String.valueOf(time)));

            bikeServiceProxy.sendCloseResponse();
            if (status == 0) {
                ToastUtil.showLongToast(getString(R.string.locked_successfully));
            }

            isUnlock = false;
        }

        // First step after the connection: once notifications work, the key is requested with
        // deviceKey. isGetKey marks the wait, so a data timeout during it is handled as a key
        // failure.
        @Override
        public void onBLEWriteNotify() {
            Log.d(TAG, "启动通知, 获取key, deviceKey: " + deviceKey);
            bikeServiceProxy.getOpenKey(deviceKey);
            isGetKey = true;
        }


        // The connection is now usable. The poll is removed before it is posted so a repeated key
        // reply cannot start a second chain. The poll starts after 500 ms and the firmware info
        // read after 1000 ms, so the two requests are not sent together.
        @Override
        public void onGetKey() {
            Log.d(TAG, "获取到key, 启动定时获取设备信息任务");
            tvMac.setText(String.format("%s=%s," + getString(R.string.connect), getString(R.string.select_mac), etScanMac.getText().toString()));
            isGetKey = false;
            dialogUtils.hideLoadDialog();
            Toast.makeText(TransmissionTestActivity.this, getString(R.string.device_connection), Toast.LENGTH_SHORT).show();
            handler.removeCallbacks(getPowerRunnable);
            handler.postDelayed(getPowerRunnable, 500);
            handler.postDelayed(() -> bikeServiceProxy.getFwInfo(), 1000);
            vgItem.setVisibility(View.VISIBLE);
        }

        // power is in tenths of a volt, for example 37 is shown as 3.7v. The reported open state
        // also replaces isUnlock.
        @Override
        public void onGetLockStatus(int power, boolean hasOldData, long timestamp, boolean isOpen) {
            Log.d(TAG, "获取马蹄锁状态: power: " + power + ", hasOld: " + hasOldData + ", timestamp: " + timestamp + ", isUnlock: " + isOpen);
            tvPower.setText(getString(R.string.power) + ": " + (double) power / 10 + "v");
            isUnlock = isOpen;
        }

        @Override
        public void onGetOldData(int type, int count, long timestamp) {
            Log.d(TAG, "获取旧数据");
        }

        // Closes the loading dialog in every case. It disconnects only if a key request was
        // pending, and it closes the unlock dialog with a timeout toast only if an unlock was
        // pending.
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

        // Splits the reply on "," and each item on ":". For "IP:h,PORT:p,USER:u,ABC:1" the view
        // shows the header, then "IP:h" and "PORT:p" on their own lines, then "USER:u，ABC:1，".
        // USER is stored but listed with the other data. If parsing throws, the raw reply is
        // shown.
        @Override
        public void onGetFWInfoSuccess(String msg) {
            //重新分割拼接数据
            Log.d(TAG, "读取固件信息完毕: " + msg);
            String[] infoArr = msg.split(",");
            StringBuffer sb = new StringBuffer();
            StringBuilder otherData = new StringBuilder();
            sb.append(getString(R.string.fw_info));
            sb.append("\n");
            try {
                for (String item : infoArr) {
                    String[] dataArr = item.split(":");
                    String key = "";
                    String val = "";
                    // A one-element split means there is no value. "ICCID:" splits to just "ICCID"
                    // because split drops trailing empty strings, so its value is "". A value that
                    // contains ":" keeps only the part before its next colon.
                    if (dataArr.length == 1) {
                        key = dataArr[0];
                    } else {
                        key = dataArr[0];
                        val = dataArr[1];
                    }
                    if ("USER".equals(key)) {
                        user = val;
                    } else if ("PW".equals(key)) {
                        pw = val;
                    } else if ("APNMODE".equals(key)) {
                        apnMode = val;
                    }
                    if ("APN".equals(key) || "IP".equals(key) || "IPMODE".equals(key) || "ICCID".equals(key)
                            || "IMEI".equals(key) || "PORT".equals(key) || "VERSION".equals(key)) {
                        sb.append(item);
                        sb.append("\t\n");
                        if ("IP".equals(key)) {
                            ip = val;
                        } else if ("PORT".equals(key)) {
                            port = val;
                        } else if ("IPMODE".equals(key)) {
                            ipMode = val;
                        } else if ("APN".equals(key)) {
                            apn = val;
                        } else if ("VERSION".equals(key)) {
                            version = val;
                        }
                    } else {
                        otherData.append(item);
                        otherData.append("，");
                    }
                }
                //同步到弹窗中
                sb.append(otherData);
                txFwInfo.setText(sb);
                if (dialogUtils.modifyIPDialog != null) {
                    dialogUtils.modifyIPDialog.syncIp(ip, port, ipMode);
                }
                if (dialogUtils.modifyAPNDialog != null) {
                    dialogUtils.modifyAPNDialog.syncAPN(apn, user, pw, apnMode);
                }
            } catch (Exception e) {
                txFwInfo.setText(msg);
            }
        }

        // The firmware info arrives in packs. Each callback asks for the next index and shows
        // progress, for example "2/5".
        @Override
        public void onGetFWInfoPack(int currentPack, int totalPack) {
            Log.d(TAG, "正在读取固件信息: totalPack = " + totalPack + ", currentPack = " + currentPack);
            bikeServiceProxy.sendGetFirmwareInfoDetail(currentPack + 1, deviceType);
            txFwInfo.setText(currentPack + "/" + totalPack);
        }

        // The device asks for each firmware pack by index, and that pack from ossUtils is sent
        // back. With 100 packs, index 99 is the last one: end-of-upgrade is posted after 200 ms,
        // the progress dialog is replaced by a wait dialog, and CONNECTION_BLE reconnects after 10
        // s. A repeated last-pack request also resends the pack and posts end-of-upgrade again,
        // then returns because the dialog is already closed.
        @Override
        public void onFwUpgradeTransmission(int currentPack, int deviceType) {
            Log.d(TAG, "正在升级固件: totalPack = " + ossUtils.upTotalPack + ", currentPack = " + currentPack + ", deviceType = " + deviceType);
            byte[][] pack = ossUtils.upAllPack;
            bikeServiceProxy.sendFwUpdatePackCommand(currentPack, pack[currentPack]);
            dialogUtils.showFwProgressDialog(currentPack, pack.length);
            if (currentPack != pack.length - 1 && !dialogUtils.firmwareUpgradDialog.isShowing()) {
                dialogUtils.firmwareUpgradDialog.show();
            } else {
                if (currentPack == pack.length - 1) {
                    handler.postDelayed(() -> bikeServiceProxy.sendEndUpgradeMode(), 200);
                    if (!dialogUtils.firmwareUpgradDialog.isShowing()) {
                        Log.d(TAG, "最后一包重复回调, 忽略");
                        return;
                    }
                    dialogUtils.firmwareUpgradDialog.dismiss();
                    showProgress(getString(R.string.please_wait_while_upgrading));
                    Message message = Message.obtain();
                    message.what = CONNECTION_BLE;
                    handler.sendMessageDelayed(message, 10 * 1000);
                }
            }
        }

        // Sends the requested config pack only if the index is in range. When the last index has
        // been requested it reports success and re-reads firmware info after 500 ms, which syncs
        // the new values into the IP and APN dialogs.
        @Override
        public void onLockInfoModify(int currentPack, int deviceType) {
            Log.d(TAG, "锁信息修改: pack = " + currentPack + ", deviceType = " + deviceType);
            if (modifyPacks.length > currentPack) {
                bikeServiceProxy.sendFwUpdatePackCommand(currentPack, modifyPacks[currentPack]);
            }
            if (modifyPacks.length - 1 == currentPack) {
                ToastUtil.showShortToast(getString(R.string.modify_success));
                handler.postDelayed(() -> bikeServiceProxy.getFwInfo(), 500);
            }
        }

        // Without the expected GATT service the device cannot be tested, so the link is dropped
        // after the hint.
        @Override
        public void serviceNoFind() {
            Log.d(TAG, "服务未发现");
            dialogUtils.showHint(getString(R.string.service_no_found));
            bikeServiceProxy.disconnect();
        }

        // Decodes each chunk with the platform default charset. Chunks are kept only after the log
        // button was pressed. The first non-empty chunk opens the log dialog and starts the
        // four-minute countdown, and later chunks are appended while the dialog is showing.
        @Override
        public void onLog(byte[] logInfoBytes) {
            String info = new String(logInfoBytes);
            Log.e(TAG, "日志接收 => " + info);
            if (!TextUtils.isEmpty(info)) {
                if (isClickGetLogInfo) {
                    if (logInfo == null) {
                        logInfo = new StringBuffer();
                    }
                    logInfo.append(info);
                    logInfo.append("\r\n");
                }
            }
            if (!dialogUtils.logDialog.isShowing() && isClickGetLogInfo && !TextUtils.isEmpty(logInfo)) {
                timeCount.start();
                dialogUtils.logDialog.show();
            }
        }
        @Override
        public void getElectricCarInformation(int electricQuantity, int gear, int speed, int odometer, int range) {

        }

        @Override
        public void outLockControl(int operationType, int status) {
            Log.d(TAG, "外部控制   操作类型 => " + operationType);
            Log.d(TAG, "外部控制   返回状态 => " + status);
        }

        @Override
        public void setting(int operationType) {
            Log.d(TAG, "设置指令   操作类型 => " + operationType);
        }

        // The transmission setting callbacks share one rule: result 0 is success and re-reads
        // firmware info, and any other value shows a failure toast.
        @Override
        public void transmissionTotalGear(int result) {
            if (result == 0) {
                ToastUtil.showShortToast(getString(R.string.set_up_successfully));
                bikeServiceProxy.getFwInfo();
            } else {
                ToastUtil.showShortToast(getString(R.string.setup_failed));
            }
            Log.d(TAG, "设置变速器总档位   操作类型 => " + result);
        }

        @Override
        public void transmissionGearValue(int result) {
            if (result == 0) {
                ToastUtil.showShortToast(getString(R.string.set_up_successfully));
                bikeServiceProxy.getFwInfo();
            } else {
                ToastUtil.showShortToast(getString(R.string.setup_failed));
            }
            Log.d(TAG, "设置变速器档位上行位置值   操作类型 => " + result);
        }

        @Override
        public void transmissionGearValueTwo(int result) {
            if (result == 0) {
                ToastUtil.showShortToast(getString(R.string.set_up_successfully));
                bikeServiceProxy.getFwInfo();
            } else {
                ToastUtil.showShortToast(getString(R.string.setup_failed));
            }
            Log.d(TAG, "设置变速器档位下行位置值   操作类型 => " + result);
        }

        @Override
        public void transmissionThreshold(int result) {
            if (result == 0) {
                ToastUtil.showShortToast(getString(R.string.set_up_successfully));
                bikeServiceProxy.getFwInfo();
            } else {
                ToastUtil.showShortToast(getString(R.string.setup_failed));
            }
            Log.d(TAG, "设置变速器电机保护阈值   操作类型 => " + result);
        }

        @Override
        public void transmissionSwitchGear(int result) {
            if (result == 0) {
                ToastUtil.showShortToast(getString(R.string.set_up_successfully));
                bikeServiceProxy.getFwInfo();
            } else {
                ToastUtil.showShortToast(getString(R.string.setup_failed));
            }
            Log.d(TAG, "设置变速器切换档位   操作类型 => " + result);
        }

        // Same success and failure rule as the other settings. The current gear is not read back
        // here.
        @Override
        public void fineAdjustmentGear(int result) {
            if (result == 0) {
                ToastUtil.showShortToast(getString(R.string.set_up_successfully));
                bikeServiceProxy.getFwInfo();
            } else {
                ToastUtil.showShortToast(getString(R.string.setup_failed));
            }
            Log.d(TAG, "微调档位   操作类型 => " + result);
        }

        @Override
        public void transmissionCurrentGear(int gear) {
            tvCurrentGear.setText(getString(R.string.current_gear) + ": " + gear);
        }

        // Voltages are in tenths of a volt, for example 123 is shown as 12.3V. gearStatus 0 is
        // shown as idle and any other value as shifting.
        @Override
        public void transmissionStatusReport(int backVoltage, int forwardVoltage, int currentGear, int gearStatus) {
            tvBackVoltage.setText(getString(R.string.back_voltage) + ": " + backVoltage / 10.0 + "V");
            tvForwardVoltage.setText(getString(R.string.forward_voltage) + ": " + forwardVoltage / 10.0 + "V");
            tvCurrentGear.setText(getString(R.string.current_gear) + ": " + currentGear);
            tvGearStatus.setText(getString(R.string.gear_status) + ": " + getString(gearStatus == 0 ? R.string.idle : R.string.shifting_gears));
        }

        // A successful shift reads the current gear back instead of the firmware info, and the
        // value then appears through transmissionCurrentGear.
        @Override
        public void transmissionLiftGear(int result) {
            if (result == 0) {
                ToastUtil.showShortToast(getString(R.string.set_up_successfully));
                bikeServiceProxy.getCurrentGear();
            } else {
                ToastUtil.showShortToast(getString(R.string.setup_failed));
            }
        }

        // Resets everything tied to the connection: the flags, any pending dialogs, the power
        // text, the poll and the visibility of the test controls. The toast appears only for a
        // disconnect the user asked for.
        @Override
        public void onDisconnect() {
            Log.d(TAG, "断开连接");
            tvMac.setText(String.format("%s=%s," + getString(R.string.disconnect), getString(R.string.select_mac), ""));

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
    };
    /**
     * Asks for the lock status, then reschedules itself every 60 s. The chain stops only when the
     * runnable is removed, which happens in onGetKey before a restart, in onDisconnect, when an
     * upgrade or log read starts, in onDestroy, or when all handler work is cleared.
     */
    private Runnable getPowerRunnable = new Runnable() {

        @Override
        public void run() {
            bikeServiceProxy.getLockStatus();
            handler.postDelayed(this, 60 * 1000);
        }
    };

    /**
     * Built once in initView with a four-minute total and one-second ticks. onLog starts it when
     * the first log chunk arrives.
     */
    class TimeCount extends CountDownTimer {


        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);//参数依次为总时长, 和计时的时间间隔

        }

        @Override
        public void onTick(long millisUntilFinished) {//计时过程显示
            minutes = millisUntilFinished / 1000 / 60;
            seconds = millisUntilFinished / 1000 % 60;
            // For example, 239000 ms left gives minutes 3 and seconds 59, shown as "03:59". The
            // fixed "0" fits because the 4-minute total keeps minutes at 3 or less.
            dialogUtils.logInfoTimeTv.setText(getString(R.string.the_remaining_time) + " 0" + minutes + ":" + (seconds < 10 ? "0" + seconds : seconds));
        }

        /**
         * When the countdown runs out, collection ends and the gathered log is uploaded.
         */
        @Override
        public void onFinish() {//计时完毕时触发
            upload();
        }

        /**
         * Closes the log dialog and stops collection before uploading. On success the success
         * toast appears only when the response data reads "1.0", and closeBle then ends logging
         * and disconnects. On error logInfo is kept, so the retry dialog's call to upload sends
         * the same text again.
         */
        private void upload() {
            dialogUtils.logDialog.dismiss();
            isClickGetLogInfo = false;
            if (logInfo.length() > 0) {
                LogUpgradeUtils.uploadLogFile(ossUtils, logInfo.toString(), new LogUpgradeUtils.onLogUpgradeListener() {
                    @Override
                    public void onProgress(String progress) {
                    }

                    @Override
                    public void onSuccess(BaseBean baseBean) {
                        Message message = new Message();
                        message.what = UPLOAD_LOG_SUCCESS;
                        handler.sendMessage(message);
                        if (baseBean.getData().toString().equals("1.0")) {
                            ToastUtil.showShortToast(getString(R.string.log_file_upload_succeeded));
                        } else {
                            ToastUtil.showShortToast(getString(R.string.log_file_upload_fail));

                        }
                        closeBle();
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissProgress();
                        Message message = new Message();
                        message.what = UPLOAD_LOG_FAIL;
                        handler.sendMessage(message);
                        Log.e(TAG, "日志上传失败");
                        new AlertDialog.Builder(TransmissionTestActivity.this).setPositiveButton(R.string.confirm, (dialog, which) -> {
                            upload();
                        }).setMessage(getString(R.string.upload_fail)).create().show();
                    }

                    @Override
                    public void onStart() {
                    }
                });
                Log.e(TAG, logInfo.toString());
            } else {
                ToastUtil.showShortToast(getString(R.string.log_empty));
            }
        }
    }

    /**
     * 关闭蓝牙
     */
    private void closeBle() {
        // The no-log command is sent before the disconnect, while the link is still up. Setting
        // the buffer to null makes onLog start a new one next time.
        bikeServiceProxy.sendNoLogInfo();
        logInfo = null;
        bikeServiceProxy.disconnect();
    }

    /**
     * Looks up the trimmed QR code in the downloaded map and connects to its trimmed MAC.
     * CONNECTION_BLE calls this too, to reconnect to the same device after an upgrade, because
     * etQrCode still holds its code.
     */
    private void searchQrCode() {
        String qrCode = etQrCode.getText().toString().trim();
        boolean isFound = false;
        XmDevice device = ossUtils.getMacNumMap().get(qrCode);
        if (device != null) {
            isFound = true;
            etScanMac.setText(device.getMac().trim());
            etQrContent.setText(device.getId());
            if (bikeServiceProxy.isConnectedDevice(device.getMac())) {
                ToastUtil.showShortToast(getString(R.string.connected));
            } else {
                bikeServiceProxy.connect(device.getMac().trim());
                dialogUtils.showLoadDialog();
            }
        }
        if (!isFound) {
            Toast.makeText(this, getString(R.string.no_found_device), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Without camera permission this only requests it. With permission it opens CaptureActivity,
     * whose result comes back under request code 1002 in onActivityResult.
     */
    private void toScanQrActivity() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            //申请相机权限，第二位参数的集合参数可以申请多个权限
            Log.i(TAG, "getPermission: 没有照相权限");
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_PERMISSION_CAMERA);

        } else {
            //已有相机权限
            Intent intent = new Intent(this, CaptureActivity.class);
            startActivityForResult(intent, 1002);
        }
    }

    /**
     * Location permission is requested with code 2 and storage with code 1. Storage is requested
     * only when shouldShowRequestPermissionRationale is false.
     */
    private void getPermission() {
        //检查权限
        int locationCheckResult = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (locationCheckResult != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2);
            Log.i(TAG, "getPermission: APP 没有定位权限");
        } else {
            Log.i(TAG, "getPermission: APP 有定位权限");
        }
        int storageCheckResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        //判断是否具有读写权限
        if (storageCheckResult != PackageManager.PERMISSION_GRANTED) {
            //判断是否需要提示用户开启权限
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                //申请权限
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            }
        } else {
            Log.i(TAG, "uploadLogFile: 有读写权限");
        }
    }

    /**
     * Handles only a successful 1002 scan. The raw scan text goes into etQrContent and the parsed
     * code into etQrCode. An empty map means the device file has not been downloaded yet, so no
     * lookup is tried.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1002 && resultCode == RESULT_OK) {
            String content = data.getStringExtra("extra_scan_content");
            if (TextUtils.isEmpty(content)) {
                dialogUtils.showHint(getString(R.string.qr_code_empty));
                return;
            }
            String code = QRUtils.parseQRContent(content);
            etQrContent.setText(content);
            etQrCode.setText(code);
            HashMap<String, XmDevice> map = ossUtils.getMacNumMap();
            if (map.isEmpty()) {
                dialogUtils.showHint(getString(R.string.no_qr_code_file_downloaded));
                return;
            }
            XmDevice xmDevice = map.get(code);
            if (xmDevice != null) {
                etScanMac.setText(xmDevice.getMac());
                if (bikeServiceProxy.isConnectedDevice(xmDevice.getMac())) {
                    ToastUtil.showShortToast(getString(R.string.connected));
                } else {
                    bikeServiceProxy.connect(xmDevice.getMac());
                    dialogUtils.showLoadDialog();
                }
            } else {
                dialogUtils.showHint(getString(R.string.no_associated_device_found));
            }
        }
    }

    /**
     * Set only by the disconnect button and cleared in onDisconnect after the toast.
     */
    private boolean isClickDisconnectScooter = false;
    /**
     * One handler serves both messages and posted runnables. The search and scan buttons clear all
     * of them at once, so anything added here is cancelled by those buttons as well.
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
                // Sent 10 s after the last firmware pack. It closes the wait dialog and connects
                // again through searchQrCode.
                case CONNECTION_BLE:
                    dismissProgress();
                    searchQrCode();
                    break;


            }

        }
    };
}
