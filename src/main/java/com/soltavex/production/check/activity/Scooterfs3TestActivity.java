/*
 * Runs a Bluetooth LE bench test of a scooter from one screen. The target address comes from the
 * text field, from a scan dialog, or from a scanned QR code looked up in a mapping downloaded at
 * startup. Connecting leads to a key exchange, after which the command area is shown and the
 * scooter is polled for its power every minute. Replies arrive through callbacks of the base
 * service activity, and boolean flags set just after each request decide what a shared reply
 * means. Firmware upgrades and IP/APN changes share one packet-transfer callback, with isModify
 * choosing which packet array is sent. A four-minute countdown collects device log lines and then
 * uploads them.
 */
package com.soltavex.production.check.activity;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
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

import butterknife.BindView;
import butterknife.ButterKnife;

import com.blankj.utilcode.constant.PermissionConstants;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.PermissionUtils;
import com.google.zxing.client.android.activity.CaptureActivity;
import com.soltavex.ble.library.activity.BaseScooterServiceActivity;
import com.soltavex.ble.library.utils.ScooterCommand;
import com.soltavex.lib.utils.PrintUtil;
import com.soltavex.production.check.R;
import com.soltavex.production.check.base.BaseBean;
import com.soltavex.production.check.bean.XmDevice;
import com.soltavex.production.check.custom.MyHttpLoadingDialog;
import com.soltavex.production.check.dialog.ModifyAPNDialog;
import com.soltavex.production.check.dialog.ModifyIPDialog;
import com.soltavex.production.check.dialog.ScanDialog;
import com.soltavex.production.check.exception.FileException;
import com.soltavex.production.check.network.BaseImpl;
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

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.HashMap;
import java.util.Map;

/**
 * Besides the BLE callbacks, the class keeps a set of RxJava disposables that is only valid
 * between onCreate and onDestroy, and it wraps the shared HTTP loading dialog in showProgress and
 * dismissProgress.
 */
public class Scooterfs3TestActivity extends BaseScooterServiceActivity implements BaseImpl {

    private static final int REQUEST_CODE_PERMISSION_CAMERA = 1005;

    @BindView(R.id.btn_back)
    ImageButton btnBack;
    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.btn_search)
    Button btnSearch;
    @BindView(R.id.et_scan_mac)
    EditText etScanMac;
    @BindView(R.id.btn_scan_device)
    TextView btnScanDevice;
    @BindView(R.id.btn_scan)
    TextView btnScan;
    @BindView(R.id.et_qr_code)
    EditText etQrCode;
    @BindView(R.id.et_qr_content)
    EditText etQrContent;
    @BindView(R.id.tv_file)
    TextView tvFile;
    @BindView(R.id.btn_disconnect)
    TextView btnDisconnect;
    @BindView(R.id.tv_mac)
    TextView tvMac;
    @BindView(R.id.tv_power)
    TextView tvPower;
    @BindView(R.id.tv_open_info)
    TextView tvOpenInfo;
    @BindView(R.id.btn_modify_ip)
    TextView btnModifyIp;
    @BindView(R.id.btn_modify_apn)
    TextView btnModifyApn;
    @BindView(R.id.btn_unlock)
    TextView btnUnlock;
    @BindView(R.id.btn_lock)
    TextView btnLock;
    @BindView(R.id.btn_close)
    TextView btnClose;
    @BindView(R.id.btn_open)
    TextView btnOpen;
    @BindView(R.id.btn_fw_info)
    TextView btnFwInfo;
    @BindView(R.id.tv_fw_info)
    TextView tvFwInfo;
    @BindView(R.id.btn_upgrade)
    TextView btnUpgrade;
    @BindView(R.id.btn_log)
    TextView btnLog;
    @BindView(R.id.btn_light_on)
    TextView btnLightOn;
    @BindView(R.id.btn_light_off)
    TextView btnLightOff;
    @BindView(R.id.btn_battery_unlock)
    TextView btnPopUp;
    @BindView(R.id.btn_battery_lock)
    TextView btnBatteryLock;
    @BindView(R.id.btn_battery_lock_state)
    TextView btnBatteryLockState;
    @BindView(R.id.tv_battery_lock_info)
    TextView tvBatteryLockInfo;
    @BindView(R.id.btn_battery_info)
    TextView btnBatteryInfo;
    @BindView(R.id.tv_battery_info)
    TextView tvBatteryInfo;
    @BindView(R.id.btn_rgb_light_test)
    TextView btnRgbLightTest;
    @BindView(R.id.btn_bloom_unlock)
    TextView btnBloomUnlock;
    @BindView(R.id.et_imei)
    EditText etImei;
    @BindView(R.id.et_device_key)
    EditText etDeviceKey;
    @BindView(R.id.vg_item)
    LinearLayout vgItem;
    @BindView(R.id.tx_carport_info)
    TextView txCarportInfo;

    private final String TAG = Scooterfs3TestActivity.class.getSimpleName();
    /**
     * Message codes for handler. The two upload codes close the progress dialog after a log
     * upload. CONNECTION_BLE starts a new search for the address in etScanMac.
     */
    private final int UPLOAD_LOG_SUCCESS = 33;
    private final int UPLOAD_LOG_FAIL = 34;
    private final int CONNECTION_BLE = 53;

    /**
     * Owns the load, hint, log, firmware-progress and IP/APN dialogs. It is created in initView,
     * which must run before initListener because initListener registers the upgrade listener on it
     * directly.
     */
    private DialogUtils dialogUtils;
    /**
     * Holds the downloaded firmware (upTotalPack, upCrcValue, upAllPack) and the QR-to-device map.
     * An upTotalPack of 0 means no firmware is ready, and the upgrade button refuses to start.
     */
    private OssUtils ossUtils = new OssUtils();
    /**
     * Gathers log text only while isClickGetLogInfo is true. closeBle sets it to null, and
     * onBLEScooterLogData creates it again when the next line arrives.
     */
    private StringBuffer logInfo = new StringBuffer();
    private boolean isClickGetLogInfo = false;

    /**
     * The key, type and update key are read in initData. deviceKey is sent once notifications are
     * registered. deviceType and updateKey go with every upgrade and config transfer.
     */
    private String deviceKey;
    private String updateKey;
    private byte deviceType;
    private String firmwareVersion;
    private String firmwareName;
    private long firmwareDate;
    private String firmwareNode;
    /**
     * Last VERSION value seen in a displayed firmware info reply. It keeps its old value when a
     * reply has no VERSION. A value containing "T" shows the IP and APN buttons.
     */
    private String version;
    /**
     * Set once the last firmware packet has been sent. The next key exchange then requests
     * firmware info, and that reply is routed into the version comparison, where this flag is
     * cleared.
     */
    private boolean isUpdateFirmware = false;
    /**
     * True until the first VERSION value has been recorded as oldFirmwareVersion. While it is
     * true, every key exchange requests firmware info.
     */
    private boolean isFirstConnect = true;
    /**
     * Each of these two flags is set right after its request is sent. onBLEScooterFirmwareData
     * uses them to tell which request the next reply answers. onBLEDisconnected clears both so a
     * late reply is not misread.
     */
    boolean isGetFwInfo;
    private boolean isGetBatteryInfo;
    /**
     * Marks a disconnect the user asked for, so only that kind shows the disconnected toast.
     */
    private boolean isClickDisconnectScooter = false;
    private TimeCount timeCount;
    /**
     * Minutes and seconds left on the log countdown, computed in onTick.
     */
    private long mm;
    private long ss;

    /**
     * Packets of a pending IP or APN change. The transmission callback reads these instead of
     * ossUtils.upAllPack while isModify is true.
     */
    private byte[][] upAllPack;
    private boolean isModify;
    /**
     * Network settings parsed from the last firmware info reply. They are pushed into the IP and
     * APN dialogs so those dialogs show the device's current values.
     */
    private String ip;
    private String port;
    private String ipMode;
    private String apn;
    private String user;
    private String pw;
    private String apnMode;
    /**
     * Non-null only between onCreate and onDestroy. addRcDestroy and remove throw outside that
     * window.
     */
    private CompositeDisposable disposablesDestroy;
    /**
     * oldFirmwareVersion is the version read on the first connection. tempFirmwareVersion is the
     * one read later, and a difference between them is reported as a successful upgrade.
     */
    private String oldFirmwareVersion;
    private String tempFirmwareVersion;

    @SuppressLint("HandlerLeak")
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
                case CONNECTION_BLE:
                    // Posted ten seconds after the last firmware packet. The new search leads to a
                    // reconnect and key exchange, and because isUpdateFirmware is set, the
                    // device's new version gets read.
                    searchQrCode();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before ButterKnife.bind, or the bound fields stay null.
        setContentView(R.layout.activity_scooter_fs3);
        CommonUtils.add(this);
        ButterKnife.bind(this);

        // Created before initData so network helpers started by the download can already register
        // disposables.
        disposablesDestroy = new CompositeDisposable();

        initView();
        initListener();
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume prompts for GPS again and requests location, storage and camera permissions.
        // Android ties BLE scan results to location access.
        GpsUtils.openGPSLocationHint(this);
        PermissionUtils.permission(PermissionConstants.LOCATION, PermissionConstants.STORAGE, PermissionConstants.CAMERA).request();
    }

    @Override
    protected void onDestroy() {
        // Disposables are removed and disposed before super.onDestroy. The field is then nulled so
        // later addRcDestroy or remove calls throw instead of leaking.
        if (this.disposablesDestroy != null) {
            remove(this.disposablesDestroy);
            this.disposablesDestroy.dispose();
            this.disposablesDestroy = null;
        }
        super.onDestroy();
        // Drops pending polling, re-search and delayed info requests so none of them runs after
        // destruction. closeBle then tells the device to stop logging and disconnects.
        handler.removeCallbacksAndMessages(null);
        timeCount.cancel();
        dialogUtils.destroy();
        closeBle();
    }

    private void initView() {
        dialogUtils = new DialogUtils(this);

        // The disconnect string is joined into the format pattern itself, and the result is
        // "select_mac=not_scanned," followed by that string.
        String text = String.format("%s=%s," + getString(R.string.disconnect), getString(R.string.select_mac), getString(R.string.not_scanned));
        tvMac.setText(text);

        BleUtils.openBle(this);

        // 4 * 60 * 1000 = 240000 ms, ticking once a second. This is the window during which device
        // log lines are collected before the upload.
        timeCount = new TimeCount(4 * 60 * 1000, 1000);
    }

    private void initListener() {
        btnBack.setOnClickListener(v -> finish());

        btnSearch.setOnClickListener(v -> {
            String qrMac = etScanMac.getText().toString();
            // If Bluetooth is off, this click only asks to turn it on, and the user must press
            // search again.
            if (!BleUtils.isEnable()) {
                BleUtils.openBle(Scooterfs3TestActivity.this);
                return;
            }
            // The connected check runs only for a non-empty address. An empty address reaches
            // searchQrCode, which does nothing with it.
            if (!TextUtils.isEmpty(qrMac) && isConnectedDevice(qrMac)) {
                ToastUtil.showShortToast(getString(R.string.connected));
                return;
            }
            handler.removeCallbacksAndMessages(null);
            searchQrCode();
        });

        btnScanDevice.setOnClickListener(v -> {
            ScanDialog scanDialog = new ScanDialog();
            // The picked address is copied into etScanMac as well as shown, because every command
            // button checks the connection against etScanMac.
            scanDialog.setOnScanListener(device -> {
                BluetoothDevice bleDevice = device.getDevice();
                tvMac.setText(bleDevice.getAddress());
                etScanMac.setText(bleDevice.getAddress());
                if (isConnectedDevice(bleDevice.getAddress())) {
                    ToastUtil.showShortToast(getString(R.string.connected));
                    return;
                }
                connectScooter(bleDevice.getAddress());
                dialogUtils.showLoadDialog();
            });
            scanDialog.show(getSupportFragmentManager(), "ScanDialog");
        });

        btnScan.setOnClickListener(v -> {
            String qrMac = etScanMac.getText().toString();
            // Scanning a new QR code first disconnects the device in etScanMac if it is connected.
            // It then cancels pending handler work so no old re-search or poll fires during the
            // new scan.
            if (!TextUtils.isEmpty(qrMac) && isConnectedDevice(qrMac)) {
                sendDisconnectScooter();
            }
            handler.removeCallbacksAndMessages(null);
            toScanQrActivity();
        });

        // 修改IP
        btnModifyIp.setOnClickListener(v -> {
            // 设置IP修改监听事件
            dialogUtils.modifyIPDialog.setOnModifyIPListener(new ModifyIPDialog.OnModifyIPListener() {
                @Override
                public void onRefresh() {
                    // The reply passes through onBLEScooterFirmwareData, which refreshes the
                    // dialog through syncIp.
                    sendGetFirmwareInfo();
                    isGetFwInfo = true;
                }

                @Override
                public void onModify(String ip, String port, String ipMode) {
                    // Packs the new settings and starts a config transfer, handled by modifyIp.
                    modifyIp(ip, port, ipMode);
                }
            });
            dialogUtils.modifyIPDialog.show(getSupportFragmentManager(), "ModifyIPDialog");
        });

        // 修改APN
        btnModifyApn.setOnClickListener(view -> {
            // 设置APN修改监听事件
            dialogUtils.modifyAPNDialog.setOnModifyAPNListener(new ModifyAPNDialog.OnModifyAPNListener() {
                @Override
                public void onRefresh() {
                    sendGetFirmwareInfo();
                    isGetFwInfo = true;
                }

                @Override
                public void onModify(String apn, String user, String pw, String apnMode) {
                    modifyApn(apn, user, pw, apnMode);
                }
            });
            dialogUtils.modifyAPNDialog.show(getSupportFragmentManager(), "ModifyAPNDialog");
        });

        btnUnlock.setOnClickListener(v -> {
            // These buttons send no connection check of their own. The raw arguments 0, 0x01 and
            // 0x02 go straight to the base class commands.
            sendScooterOpenCommand(0);
        });

        btnLock.setOnClickListener(v -> {
            sendScooterCloseCommand();
        });

        btnClose.setOnClickListener(v -> {
            sendPowerControl(ScooterCommand.ORDER_POWER, (byte) 0x01);
        });

        btnOpen.setOnClickListener(v -> {
            sendPowerControl(ScooterCommand.ORDER_POWER, (byte) 0x02);
        });

        btnFwInfo.setOnClickListener(v -> {
            // The flag is set after the send. The reply arrives later through a callback, where it
            // is checked.
            sendGetFirmwareInfo();
            isGetFwInfo = true;
        });


        btnUpgrade.setOnClickListener(v -> {
            String etMac = etScanMac.getText().toString();
            // An upgrade needs the device in etScanMac to be connected and firmware to be
            // downloaded. The dialog shows version, name, an optional node line and the date for
            // the user to confirm.
            if (!isConnectedDevice(etMac)) {
                ToastUtil.showShortToast(getString(R.string.connect_device_first));
                return;
            }

            if (ossUtils.upTotalPack == 0) {
                ToastUtil.showShortToast(getString(R.string.no_firmware_information));
                return;
            }

            String fwInfo = "version: " + firmwareVersion + "\r\n" + "name: " + firmwareName;
            if (!TextUtils.isEmpty(firmwareNode)) {
                fwInfo += "\r\n" + "node: " + firmwareNode;
            }
            fwInfo += "\r\n" + "date: " + DateTimeUtil.formatDateTime(firmwareDate, "yyyy年MM月dd日 HH:mm");
            dialogUtils.showFwUpgradeDialog(fwInfo);
        });

        // On confirmation, polling is stopped so its reads do not mix with the transfer, and the
        // UI thread sleeps 100 ms. isModify is cleared so the transmission callback sends packets
        // from ossUtils rather than a leftover config pack.
        dialogUtils.setOnFwUpgradeListener(() -> {
            handler.removeCallbacks(getPowerRunnable);
            SystemClock.sleep(100);
            isModify = false;
            sendUpdateFirmwareCommand(ossUtils.upTotalPack, ossUtils.upCrcValue, deviceType, updateKey);
            Log.e(TAG, "upTotalPack => " + ossUtils.upTotalPack + "\r\nupCrcValue => " + ossUtils.upCrcValue + "\r\ndeviceType => " + deviceType);
        });

        btnLog.setOnClickListener(v -> {
            String etMac = etScanMac.getText().toString();
            if (!isConnectedDevice(etMac)) {
                ToastUtil.showShortToast(getString(R.string.connect_device_first));
                return;
            }
            // Setting this flag makes onBLEScooterLogData keep incoming lines. Polling stops while
            // logs stream in.
            isClickGetLogInfo = true;
            handler.removeCallbacks(getPowerRunnable);
            sendLogInfo(deviceType);
        });

        btnLightOn.setOnClickListener(v -> {
            // The first argument to sendScooterSet is 2 for the light-on button and 1 for
            // light-off. The other three arguments are zero.
            sendScooterSet(2, 0, 0, 0);
        });

        btnLightOff.setOnClickListener(v -> {
            sendScooterSet(1, 0, 0, 0);
        });

        // 电池仓弹出操作
        btnPopUp.setOnClickListener(v -> {
            // The pop-up, lock and bloom buttons share this connection guard and differ only in
            // the code passed to sendOutLockControl (0x01, 0x11, 0x03).
            String etMac = etScanMac.getText().toString();
            if (!isConnectedDevice(etMac)) {
                ToastUtil.showShortToast(getString(R.string.connect_device_first));
                return;
            }
            sendOutLockControl(0x01);
        });

        // 电池仓锁止
        btnBatteryLock.setOnClickListener(v -> {
            String etMac = etScanMac.getText().toString();
            if (!isConnectedDevice(etMac)) {
                ToastUtil.showShortToast(getString(R.string.connect_device_first));
                return;
            }
            sendOutLockControl(0x11);
        });

        // 电池仓锁止状态
        btnBatteryLockState.setOnClickListener(v -> {
            String etMac = etScanMac.getText().toString();
            if (!isConnectedDevice(etMac)) {
                ToastUtil.showShortToast(getString(R.string.connect_device_first));
                return;
            }
            // The reply comes back through onBLEControlExtraDevice.
            sendBatteryLockState();
        });

        // 获取电池信息
        btnBatteryInfo.setOnClickListener(v -> {
            String etMac = etScanMac.getText().toString();
            if (!isConnectedDevice(etMac)) {
                ToastUtil.showShortToast(getString(R.string.connect_device_first));
                return;
            }
            // The battery reply comes through onBLEScooterFirmwareData, which checks
            // isGetBatteryInfo before anything else.
            sendGetBatteryInfo();
            isGetBatteryInfo = true;
        });

        btnRgbLightTest.setOnClickListener(v -> {
            String etMac = etScanMac.getText().toString();
            if (!isConnectedDevice(etMac)) {
                ToastUtil.showShortToast(getString(R.string.connect_device_first));
                return;
            }
            sendRGBLightTest();
        });

        btnBloomUnlock.setOnClickListener(v -> {
            String etMac = etScanMac.getText().toString();
            if (!isConnectedDevice(etMac)) {
                ToastUtil.showShortToast(getString(R.string.connect_device_first));
                return;
            }
            sendOutLockControl(0x03);
        });

        btnDisconnect.setOnClickListener(v -> {
            // Set before the send so onBLEDisconnected knows to show its toast.
            isClickDisconnectScooter = true;
            sendDisconnectScooter();
        });
    }

    private void initData() {
        // Settings are read first so deviceKey and deviceType are ready before any connection. The
        // firmware and QR mapping download starts right away.
        deviceKey = ProductionSetting.getDeviceKey();
        deviceType = ProductionSetting.getDeviceType();
        updateKey = ProductionSetting.getUpdateKey();
        firmwareVersion = ProductionSetting.getFWVersion();
        firmwareName = ProductionSetting.getFWName();
        firmwareDate = ProductionSetting.getFWDate();
        firmwareNode = ProductionSetting.getFWDesc();

        download();
    }

    private void download() {
        ossUtils.downloadFile(new OssUtils.OnOssFileDownloadListener() {
            @Override
            public void onStart() {
                dialogUtils.showLoadDialog(getString(R.string.download));
            }

            @Override
            public void onSuccess() {
                dialogUtils.hideLoadDialog();
                ToastUtil.showShortToast(getString(R.string.download_success));
                tvFile.setText(getString(R.string.qr_file) + getString(R.string.downloaded));
            }

            @Override
            public void onError(Throwable e) {
                tvFile.setText(getString(R.string.qr_file) + getString(R.string.not_downloaded));
                dialogUtils.hideLoadDialog();
                String hint = getString(R.string.hint_download_fail);
                if (!NetworkUtils.isConnected()) {
                    hint = getString(R.string.please_turn_on_cellular_data_or_wifi);
                } else if (!NetworkUtils.isAvailableByPing()) {
                    hint = getString(R.string.the_network_environment_is_not_good);
                } else if (e instanceof FileException) {
                    hint = e.getMessage();
                }
                new AlertDialog.Builder(Scooterfs3TestActivity.this)
                        .setPositiveButton(R.string.confirm, (dialog, which) -> download())
                        .setMessage(hint)
                        .create().show();
            }
        });
    }

    private void closeBle() {
        // Called from onDestroy and after a successful log upload. It drops the log buffer, sends
        // the no-log command and disconnects.
        logInfo = null;
        sendNoLogInfo();
        sendDisconnectScooter();
    }

    /**
     * 修改IP
     */
    private void modifyIp(String ip, String port, String ipMode) {
        // For ip "<ip>", port "<port>" and mode "<mode>", the text becomes
        // "IP:<ip>,PORT:<port>,IPMODE:<mode>,". unPack splits it into packets with a count and
        // CRC, and the packets are stored in upAllPack for the transmission callback.
        DataUtils.Pack pack = DataUtils.unPack(String.format("IP:%s,PORT:%s,IPMODE:%s,", ip, port, ipMode));
        int totalPack = pack.totalPack;
        int crcValue = pack.crc;
        upAllPack = pack.pack;

        // Must be set before the command goes out, because the device's packet requests pick their
        // array from this flag.
        isModify = true;
        sendUpdateTransmissionCommand(ScooterCommand.TRANSMISSION_CONFIG, totalPack, crcValue, deviceType, updateKey);
    }

    /**
     * 修改APN
     */
    private void modifyApn(String apn, String user, String pw, String apnMode) {
        // Uses the same comma-separated KEY:value form that onBLEScooterFirmwareData parses from
        // replies. Each field is followed by a comma.
        DataUtils.Pack pack = DataUtils.unPack(String.format("APN:%s,USER:%s,PW:%s,APNMODE:%s,", apn, user, pw, apnMode));
        int totalPack = pack.totalPack;
        int crcValue = pack.crc;
        upAllPack = pack.pack;

        isModify = true;
        sendUpdateTransmissionCommand(ScooterCommand.TRANSMISSION_CONFIG, totalPack, crcValue, deviceType, updateKey);
    }

    private void searchQrCode() {
        String qrMac = etScanMac.getText().toString();
        // Scans up to 20 s for the typed address. An empty field does nothing.
        if (!TextUtils.isEmpty(qrMac)) {
            startScanBLEDevice(qrMac, 20000);
        }
    }

    private void toScanQrActivity() {
        PermissionUtils.permission(PermissionConstants.CAMERA)
                .callback(new PermissionUtils.SimpleCallback() {
                    @Override
                    public void onGranted() {
                        // Request code 1002 is matched in onActivityResult.
                        startActivityForResult(new Intent(Scooterfs3TestActivity.this, CaptureActivity.class), 1002);
                    }

                    @Override
                    public void onDenied() {
                        dialogUtils.showHint(getString(R.string.no_camera_permission));
                    }
                }).request();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1002 && resultCode == RESULT_OK) {
            // The scanned text is read from the "extra_scan_content" extra. QRUtils.parseQRContent
            // extracts the code, which is used as the key into the downloaded device map.
            String qrUrl = data.getStringExtra("extra_scan_content");
            if (TextUtils.isEmpty(qrUrl)) {
                dialogUtils.showHint(getString(R.string.qr_code_empty));
                return;
            }
            String qrCode = QRUtils.parseQRContent(qrUrl);
            etQrContent.setText(qrUrl);
            etQrCode.setText(qrCode);
            HashMap<String, XmDevice> xmDevices = ossUtils.getMacNumMap();
            // An empty map means the QR mapping was never downloaded, so a lookup would always
            // fail.
            if (xmDevices.isEmpty()) {
                dialogUtils.showHint(getString(R.string.no_qr_code_file_downloaded));
                return;
            }
            XmDevice device = xmDevices.get(qrCode);
            if (device == null) {
                dialogUtils.showHint(getString(R.string.no_associated_device_found));
                return;
            }
            // A matched code fills the address and scans for it for 10 s under the load dialog.
            // The scan callbacks then connect or show the not-found hint.
            etScanMac.setText(device.getMac());
            startScanBLEDevice(device.getMac(), 10000);
            dialogUtils.showLoadDialog();
        }
    }

    @Override
    protected void onBLEScooterLogData(byte[] data) {
        Log.i(TAG, "onBLEScooterLogData: " + PrintUtil.toHexString(data));
        // Packets that start with bytes A3 A4 are dropped. Other bytes are decoded as text with
        // the platform default charset.
        if (((data[0] & 0xFF) == 0xA3) && ((data[1] & 0xFF) == 0xA4)) {
            return;
        }
        String log = new String(data);
        Log.e(TAG, "日志接收 => " + log);

        // Lines are kept only after the log button was pressed, and each one is followed by CRLF.
        if (!TextUtils.isEmpty(log) && isClickGetLogInfo) {
            if (logInfo == null) {
                logInfo = new StringBuffer();
            }
            logInfo.append(log);
            logInfo.append("\r\n");
        }
        // The first kept line starts the four-minute countdown and opens the log dialog. Later
        // lines find the dialog showing, so the timer is not restarted.
        if (!dialogUtils.logDialog.isShowing() && isClickGetLogInfo && !TextUtils.isEmpty(logInfo)) {
            timeCount.start();
            dialogUtils.logDialog.show();
        }
    }

    @Override
    protected void onBLEScooterTransmission(int pack, int code) {
        // The device asks for a packet by index. For example, with five packets, indexes 0 to 3
        // keep the progress dialog open and index 4 is the last one.
        byte[][] packs = upAllPack;
        if (!isModify) {
            packs = ossUtils.upAllPack;
        }
        Log.e(TAG, "upAllPack.length = " + packs.length + " pack= " + pack);
        sendTransmissionData(pack, packs[pack]);
        dialogUtils.showFwProgressDialog(pack, packs.length);

        if (pack != packs.length - 1) {
            // Any packet other than the last one reopens the progress dialog if it was closed.
            if (!dialogUtils.firmwareUpgradDialog.isShowing()) {
                dialogUtils.firmwareUpgradDialog.show();
            }
        } else if (pack == packs.length - 1) {
            // The last packet is still sent on every request. If the dialog is already gone, this
            // is a repeat request for that packet, and the completion steps are skipped.
            if (!dialogUtils.firmwareUpgradDialog.isShowing()) {
                Log.d(TAG, "最后一包重复回调, 忽略");
                return;
            }
            dialogUtils.firmwareUpgradDialog.dismiss();

            // After a config change, firmware info is refreshed one second later so the dialogs
            // sync to the values the device now reports.
            if (isModify) {
                Log.d(TAG, "修改IP成功");
                isModify = false;
                handler.postDelayed(() -> {
                    sendGetFirmwareInfo();
                    isGetFwInfo = true;
                }, 1000);

                ToastUtil.showShortToast(getString(R.string.modify_success));
                return;
            }
            // After a firmware transfer, the flag is set and a progress dialog shown, and ten
            // seconds later the device is searched for again. The reconnect leads to onBLEGetKey,
            // then firmware info, then the version comparison, which closes the progress dialog.
            isUpdateFirmware = true;
            showProgress(getString(R.string.please_wait_while_upgrading));
            Message message = Message.obtain();
            message.what = CONNECTION_BLE;
            handler.sendMessageDelayed(message, 10000);
        }
    }

    @Override
    protected void onBLEScooterFWData(int npack) {
        super.onBLEScooterFWData(npack);
        Log.d(TAG, "设备类型: " + deviceType + ", pack" + npack);
        // Asks for the firmware info detail for packet npack + 1, using the current deviceType.
        sendGetFirwareInfoDetail(npack + 1, deviceType);
    }

    /**
     * One callback serves three kinds of request, picked by flags in this order: battery info,
     * then firmware info, then a version check. Each flag is cleared after it is used. The firmware
     * info read on the first connection and after an upgrade also takes the version check.
     */
    @Override
    protected void onBLEScooterFirmwareData(String data, byte[] bytes) {
        Log.e("固件信息", data);

        // 获取电池信息
        if (isGetBatteryInfo) {
            // The battery reply is shown raw after the label text, and nothing else is parsed.
            tvBatteryInfo.setText(getString(R.string.battery_info_content) + data);
            isGetBatteryInfo = false;
            return;
        }

        if (isGetFwInfo) {
            StringBuilder info = new StringBuilder();
            StringBuilder otherInfo = new StringBuilder();
            Map<String, String> map = new HashMap<>();
            info.append(getString(R.string.fw_info));
            info.append("\n");

            // The reply is split on commas and then on colons. For "VERSION:T2,ICCID:,X", VERSION
            // maps to "T2". "ICCID:" splits to one part because Java drops trailing empty strings,
            // so it maps to "". An entry with two colons has three parts and is skipped.
            String[] fwInfo = data.split(",");
            for (String s : fwInfo) {
                String[] fwChild = s.split(":");
                if (fwChild.length == 2) {
                    map.put(fwChild[0], fwChild[1]);
                } else if (fwChild.length == 1) {
                    map.put(fwChild[0], "");
                }
            }
            // The map is a HashMap, so entries are not shown in the reply's order. Known keys each
            // get their own line. USER, PW, APNMODE and unknown keys are stored or joined with ",
            // " and added at the end.
            for (Map.Entry<String, String> entry : map.entrySet()) {
                String k = entry.getKey();
                String v = entry.getValue();
                if ("USER".equals(k)) {
                    user = v;
                } else if ("PW".equals(k)) {
                    pw = v;
                } else if ("APNMODE".equals(k)) {
                    apnMode = v;
                }
                if ("APN".equals(k) || "IP".equals(k) || "ICCID".equals(k) || "IMEI".equals(k) ||
                        "PORT".equals(k) || "IPMODE".equals(k) || "VERSION".equals(k)) {
                    if ("IP".equals(k)) {
                        ip = v;
                    } else if ("PORT".equals(k)) {
                        port = v;
                    } else if ("IPMODE".equals(k)) {
                        ipMode = v;
                    } else if ("APN".equals(k)) {
                        apn = v;
                    } else if ("VERSION".equals(k)) {
                        version = v;
                    }

                    info.append(k);
                    info.append(":");
                    info.append(v);
                    info.append("\n");
                } else {
                    otherInfo.append(k);
                    otherInfo.append(":");
                    otherInfo.append(v);
                    otherInfo.append(", ");
                }
            }

            // The button check uses the stored version, which may come from an earlier reply if
            // this one has no VERSION.
            if (!TextUtils.isEmpty(version) && version.contains("T")) {
                btnModifyIp.setVisibility(View.VISIBLE);
                btnModifyApn.setVisibility(View.VISIBLE);
            } else {
                btnModifyIp.setVisibility(View.GONE);
                btnModifyApn.setVisibility(View.GONE);
            }

            // The dialogs receive whatever values were last parsed. A setting missing from this
            // reply keeps its earlier value, or null if it was never seen.
            if (dialogUtils.modifyIPDialog != null) {
                // 同步IP
                dialogUtils.modifyIPDialog.syncIp(ip, port, ipMode);
            }
            if (dialogUtils.modifyAPNDialog != null) {
                // 同步APN
                dialogUtils.modifyAPNDialog.syncAPN(apn, user, pw, apnMode);
            }

            info.append(otherInfo);
            tvFwInfo.setText(info.toString());
            isGetFwInfo = false;
            // The read on the first connection and the one after an upgrade go on to the version
            // check below.
            if (!isFirstConnect && !isUpdateFirmware) {
                return;
            }
            isUpdateFirmware = false;
        }

        // Only the first VERSION entry is used. On the first connection it becomes the baseline,
        // and later it is the value compared against that baseline.
        String[] split = data.split(",");
        for (String s : split) {
            String[] keyValue = s.split(":");
            Log.i(TAG, "onBLEScooterFirmwareData: 0=" + keyValue[0]);
            Log.i(TAG, "onBLEScooterFirmwareData:   size =" + keyValue.length);
            if ("VERSION".equals(keyValue[0])) {
                if (isFirstConnect) {
                    isFirstConnect = false;
                    oldFirmwareVersion = keyValue[1];
                } else {
                    tempFirmwareVersion = keyValue[1];
                }
                break;
            }
        }
        // Once tempFirmwareVersion is set, every pass through this check reports a result. For
        // example, old "1.0" and new "1.1" show the success toast, and equal versions show the
        // unsuccessful one.
        if (!TextUtils.isEmpty(tempFirmwareVersion)) {
            if (!oldFirmwareVersion.equals(tempFirmwareVersion)) {
                ToastUtil.showLongToast(getString(R.string.update_successed));
            } else {
                ToastUtil.showLongToast(getString(R.string.upgrade_unsuccessful));
            }
        }
        // Closes the upgrade progress dialog shown when the last firmware packet was sent.
        dismissProgress();
    }

    @Override
    protected void onBLEWriteNotify() {
        // The key exchange can only start once notifications are registered. Its result arrives in
        // onBLEGetKey or onBLEGetKeyError.
        Log.i(TAG, "onBLEWriteNotify: 注册通知   OK");
        sendGetKeyCommand(deviceKey);
    }

    @Override
    protected void onBLEDisconnected() {
        // The address part of the status text is left blank.
        String text = String.format("%s=%s," + getString(R.string.disconnect), getString(R.string.select_mac), "");
        tvMac.setText(text);
        if (isClickDisconnectScooter) {
            ToastUtil.showLongToast(getString(R.string.dis_connect));
            isClickDisconnectScooter = false;
        }
        // A disconnect during a transfer closes the progress dialog and explains that the upgrade
        // was cut off.
        if (dialogUtils.firmwareUpgradDialog.isShowing()) {
            dialogUtils.firmwareUpgradDialog.dismiss();
            dialogUtils.showHint(getString(R.string.firmware_upgrade_disconnect));
        }
        dialogUtils.hideLoadDialog();
        tvPower.setText(getString(R.string.power));
        // Polling stops and the request flags are cleared, so a reply arriving after a reconnect
        // is not taken as an answer to an old request. The command area is hidden until the next
        // key exchange.
        handler.removeCallbacks(getPowerRunnable);
        tvFwInfo.setText("");
        tvBatteryInfo.setText(getString(R.string.battery_info_content));
        isGetBatteryInfo = false;
        isGetFwInfo = false;
        vgItem.setVisibility(View.GONE);
    }

    @Override
    protected void onBLEGetKey(String mac, byte ckey) {
        String text = String.format("%s=%s," + getString(R.string.connect), getString(R.string.select_mac), mac);
        tvMac.setText(text);
        Log.i(TAG, "onBLEGetKey: 获取到KEY");
        dismissProgress();
        dialogUtils.hideLoadDialog();
        Toast.makeText(this, getString(R.string.device_connection), Toast.LENGTH_SHORT).show();
        // Firmware info is requested only on the first connection or after an upgrade. Those
        // replies feed the version comparison.
        if (isUpdateFirmware || isFirstConnect) {
            sendGetFirmwareInfo();
            isGetFwInfo = true;
        }
        // Any existing poll is removed before a new one is posted, so a reconnect never leaves two
        // polling chains running.
        handler.removeCallbacks(getPowerRunnable);
        handler.postDelayed(getPowerRunnable, 1000);
        vgItem.setVisibility(View.VISIBLE);
    }

    /**
     * Reposts itself every 60 s until removed. Replies land in onBLEScooterInfo, which shows the
     * power.
     */
    private Runnable getPowerRunnable = new Runnable() {
        @Override
        public void run() {
            sendGetScooterInfo();
            handler.postDelayed(this, 60000);
        }
    };

    @Override
    protected void onBLEDeviceInfo(int voltage, int status, String version) {
        super.onBLEDeviceInfo(voltage, status, version);
        Log.d(TAG, "获取设备信息: " + "voltage=" + voltage + ", status=" + status + ", version=" + version);
    }

    @Override
    protected void onBLEScooterInfo(int power, int speedMode, int speed, int mileage, int prescientMileage) {
        super.onBLEScooterInfo(power, speedMode, speed, mileage, prescientMileage);
        Log.d(TAG, "获取滑板车信息: " + "power=" + power + ", speedMode=" + speedMode + ", speed" + speed + ", mileage=" + mileage + ", prescientMileage=" + prescientMileage);

        // Only the power value reaches the UI, as a percentage. The other values are logged.
        tvPower.setText(getString(R.string.power) + ": " + power + "%");
    }

    @Override
    protected void onScanBLEDeviceCallBack(BluetoothDevice device) {
        Log.i(TAG, "onScanBLEDeviceCallBack: 扫描到设备");
        Log.i(TAG, "onScanBLEDeviceCallBack: name=" + device.getName());
        Log.i(TAG, "onScanBLEDeviceCallBack: address=" + device.getAddress());
        Toast.makeText(Scooterfs3TestActivity.this, getString(R.string.scan_to_device), Toast.LENGTH_SHORT).show();
        // Connecting leads to notification registration and then the key exchange in
        // onBLEWriteNotify.
        connectScooter(device.getAddress());
    }

    @Override
    protected void onScanBLEDeviceNotCallBack(String mac) {
        // The scan ended without finding the address, so the load and progress dialogs are closed.
        dialogUtils.showHint(getString(R.string.no_device_scanned));
        dialogUtils.hideLoadDialog();
        dismissProgress();
    }

    @Override
    protected void onBLECommandError(int code) {
        super.onBLECommandError(code);
        // Code 0x04 gets its own message. Any other code is shown after the instruction-error
        // text.
        if (code == 0x04) {
            Toast.makeText(this, getString(R.string.does_not_respond), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, getString(R.string.instruction_error) + code, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onBLEGetKeyError() {
        // A failed key exchange disconnects and closes any open load or progress dialog.
        sendDisconnectScooter();
        dialogUtils.showHint(getString(R.string.get_key_error));
        dialogUtils.hideLoadDialog();
        if (dialogUtils.firmwareUpgradDialog.isShowing()) {
            dialogUtils.firmwareUpgradDialog.dismiss();
        }
    }

    @Override
    protected void onBLEScooterCloseCallBack(int code, long duration, long mileage) {
        // The reply's code, duration and mileage fill the Lock_status format, and
        // sendCloseResponseCommand acknowledges it. Only code 1 shows the success toast.
        tvOpenInfo.setText(String.format(getString(R.string.Lock_status), code, duration, mileage));
        sendCloseResponseCommand();
        if (code == 1) {
            ToastUtil.showLongToast(getString(R.string.locked_successfully));
        }
    }

    @Override
    protected void onBLEScooterOpenCallBack(int code, long timestamp) {
        // The code and timestamp fill the unlock_status format, and the reply is acknowledged with
        // sendOpenResponseCommand. Only code 1 shows the success toast.
        tvOpenInfo.setText(String.format(getString(R.string.unlock_status), code, timestamp));
        sendOpenResponseCommand();
        if (code == 1) {
            ToastUtil.showLongToast(getString(R.string.unlocked_successfully));
        }
    }

    @Override
    protected void onBLEControlExtraDevice(int type, int status) {
        Log.d(TAG, "电池锁控制回调: " + type + ", " + status);
        // Only type 0x21 changes the text. Bit 0x02 is tested first, so status 0x13 shows the
        // timeout text. Otherwise the bits under 0x11 decide: 0x10 shows the lock_state text, 0x11
        // shows unlock_state, and 0x00 or 0x01 leave the text unchanged.
        if (type == 0x21) {
            if ((status & 0x02) == 0x02) {
                tvBatteryLockInfo.setText(getString(R.string.battery_lock_info) + getString(R.string.timeout));
            } else if ((status & 0x11) == 0x10) {
                tvBatteryLockInfo.setText(getString(R.string.battery_lock_info) + getString(R.string.lock_state));
            } else if ((status & 0x11) == 0x11) {
                tvBatteryLockInfo.setText(getString(R.string.battery_lock_info) + getString(R.string.unlock_state));
            }
        }
    }

    @Override
    public boolean addRcDestroy(Disposable disposable) {
        // Returns true whenever the disposable was added, and throws before onCreate or after
        // onDestroy.
        if (this.disposablesDestroy == null) {
            throw new IllegalStateException("addUtilDestroy should be called between onCreate and onDestroy");
        } else {
            this.disposablesDestroy.add(disposable);
            return true;
        }
    }

    @Override
    public void remove(Disposable disposable) {
        if (this.disposablesDestroy == null) {
            throw new IllegalStateException("remove should not be called after onDestroy");
        } else {
            this.disposablesDestroy.remove(disposable);
        }
    }

    @Override
    public void showProgress(String message) {
        // A single shared loading dialog that cannot be cancelled. It is used for upgrades, log
        // uploads and progress text, and any caller's dismissProgress closes it.
        MyHttpLoadingDialog.show(this, false, message);
    }

    @Override
    public void dismissProgress() {
        MyHttpLoadingDialog.cancel();
    }

    /**
     * Countdown for the log window. It runs on the activity's dialogs and buffer, and its finish
     * triggers the upload.
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onTick(long millisUntilFinished) {// 计时过程显示
            // For millisUntilFinished 125000 the time is 125 s, so mm is 2 and ss is 5, shown as "
            // 02:05". The fixed "0" before the minutes works because the window never exceeds four
            // minutes.
            mm = millisUntilFinished / 1000 / 60;
            ss = millisUntilFinished / 1000 % 60;
            dialogUtils.logInfoTimeTv.setText(getString(R.string.the_remaining_time) + " 0" + mm + ":" + (ss < 10 ? "0" + ss : ss));
        }

        @Override
        public void onFinish() {// 计时完成
            // Collection stops when the dialog closes. Only a non-empty buffer is uploaded through
            // ossUtils, and otherwise the log-empty toast is shown.
            dialogUtils.logDialog.dismiss();
            isClickGetLogInfo = false;
            if (logInfo.length() > 0) {
                LogUpgradeUtils.uploadLogFile(ossUtils, logInfo.toString(), new LogUpgradeUtils.onLogUpgradeListener() {
                    @Override
                    public void onStart() {
                        showProgress(getString(R.string.start_uploading_log));
                    }

                    @Override
                    public void onSuccess(BaseBean baseBean) {
                        // Success also posts UPLOAD_LOG_SUCCESS, which closes the progress dialog.
                        // A response whose data prints as "1.0" counts as uploaded, and any other
                        // value shows the failure toast. The device is then disconnected through
                        // closeBle.
                        Message message = new Message();
                        message.what = UPLOAD_LOG_SUCCESS;
                        handler.sendMessage(message);
                        if (baseBean.getData().toString().equals("1.0")) {
                            ToastUtil.showShortToast(getString(R.string.log_file_upload_succeeded));
                        } else {
                            ToastUtil.showShortToast(getString(R.string.log_file_upload_fail));
                        }
                        dismissProgress();
                        closeBle();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // Failure keeps the connection and buffer, posts UPLOAD_LOG_FAIL for the
                        // failure toast, and closes the progress dialog.
                        dismissProgress();
                        Message message = new Message();
                        message.what = UPLOAD_LOG_FAIL;
                        handler.sendMessage(message);
                        Log.e(TAG, "日志上传失败");
                        ToastUtil.showShortToast("日志上传失败");
                    }

                    @Override
                    public void onProgress(String progressText) {
                        // Each progress update replaces the loading dialog's text through
                        // showProgress.
                        showProgress(progressText);
                    }
                });
                Log.e(TAG, logInfo.toString());
            } else {
                ToastUtil.showShortToast(getString(R.string.log_empty));
            }
        }
    }
}
