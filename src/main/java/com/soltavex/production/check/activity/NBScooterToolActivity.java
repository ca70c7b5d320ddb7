/*
 * Runs a production test screen for one BLE scooter. The operator supplies a device key and a MAC,
 * either typed in, picked from a BLE scan dialog, or resolved from a scanned QR code through a
 * downloaded MAC table. The inherited scooter service then scans, connects and fetches the key.
 * Once the key arrives, the screen polls scooter info every 60 s and offers lock, power, light and
 * external-lock commands. It also reads firmware info, whose comma-separated KEY:VALUE text fills
 * the IP and APN dialogs. Firmware upgrades and IP/APN changes share one packet transfer, and the
 * device requests each packet by index. Log text streams into a buffer that is shown for four
 * minutes and then uploaded.
 */
package com.soltavex.production.check.activity;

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
import com.soltavex.production.check.R;
import com.soltavex.production.check.base.BaseBean;
import com.soltavex.production.check.bean.XmDevice;
import com.soltavex.production.check.custom.MyHttpLoadingDialog;
import com.soltavex.production.check.dialog.ExternalControlDialog;
import com.soltavex.production.check.dialog.LanternControlDialog;
import com.soltavex.production.check.dialog.ModifyAPNDialog;
import com.soltavex.production.check.dialog.ModifyIPDialog;
import com.soltavex.production.check.dialog.ModifySpeedDialog;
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
 * Receives BLE results through the protected onBLE.../onScan... overrides of the base activity and
 * sends commands through its inherited send... methods. Implements BaseImpl to tie Rx disposables
 * to the activity lifetime and to show the shared loading dialog.
 */
public class NBScooterToolActivity extends BaseScooterServiceActivity implements BaseImpl {

    private final String TAG = NBScooterToolActivity.class.getSimpleName();

    @BindView(R.id.btn_connect_device)
    TextView btnConnect;
    @BindView(R.id.btn_scan)
    TextView btnScan;
    @BindView(R.id.tv_power)
    TextView tvPower;
    @BindView(R.id.tv_mac)
    TextView tvMac;
    @BindView(R.id.btn_lock)
    TextView btnLock;
    @BindView(R.id.btn_unlock)
    TextView btnUnlock;
    @BindView(R.id.tv_open_info)
    TextView tvOpenInfo;
    @BindView(R.id.btn_close)
    TextView btnClose;
    @BindView(R.id.btn_open)
    TextView btnOpen;
    @BindView(R.id.btn_fw_info)
    TextView btnFwInfo;
    @BindView(R.id.tv_fw_info)
    TextView tvFwInfo;
    @BindView(R.id.et_qr_content)
    EditText etQrContent;
    @BindView(R.id.et_qr_code)
    EditText etQrCode;
    @BindView(R.id.btn_battery_info)
    TextView btnBatteryInfo;
    @BindView(R.id.tv_battery_info)
    TextView tvBatteryInfo;


    @BindView(R.id.btn_modify_ip)
    TextView btnModifyIp;
    @BindView(R.id.btn_modify_apn)
    TextView btnModifyApn;
    @BindView(R.id.btn_upgrade)
    TextView btnUpgrade;
    @BindView(R.id.btn_log)
    TextView btnLog;
    @BindView(R.id.btn_scan_device)
    TextView btnScanDevice;
    @BindView(R.id.et_device_key)
    EditText etDeviceKey;
    @BindView(R.id.et_imei)
    EditText etImei;
    @BindView(R.id.tv_file)
    TextView tvFile;

    @BindView(R.id.et_scan_mac)
    EditText etScanMac;

    @BindView(R.id.btn_disconnect)
    TextView btnDisconnect;
    @BindView(R.id.btn_light_on)
    TextView btnLightOn;
    @BindView(R.id.btn_light_off)
    TextView btnLightOff;
    @BindView(R.id.tx_carport_info)
    TextView txCarportInfo;
    @BindView(R.id.btn_lantern_light_test)
    TextView btnLanternLightTest;
    @BindView(R.id.btn_battery_lock_state)
    TextView btnBatteryLockState;
    @BindView(R.id.tv_battery_lock_info)
    TextView tvBatteryLockInfo;
    @BindView(R.id.btn_modify_speed_high)
    TextView btnModifySpeedHigh;
    @BindView(R.id.btn_search)
    Button btnSearch;
    @BindView(R.id.btn_external_control)
    TextView btnExternalControl;
    @BindView(R.id.btn_rgb_light_test)
    TextView btnRgbLightTest;
    @BindView(R.id.vg_item)
    LinearLayout vgItem;
    @BindView(R.id.btn_mul_upgrade)
    Button btnMulUpgrade;
    @BindView(R.id.btn_return)
    ImageButton btnBack;
    @BindView(R.id.tv_title)
    TextView tvTitle;


    /**
     * Last values parsed from a firmware info response in onBLEScooterFirmwareData. ip, port and
     * ipMode are pushed to the IP dialog, and apn, user, pw and apnMode to the APN dialog, so both
     * dialogs open prefilled with what the device reported.
     */
    private String ip, user, pw, apnMode, apn, port, version, ipMode;
    /**
     * Baseline VERSION, captured from the first firmware info read after this activity starts;
     * upgrade results are judged against it.
     */
    private String oldFirmwareVersion;
    /**
     * VERSION from any later read. It stays null until a second read happens, which keeps the
     * success or failure toast from appearing on the first connection.
     */
    private String tempFirmwareVersion;

    private DialogUtils dialogUtils;

    /**
     * Message codes for handler. CONNECTION_BLE is posted 10 s after the last upgrade packet so
     * the scooter is scanned and reconnected.
     */
    private final int UPLOAD_LOG_SUCCESS = 33;
    private final int UPLOAD_LOG_FAIL = 34;
    private final int CONNECTION_BLE = 53;

    /**
     * Collects decoded log chunks only while isClickGetLogInfo is set. closeBle sets it to null,
     * and onBLEScooterLogData creates a new one when more data comes in.
     */
    private StringBuffer logInfo = new StringBuffer();
    /**
     * updateKey and deviceType come from ProductionSetting and go out with every upgrade and
     * transmission command; the other firmware fields are only shown in the upgrade confirmation
     * text.
     */
    private String updateKey;
    private String firmwareVersion;
    private String firmwareName;
    private byte deviceType;

    private boolean isClickGetLogInfo = false;

    private OssUtils ossUtils;
    private long firmwareDate;
    private String firmwareNode;
    private String deviceKey;

    /**
     * OssUtils is built here, before onCreate, so the download started from initData and the
     * packet tables read by the upgrade button already have an instance to use.
     */
    public NBScooterToolActivity() {
        ossUtils = new OssUtils();
    }

    /**
     * 4-minute countdown that runs while logs are collected; it ends by uploading the buffer.
     */
    private TimeCount timeCount;

    /**
     * Set just before a firmware info request so the next onBLEScooterFirmwareData is rendered as
     * firmware info. A pending battery request takes precedence over it.
     */
    boolean isGetFwInfo;
    private boolean isGetBatteryInfo;
    /**
     * Packet table for the IP/APN text built by modifyIp or modifyApn. It is only used while
     * isModify is true.
     */
    private byte[][] upAllPack;
    /**
     * Chooses which packet table onBLEScooterTransmission serves: this activity's upAllPack when
     * true, ossUtils.upAllPack (firmware) when false.
     */
    private boolean isModify;
    /**
     * Set after the last firmware packet. The next key exchange then reads firmware info again,
     * and the version comparison runs.
     */
    private boolean isUpdateFirmware = false;
    /**
     * Stays true until the first VERSION value is seen. While it is true, each key exchange
     * requests firmware info so the baseline can be captured.
     */
    private boolean isFirstConnect = true;
    /**
     * Marks a disconnect the user asked for, so only that case shows the disconnect toast; it is
     * reset once shown.
     */
    private boolean isClickDisconnectScooter = false;

    /**
     * The order matters here. Views must be bound before initView touches them. initView creates
     * dialogUtils, which initListener uses right away (setOnFwUpgradeListener) and which the
     * download in initData uses for its loading dialog.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nb_scooter);
        CommonUtils.add(this);
        ButterKnife.bind(this);
        // Created before anything can call addRcDestroy, which throws while this field is null.
        disposablesDestroy = new CompositeDisposable();

        initView();
        initListener();
        initData();

    }

    /**
     * Runs on every resume, so the GPS hint and the permission request repeat each time the screen
     * returns to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        GpsUtils.openGPSLocationHint(this);
        PermissionUtils.permission(PermissionConstants.LOCATION, PermissionConstants.STORAGE,
                PermissionConstants.CAMERA).request();
    }


    /**
     * Created while the activity is constructed on the main thread, so messages and runnables run
     * there. Besides the message codes, it carries getPowerRunnable and the delayed firmware
     * re-read after an IP/APN change.
     */
    Handler handler = new Handler() {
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
                    searchQrCode();
                    break;
            }
        }
    };


    /**
     * Rx work is released first, and the field is set to null so later addRcDestroy or remove
     * calls throw. Pending handler work (poll, rescan) and the countdown are then cancelled, and
     * closeBle stops logging and disconnects.
     */
    @Override
    protected void onDestroy() {
        if (disposablesDestroy != null) {
            remove(disposablesDestroy);
            disposablesDestroy.dispose();
            disposablesDestroy = null;
        }
        super.onDestroy();

        handler.removeCallbacksAndMessages(null);
        timeCount.cancel();
        dialogUtils.destroy();
        closeBle();
    }

    /**
     * Fails with a toast if either the key or the MAC field is empty; the key is checked first. On
     * success the key is copied into deviceKey, which onBLEWriteNotify later sends to request the
     * session key.
     */
    private boolean verifyEtInput() {
        String key = etDeviceKey.getText().toString();
        String mac = etScanMac.getText().toString();

        if (TextUtils.isEmpty(key)) {
            ToastUtil.showShortToast(getString(R.string.device_key_empty));
            return false;
        }
        if (TextUtils.isEmpty(mac)) {
            ToastUtil.showShortToast(getString(R.string.mac_address_empty));
            return false;
        }
        this.deviceKey = key;

        return true;
    }

    /**
     * The key field and deviceKey are both filled from settings, so deviceKey is usable even if no
     * button re-reads the field. The download starts at the end, once all settings are loaded.
     */
    private void initData() {
        etDeviceKey.setText(ProductionSetting.getDeviceKey());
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
     * The loading dialog wraps the download. On error, a dialog whose confirm button calls
     * download() again is shown, so the operator can retry as many times as needed.
     */
    private void download() {
        ossUtils.downloadFile(new OssUtils.OnOssFileDownloadListener() {


            @Override
            public void onStart() {
                dialogUtils.showLoadDialog(getString(R.string.download));
            }

            @Override
            public void onSuccess() {
                dialogUtils.hideLoadDialog();
                ToastUtil.showShortToast(NBScooterToolActivity.this.getString(R.string.download_success));
                tvFile.setText(getString(R.string.qr_file) + getString(R.string.downloaded));
            }

            @Override
            public void onError(Throwable e) {
                tvFile.setText(getString(R.string.qr_file) + getString(R.string.not_downloaded));
                dialogUtils.hideLoadDialog();
                // The most specific cause wins. With no network at all, the hint asks to turn on
                // data or Wi-Fi. If a ping fails, it reports a poor network. Otherwise a
                // FileException shows its own message, and any other error keeps the generic hint.
                String hint = getString(R.string.hint_download_fail);
                if (!NetworkUtils.isConnected()) {
                    hint = getString(R.string.please_turn_on_cellular_data_or_wifi);
                } else if (!NetworkUtils.isAvailableByPing()) {
                    hint = getString(R.string.the_network_environment_is_not_good);
                } else if (e instanceof FileException) {
                    hint = e.getMessage();
                }

                new AlertDialog.Builder(NBScooterToolActivity.this)
                        .setPositiveButton(R.string.confirm, (dialog, which) -> download())
                        .setMessage(hint)
                        .create()
                        .show();


            }
        });
    }

    /**
     * The MAC label starts as "select_mac=not_scanned,disconnect"; the same format is reused on
     * scan, key and disconnect. The countdown is 4 * 60 * 1000 = 240000 ms and ticks once per
     * second.
     */
    private void initView() {
        dialogUtils = new DialogUtils(this);
        String text = String.format("%s=%s," + getString(R.string.disconnect), getString(R.string.select_mac), getString(R.string.not_scanned));
        tvMac.setText(text);
        BleUtils.openBle(this);
        timeCount = new TimeCount(4 * 60 * 1000, 1000);
        tvTitle.setText(ProductionSetting.getCustomName());

    }

    private void initListener() {
        btnBack.setOnClickListener(v -> finish());

        btnMulUpgrade.setOnClickListener(v -> {
            startActivity(new Intent(this, MulUpgradeActivity.class));
        });

        // Needs both key and MAC. If Bluetooth is off, it asks to enable it and stops, so the user
        // taps again. If the typed MAC is already connected, it only shows a toast. Otherwise all
        // pending handler work is cleared, including the 60 s poll and any post-upgrade rescan,
        // and a 20 s scan starts.
        btnSearch.setOnClickListener(v -> {

            if (!verifyEtInput()) {
                return;
            }

            String mac = etScanMac.getText().toString();
            if (!BleUtils.isEnable()) {
                BleUtils.openBle(this);
                return;
            }

            if (!TextUtils.isEmpty(mac) && isConnectedDevice(mac)) {
                ToastUtil.showShortToast(getString(R.string.connected));
                return;
            }

            handler.removeCallbacksAndMessages(null);
            searchQrCode();
        });


        // Does exactly what the search button does.
        btnConnect.setOnClickListener(v -> {

            if (!verifyEtInput()) {
                return;
            }

            String mac = etScanMac.getText().toString();
            if (!BleUtils.isEnable()) {
                BleUtils.openBle(this);
                return;
            }

            if (!TextUtils.isEmpty(mac) && isConnectedDevice(mac)) {
                ToastUtil.showShortToast(getString(R.string.connected));
                return;
            }

            handler.removeCallbacksAndMessages(null);
            searchQrCode();
        });
        // Only the key is needed here, because the MAC comes from the device picked in the dialog.
        // The pick fills both MAC fields and connects directly, skipping the timed scan. The
        // loading dialog stays up until the key arrives or the connection fails.
        btnScanDevice.setOnClickListener(v -> {
            String key = etDeviceKey.getText().toString();
            if (TextUtils.isEmpty(key)) {
                ToastUtil.showShortToast(getString(R.string.device_key_empty));
                return;
            }
            deviceKey = key;

            ScanDialog dialog = new ScanDialog();
            dialog.setOnScanListener(device -> {
                BluetoothDevice bluetoothDevice = device.getDevice();
                String text = String.format("%s=%s," + getString(R.string.disconnect), getString(R.string.select_mac), bluetoothDevice.getAddress());
                tvMac.setText(text);
                etScanMac.setText(bluetoothDevice.getAddress());

                if (isConnectedDevice(bluetoothDevice.getAddress())) {
                    ToastUtil.showShortToast(getString(R.string.connected));
                    return;
                }

                connectScooter(bluetoothDevice.getAddress());
                dialogUtils.showLoadDialog();
            });

            dialog.show(getSupportFragmentManager(), "ScanDialog");

        });


        // A connected device is disconnected before the camera opens, because the scanned code may
        // point to a different scooter. Pending handler work is cleared for the same reason.
        btnScan.setOnClickListener(v -> {
            String key = etDeviceKey.getText().toString();
            if (TextUtils.isEmpty(key)) {
                ToastUtil.showShortToast(getString(R.string.device_key_empty));
                return;
            }
            deviceKey = key;

            String mac = etScanMac.getText().toString();
            if (!TextUtils.isEmpty(mac) && isConnectedDevice(mac)) {
                sendDisconnectScooter();
            }

            handler.removeCallbacksAndMessages(null);
            toScanQrActivity();
        });

        // The listener is set again on each tap. onRefresh re-reads firmware info, which calls
        // syncIp with the values the device reports; onModify sends the new settings as a packet
        // transfer.
        btnModifyIp.setOnClickListener(v -> {
            dialogUtils.modifyIPDialog.setOnModifyIPListener(new ModifyIPDialog.OnModifyIPListener() {
                @Override
                public void onRefresh() {
                    sendGetFirmwareInfo();
                    isGetFwInfo = true;
                }

                @Override
                public void onModify(String ip, String port, String ipMode) {
                    modifyIp(ip, port, ipMode);
                }
            });

            dialogUtils.modifyIPDialog.show(getSupportFragmentManager(), "ModifyIPDialog");
        });

        // Same pattern as the IP dialog, but it syncs and sends APN settings.
        btnModifyApn.setOnClickListener(v -> {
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

        // The open command takes 0 as its argument here. Close and open power share one order code
        // and differ only in the byte, 1 or 2.
        btnUnlock.setOnClickListener(v -> sendScooterOpenCommand(0));
        btnLock.setOnClickListener(v -> sendScooterCloseCommand());
        btnClose.setOnClickListener(v -> sendPowerControl(ScooterCommand.ORDER_POWER, (byte) 1));
        btnOpen.setOnClickListener(v -> sendPowerControl(ScooterCommand.ORDER_POWER, (byte) 2));

        btnFwInfo.setOnClickListener(v -> {
            sendGetFirmwareInfo();
            isGetFwInfo = true;
        });
        // Needs a live connection to the typed MAC and a loaded firmware image (upTotalPack above
        // 0). The confirmation text lists version, name, update key, optional note and date,
        // joined with CRLF.
        btnUpgrade.setOnClickListener(v -> {
            if (!isConnectedDevice(etScanMac.getText().toString())) {
                ToastUtil.showShortToast(getString(R.string.connect_device_first));
                return;
            }

            if (ossUtils.upTotalPack == 0) {
                ToastUtil.showShortToast(getString(R.string.no_firmware_information));
                return;
            }

            String info = "version: " + firmwareVersion + "\r\nname: " + firmwareName + "\r\nupdateKey: " + updateKey;

            if (!TextUtils.isEmpty(firmwareNode)) {
                info += "\r\nnode: " + firmwareNode;
            }
            info += "\r\ndate: " + DateTimeUtil.formatDateTime(firmwareDate, "yyyy年MM月dd日 HH:mm");

            dialogUtils.showFwUpgradeDialog(info);
        });

        // Runs once the upgrade is confirmed. The 60 s info poll is stopped and only comes back
        // from onBLEGetKey. isModify is cleared so the transfer serves the firmware table from
        // ossUtils. The 100 ms sleep blocks the UI thread before the start command, which sends
        // packet count, CRC, device type and update key.
        dialogUtils.setOnFwUpgradeListener(() -> {
            handler.removeCallbacks(getPowerRunnable);
            SystemClock.sleep(100);
            isModify = false;
            sendUpdateFirmwareCommand(ossUtils.upTotalPack, ossUtils.upCrcValue, deviceType, updateKey);
            Log.e(TAG, "upTotalPack => " + ossUtils.upTotalPack + "\r\n" + "upCrcValue => " + ossUtils.upCrcValue + "\r\n" + "deviceType => " + deviceType);
        });


        // The flag is set before the request so that the first incoming log chunk is buffered and
        // opens the log dialog. The info poll is stopped for the duration of the collection.
        btnLog.setOnClickListener(v -> {
            if (!isConnectedDevice(etScanMac.getText().toString())) {
                ToastUtil.showShortToast(getString(R.string.connect_device_first));
                return;
            }

            isClickGetLogInfo = true;
            handler.removeCallbacks(getPowerRunnable);
            sendLogInfo(deviceType);
        });

        // Both light buttons use sendScooterSet and differ only in the first argument: 2 for on, 1
        // for off.
        btnLightOn.setOnClickListener(v -> sendScooterSet(2, 0, 0, 0));
        btnLightOff.setOnClickListener(v -> sendScooterSet(1, 0, 0, 0));

        // The dialog is shown before its wheel-lock option is hidden and its listener is set.
        // Every callback checks the connection to the typed MAC and then sends its own code to
        // sendOutLockControl.
        btnExternalControl.setOnClickListener(v -> {
            ExternalControlDialog dialog = new ExternalControlDialog();
            dialog.show(getSupportFragmentManager(), "ExternalControlDialog");

            dialog.setHideWheelLock(true);
            dialog.setOnExternalControlListener(new ExternalControlDialog.OnExternalControlListener() {
                @Override
                public void onBatteryUnlock() {
                    String mac = etScanMac.getText().toString();
                    if (!isConnectedDevice(mac)) {
                        ToastUtil.showShortToast(getString(R.string.connect_device_first));
                        return;
                    }

                    sendOutLockControl(5);
                }

                @Override
                public void onBatteryLock() {
                    String mac = etScanMac.getText().toString();
                    if (!isConnectedDevice(mac)) {
                        ToastUtil.showShortToast(getString(R.string.connect_device_first));
                        return;
                    }

                    sendOutLockControl(17);
                }

                @Override
                public void onBloomUnlock() {
                    String mac = etScanMac.getText().toString();
                    if (!isConnectedDevice(mac)) {
                        ToastUtil.showShortToast(getString(R.string.connect_device_first));
                        return;
                    }

                    sendOutLockControl(1);
                }

                @Override
                public void onBloomLock() {
                    String mac = etScanMac.getText().toString();
                    if (!isConnectedDevice(mac)) {
                        ToastUtil.showShortToast(getString(R.string.connect_device_first));
                        return;
                    }

                    sendOutLockControl(19);
                }

                @Override
                public void onWheelUnlock() {
                    String mac = etScanMac.getText().toString();
                    if (!isConnectedDevice(mac)) {
                        ToastUtil.showShortToast(getString(R.string.connect_device_first));
                        return;
                    }

                    sendOutLockControl(2);
                }

                @Override
                public void onWheelLock() {
                    String mac = etScanMac.getText().toString();
                    if (!isConnectedDevice(mac)) {
                        ToastUtil.showShortToast(getString(R.string.connect_device_first));
                        return;
                    }

                    sendOutLockControl(18);
                }

                @Override
                public void onHelmetUnlock() {
                    String mac = etScanMac.getText().toString();
                    if (!isConnectedDevice(mac)) {
                        ToastUtil.showShortToast(getString(R.string.connect_device_first));
                        return;
                    }

                    sendOutLockControl(8);
                }
            });
        });

        // Its result arrives in onBLEControlExtraDevice with id 0x21.
        btnBatteryLockState.setOnClickListener(v -> {
            if (!isConnectedDevice(etScanMac.getText().toString())) {
                ToastUtil.showShortToast(getString(R.string.connect_device_first));
                return;
            }

            sendBatteryLockState();
        });

        // Its answer arrives through onBLEScooterFirmwareData. The flag makes that callback print
        // the raw bytes in hex instead of parsing firmware fields.
        btnBatteryInfo.setOnClickListener(v -> {
            if (!isConnectedDevice(etScanMac.getText().toString())) {
                ToastUtil.showShortToast(getString(R.string.connect_device_first));
                return;
            }

            sendGetBatteryInfo();
            isGetBatteryInfo = true;
        });

        btnRgbLightTest.setOnClickListener(v -> {
            if (!isConnectedDevice(etScanMac.getText().toString())) {
                ToastUtil.showShortToast(getString(R.string.connect_device_first));
                return;
            }

            sendRGBLightTest();
        });

        btnLanternLightTest.setOnClickListener(v -> {
            if (!isConnectedDevice(etScanMac.getText().toString())) {
                ToastUtil.showShortToast(getString(R.string.connect_device_first));
                return;
            }

            LanternControlDialog dialog = new LanternControlDialog();
            dialog.setOnColorLightControlListener(this::sendColorLight);
            dialog.show(getSupportFragmentManager(), "");
        });

        // isSpeed becomes the first config argument, 1 or 0. A reset sends 0 in the last slot, and
        // a modify sends the chosen speed there; every other field is 0.
        btnModifySpeedHigh.setOnClickListener(v -> {
            if (!isConnectedDevice(etScanMac.getText().toString())) {
                ToastUtil.showShortToast(getString(R.string.connect_device_first));
                return;
            }

            ModifySpeedDialog dialog = new ModifySpeedDialog();
            dialog.setOnModifySpeedListener(new ModifySpeedDialog.OnModifySpeedListener() {
                @Override
                public void onReset(boolean isSpeed) {
                    scooterConfig(isSpeed ? 1 : 0, 0, 0, 0, 0, 0);
                }

                @Override
                public void onModify(int speed, boolean isSpeed) {
                    scooterConfig(isSpeed ? 1 : 0, 0, 0, 0, 0, speed);
                }
            });

            dialog.show(getSupportFragmentManager(), "");
        });

        // The flag is set before the command so onBLEDisconnected knows this drop was requested
        // and shows the toast once.
        btnDisconnect.setOnClickListener(v -> {
            isClickDisconnectScooter = true;
            sendDisconnectScooter();
        });
    }

    /**
     * Builds "IP:a,PORT:b,IPMODE:c," (a, b, c being the dialog values) in the same comma-separated
     * KEY:VALUE form the firmware info uses. DataUtils.unPack splits it into packets with a count
     * and CRC. isModify must be set before the start command, because the device's packet requests
     * arrive in onBLEScooterTransmission.
     */
    final void modifyIp(String ip, String port, String ipMode) {
        String ipText = String.format("IP:%s,PORT:%s,IPMODE:%s,", ip, port, ipMode);
        DataUtils.Pack pack = DataUtils.unPack(ipText);

        int totalPack = pack.totalPack;
        int crc = pack.crc;
        upAllPack = pack.pack;
        isModify = true;
        sendUpdateTransmissionCommand(ScooterCommand.TRANSMISSION_CONFIG, totalPack, crc, deviceType, updateKey);
    }

    /**
     * Same flow as modifyIp, with text of the form "APN:a,USER:b,PW:c,APNMODE:d,".
     */
    final void modifyApn(String apn, String user, String pw, String apnMode) {
        String apnText = String.format("APN:%s,USER:%s,PW:%s,APNMODE:%s,", apn, user, pw, apnMode);
        DataUtils.Pack pack = DataUtils.unPack(apnText);

        int totalPack = pack.totalPack;
        int crc = pack.crc;
        upAllPack = pack.pack;
        isModify = true;
        sendUpdateTransmissionCommand(ScooterCommand.TRANSMISSION_CONFIG, totalPack, crc, deviceType, updateKey);
    }

    /**
     * Scans for up to 20000 ms for the MAC in the field. A hit connects in
     * onScanBLEDeviceCallBack; a miss ends in onScanBLEDeviceNotCallBack, which hides the loading
     * dialog. The CONNECTION_BLE message also comes here to reconnect after an upgrade.
     */
    private void searchQrCode() {
        startScanBLEDevice(etScanMac.getText().toString(), 20000);
        dialogUtils.showLoadDialog();
    }


    /**
     * The camera only opens once permission is granted; otherwise a hint is shown.
     */
    private void toScanQrActivity() {
        PermissionUtils.permission(PermissionConstants.CAMERA)
                .callback(new PermissionUtils.SimpleCallback() {
                    @Override
                    public void onGranted() {
                        startActivityForResult(new Intent(NBScooterToolActivity.this, CaptureActivity.class), REQUEST_CODE_SCAN);
                    }

                    @Override
                    public void onDenied() {
                        dialogUtils.showHint(getString(R.string.no_camera_permission));
                    }
                })
                .request();
    }

    private static final int REQUEST_CODE_SCAN = 1002;

    /**
     * Runs only for this request code with RESULT_OK. The scanned text is reduced to a code by
     * QRUtils and looked up in the downloaded MAC table. An empty table means the QR file is not
     * loaded. A match fills the MAC field and starts a 10 s scan; no match shows a hint.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_SCAN && resultCode == RESULT_OK) {
            String qrContent = data.getStringExtra("extra_scan_content");
            if (TextUtils.isEmpty(qrContent)) {
                dialogUtils.showHint(getString(R.string.qr_code_empty));
                return;
            }

            String code = QRUtils.parseQRContent(qrContent);
            etQrContent.setText(qrContent);
            etQrCode.setText(code);


            HashMap<String, XmDevice> macNumMap = ossUtils.getMacNumMap();
            if (macNumMap.isEmpty()) {
                dialogUtils.showHint(getString(R.string.no_qr_code_file_downloaded));
                return;
            }

            XmDevice xmDevice = macNumMap.get(code);
            if (xmDevice != null) {
                etScanMac.setText(xmDevice.getMac());
                startScanBLEDevice(xmDevice.getMac(), 10000);
                dialogUtils.showLoadDialog();
            } else {
                dialogUtils.showHint(getString(R.string.no_associated_device_found));
            }

        }
    }

    /**
     * Frames whose first two bytes are 0xa3 and 0xa4 are dropped before any text handling.
     */
    @Override
    protected void onBLEScooterLogData(byte[] buff) {

        Log.i(TAG, "onBLEScooterLogData: " + com.soltavex.lib.utils.PrintUtil.toHexString(buff));

        if ((buff[0] & 0xff) == 0xa3 && (buff[1] & 0xff) == 0xa4) {
            return;
        }

        // The bytes are decoded with the platform default charset, and each chunk gets CRLF
        // appended. Data that arrives when no log request is active is not stored.
        String log = new String(buff);
        Log.e(TAG, "日志接收 => " + log);
        if (!TextUtils.isEmpty(log) && isClickGetLogInfo) {
            if (this.logInfo == null) {
                this.logInfo = new StringBuffer();
            }
            this.logInfo.append(log);
            this.logInfo.append("\r\n");
        }

        // The first stored chunk opens the log dialog and starts the 4-minute countdown. Later
        // chunks find the dialog already showing, so the countdown is not restarted.
        if (!dialogUtils.logDialog.isShowing() && isClickGetLogInfo && !TextUtils.isEmpty(this.logInfo)) {
            timeCount.start();
            dialogUtils.logDialog.show();
        }
    }


    /**
     * The device asks for packet addr, a 0-based index, and the table is chosen by isModify. For
     * 50 packets: addr 0 to 48 send data and keep the progress dialog open; addr 49 closes it and
     * finishes. A repeated callback for 49 arrives after the dialog is gone and returns early.
     */
    @Override
    protected void onBLEScooterTransmission(int addr, int state) {
        byte[][] upAllPack = this.upAllPack;
        if (!isModify) {
            upAllPack = ossUtils.upAllPack;
        }

        Log.e(TAG, "upAllPack.length = " + upAllPack.length + " pack= " + addr);
        sendTransmissionData(addr, upAllPack[addr]);
        dialogUtils.showFwProgressDialog(addr, upAllPack.length);
        if (addr != (upAllPack.length - 1) && !dialogUtils.firmwareUpgradDialog.isShowing()) {
            dialogUtils.firmwareUpgradDialog.show();
        } else if (addr == (upAllPack.length - 1)) {

            if (!dialogUtils.firmwareUpgradDialog.isShowing()) {
                Log.d(TAG, "最后一包重复回调, 忽略");
                return;
            }

            dialogUtils.firmwareUpgradDialog.dismiss();
            // For an IP/APN change, firmware info is re-read after 1 s so the dialogs and info
            // text show the new values.
            if (isModify) {
                Log.d(TAG, "修改IP成功");
                isModify = false;
                handler.postDelayed(() -> {
                    sendGetFirmwareInfo();
                    isGetFwInfo = true;
                }, 1000);

                ToastUtil.showShortToast(getString(R.string.modify_success));
            } else {
                isUpdateFirmware = true;
                showProgress(getString(R.string.please_wait_while_upgrading));
                Message message = Message.obtain();
                message.what = CONNECTION_BLE;
                handler.sendMessageDelayed(message, 10000);
            }
        }
    }

    /**
     * Only id 0x21 is handled, and only three states map to a label (0x02, 0x10, 0x11). Any other
     * state leaves the label as it was.
     */
    @Override
    protected void onBLEControlExtraDevice(int id, int state) {
        Log.d(TAG, "电池锁控制回调: " + id + ", " + state);
        if (id == 0x21) {
            if (state == 0x02) {
                tvBatteryLockInfo.setText(getString(R.string.battery_lock_info) + getString(R.string.timeout));

            } else if (state == 0x10) {
                tvBatteryLockInfo.setText(getString(R.string.battery_lock_info) + getString(R.string.lock_state));

            } else if (state == 0x11) {
                tvBatteryLockInfo.setText(getString(R.string.battery_lock_info) + getString(R.string.unlock_state));
            }
        }
    }

    /**
     * Each firmware data callback asks for the detail of the next pack (addr + 1), so the
     * responses chain one request after another.
     */
    @Override
    protected void onBLEScooterFWData(int addr) {
        super.onBLEScooterFWData(addr);

        Log.d(TAG, "设备类型: " + deviceType + ", pack" + addr);
        sendGetFirwareInfoDetail(addr + 1, deviceType);
    }

    /**
     * One callback answers both battery and firmware requests, so the flags decide what the data
     * is. The battery flag is checked first, and a battery answer is only shown as hex before
     * returning.
     */
    @Override
    protected void onBLEScooterFirmwareData(String firmwareInfo, byte[] buff) {

        Log.e("固件信息", firmwareInfo);

        if (isGetBatteryInfo) {
            String s = com.soltavex.lib.utils.PrintUtil.toHexString(buff);
            tvBatteryInfo.setText(getString(R.string.battery_info_content) + s);
            isGetBatteryInfo = false;
            return;
        }

        if (isGetFwInfo) {
            StringBuilder text = new StringBuilder();
            StringBuilder other = new StringBuilder();
            HashMap<String, String> map = new HashMap<>();

            text.append(getString(R.string.fw_info));
            text.append("\n");

            // "IP:x,PORT:y" becomes {IP=x, PORT=y}, and a bare "ICCID" becomes ICCID="". An item
            // with more than one colon splits into three or more parts and is skipped. Because a
            // HashMap is used, the display order below is not the device's order.
            String[] split = firmwareInfo.split(",");
            for (String s : split) {
                String[] item = s.split(":");
                if (item.length == 2) {
                    map.put(item[0], item[1]);
                } else if (item.length == 1) {
                    map.put(item[0], "");
                }
            }

            // USER, PW and APNMODE are stored here but fall through to the second chain's else
            // branch, so they are listed with the other fields. APN, IP, ICCID, IMEI, PORT, IPMODE
            // and VERSION go in the main list. Every remaining key goes to the other section, with
            // POWER shown under its label.
            for (Map.Entry<String, String> entry : map.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();

                if ("USER".equals(key)) {
                    user = value;
                } else if ("PW".equals(key)) {
                    pw = value;
                } else if ("APNMODE".equals(key)) {
                    apnMode = value;
                }

                if ("APN".equals(key)) {
                    apn = value;
                } else if ("IP".equals(key)) {
                    ip = value;
                } else if ("ICCID".equals(key)) {
                    // only listed in the main info

                } else if ("IMEI".equals(key)) {
                    // only listed in the main info
                } else if ("PORT".equals(key)) {
                    port = value;
                } else if ("IPMODE".equals(key)) {
                    ipMode = value;
                } else if ("VERSION".equals(key)) {
                    this.version = value;
                } else {

                    if ("POWER".equals(key)) {
                        other.append(getString(R.string.iot_power));
                        other.append(":");
                        other.append(value);
                        other.append(", ");
                    } else {
                        other.append(key);
                        other.append(":");
                        other.append(value);
                        other.append(", ");
                    }
                    continue;
                }

                text.append(key);
                text.append(":");
                text.append(value);
                text.append("\n");
            }

            // The dialogs always get the latest stored values. If a key was missing from this
            // response, the value from an earlier response, or null, is passed on.
            if (dialogUtils.modifyIPDialog != null) {
                dialogUtils.modifyIPDialog.syncIp(ip, port, ipMode);
            }
            if (dialogUtils.modifyAPNDialog != null) {
                dialogUtils.modifyAPNDialog.syncAPN(apn, user, pw, apnMode);
            }

            text.append(other);
            tvFwInfo.setText(text.toString());
            isGetFwInfo = false;
            // After showing the info, the method stops here unless this is the first connection or
            // the read after an upgrade. Only those two cases go on to the version handling below.
            if (!isFirstConnect && !isUpdateFirmware) {
                return;
            }
            isUpdateFirmware = false;
        }

        // Reached when neither request flag is set, and after the firmware info read on the first
        // connection or after an upgrade. The first VERSION seen by this activity becomes the
        // baseline. Any later one is compared with it, and a different value is reported as a
        // successful upgrade.
        String[] split = firmwareInfo.split(",");
        // Only the first VERSION item is used, and it must have the "VERSION:x" form for item[1]
        // to exist.
        for (String s : split) {
            String[] item = s.split(":");
            Log.i(TAG, "onBLEScooterFirmwareData: 0=" + item[0]);
            Log.i(TAG, "onBLEScooterFirmwareData:   size =" + item.length);

            if ("VERSION".equals(item[0])) {

                if (isFirstConnect) {

                    isFirstConnect = false;
                    oldFirmwareVersion = item[1];
                } else {
                    tempFirmwareVersion = item[1];
                }

                break;
            }
        }

        // With baseline "1.0", a later "1.1" gives the success toast, while a later "1.0" gives
        // the unsuccessful one.
        if (!TextUtils.isEmpty(tempFirmwareVersion)) {
            if (!oldFirmwareVersion.equals(tempFirmwareVersion)) {
                ToastUtil.showLongToast(getString(R.string.update_successed));
            } else {
                ToastUtil.showLongToast(getString(R.string.upgrade_unsuccessful));
            }
        }

        // Closes the progress shown while the upgrade ran; it also runs when no upgrade was in
        // progress.
        dismissProgress();
    }

    /**
     * Called once notifications are registered. It sends deviceKey to request the session key, so
     * deviceKey must be set before any connection starts.
     */
    @Override
    protected void onBLEWriteNotify() {
        Log.i(TAG, "onBLEWriteNotify: 注册通知   OK");
        sendGetKeyCommand(deviceKey);
    }

    /**
     * Resets the MAC label, power text, firmware and battery text, and hides the device controls.
     * If a transfer dialog was showing, the transfer is reported as cut off. The request flags are
     * cleared so a response arriving later is not taken for an old request.
     */
    @Override
    protected void onBLEDisconnected() {
        String text = String.format("%s=%s," + getString(R.string.disconnect), getString(R.string.select_mac), "");
        tvMac.setText(text);

        if (isClickDisconnectScooter) {
            ToastUtil.showLongToast(getString(R.string.dis_connect));
            isClickDisconnectScooter = false;
        }

        if (dialogUtils.firmwareUpgradDialog.isShowing()) {
            dialogUtils.firmwareUpgradDialog.dismiss();
            dialogUtils.showHint(getString(R.string.firmware_upgrade_disconnect));
        }

        dialogUtils.hideLoadDialog();

        tvPower.setText(getString(R.string.scooter_battery));

        handler.removeCallbacks(getPowerRunnable);
        tvFwInfo.setText("");

        tvBatteryInfo.setText(getString(R.string.battery_info_content));
        isGetBatteryInfo = false;
        isGetFwInfo = false;

        vgItem.setVisibility(View.GONE);
    }

    /**
     * The key completes the connection. The label changes to connected and the loading dialogs
     * close. On the first connection, or after an upgrade, firmware info is requested so the
     * version handling can run.
     */
    @Override
    protected void onBLEGetKey(String mac, byte cKey) {

        sendOutLockControl(1);//开泡沫箱

        String text = String.format("%s=%s," + getString(R.string.connect), getString(R.string.select_mac), mac);
        tvMac.setText(text);
        Log.i(TAG, "onBLEGetKey: 获取到KEY");

        dismissProgress();
        dialogUtils.hideLoadDialog();
        Toast.makeText(this, getString(R.string.device_connection), Toast.LENGTH_SHORT).show();
        if (isUpdateFirmware || isFirstConnect) {
            sendGetFirmwareInfo();
            isGetFwInfo = true;
        }


        // Any poll chain still pending is removed first, so only one chain runs. The first info
        // query goes out 1 s later.
        handler.removeCallbacks(getPowerRunnable);
        handler.postDelayed(getPowerRunnable, 1000);

        vgItem.setVisibility(View.VISIBLE);
    }

    /**
     * Sends an info request and reschedules itself every 60000 ms until removed. It is removed on
     * disconnect, before each new key exchange, at upgrade start, on a log request, and whenever
     * all handler work is cleared.
     */
    Runnable getPowerRunnable = new Runnable() {
        @Override
        public void run() {
            sendGetScooterInfo();
            handler.postDelayed(this, 60000);
        }
    };

    @Override
    protected void onBLEDeviceInfo(int voltage, int status, String version) {
        super.onBLEDeviceInfo(voltage, status, version);
        Log.d(TAG, "获取设备信息: voltage=" + voltage + ", status=" + status + ", version=" + version);
    }

    @Override
    protected void onBLEScooterInfo(int power, int speedMode, int speed, int mileage, int prescientMileage) {
        super.onBLEScooterInfo(power, speedMode, speed, mileage, prescientMileage);
        //发送滑板车实时信息命令回调
        //滑板车: 电量、模式/档位、实时速度、累计里程数、剩余里程数
        Log.d(TAG, "获取滑板车信息: power=" + power + ", speedMode=" + speedMode + ", speed" + speed + ", mileage=" + mileage + ", prescientMileage=" + prescientMileage);
        // The power value is shown as a percentage; the other scooter values are only logged.
        tvPower.setText(getString(R.string.scooter_battery) + ": " + power + "%");
    }

    /**
     * A scan hit connects at once. The loading dialog shown by the caller stays up until
     * onBLEGetKey or a failure callback closes it.
     */
    @Override
    protected void onScanBLEDeviceCallBack(BluetoothDevice bluetoothDevice) {
        //扫描到设备的回调

        Log.i(TAG, "onScanBLEDeviceCallBack: 扫描到设备");
        Log.i(TAG, "onScanBLEDeviceCallBack: name=" + bluetoothDevice.getName());
        Log.i(TAG, "onScanBLEDeviceCallBack: address=" + bluetoothDevice.getAddress());

        Toast.makeText(this, getString(R.string.scan_to_device), Toast.LENGTH_SHORT).show();
        connectScooter(bluetoothDevice.getAddress());
    }

    /**
     * Clears both kinds of loading UI, because either a manual scan or the post-upgrade rescan may
     * have started this scan.
     */
    @Override
    protected void onScanBLEDeviceNotCallBack(String mac) {
        dialogUtils.showHint(getString(R.string.no_device_scanned));
        dialogUtils.hideLoadDialog();
        dismissProgress();
    }

    @Override
    protected void onBLECommandError(int code) {
        super.onBLECommandError(code);
        // Code 4 gets a "no response" message; any other code is shown as a number after the
        // generic error text.
        if (code == 4) {
            Toast.makeText(this, getString(R.string.does_not_respond), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, getString(R.string.instruction_error) + code, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A key failure disconnects the device and closes the loading and transfer dialogs, so the
     * operator can start again.
     */
    @Override
    protected void onBLEGetKeyError() {
        sendDisconnectScooter();
        dialogUtils.showHint(getString(R.string.get_key_error));
        dialogUtils.hideLoadDialog();
        if (dialogUtils.firmwareUpgradDialog.isShowing()) {
            dialogUtils.firmwareUpgradDialog.dismiss();
        }
    }

    @Override
    protected void onBLEScooterCloseCallBack(int resCode, long duration, long mileage) {
        //关闭滑板车结果回调

        tvOpenInfo.setText(String.format(getString(R.string.Lock_status), resCode, duration, mileage));

        //通知设备关锁响应完成
        sendCloseResponseCommand();

        if (resCode == 1) {
            ToastUtil.showLongToast(getString(R.string.locked_successfully));
        }
    }

    @Override
    protected void onBLEScooterOpenCallBack(int resCode, long timestamp) {
        //open滑板车结果回调
        tvOpenInfo.setText(String.format(getString(R.string.unlock_status), resCode, timestamp));
        //通知设备开锁响应完成
        sendOpenResponseCommand();

        if (resCode == 1) {
            ToastUtil.showLongToast(getString(R.string.unlocked_successfully));
        }
    }


    /**
     * Clears the log buffer, tells the device to stop sending logs, and disconnects. Called on
     * destroy and after a successful log upload.
     */
    private void closeBle() {
        logInfo = null;
        sendNoLogInfo();

        sendDisconnectScooter();
    }

    /**
     * An inner class, so it can reach the activity's dialogs, log buffer and handler. Started only
     * from onBLEScooterLogData.
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // With 185000 ms left, mm = 3 and ss = 5, shown as " 03:05". The leading "0" is
            // literal and seconds below 10 get their own zero, which fits this 4-minute timer.
            mm = millisUntilFinished / 1000 / 60;
            ss = millisUntilFinished / 1000 % 60;
            dialogUtils.logInfoTimeTv.setText(getString(R.string.the_remaining_time) + " 0" + mm + ":" + ((ss < 10) ? "0" + ss : ss));


        }

        /**
         * When the 4 minutes are up, collection ends and the upload starts.
         */
        @Override
        public void onFinish() {
            upload();

        }

        /**
         * Closes the log dialog and stops buffering before uploading. Success needs the response
         * data to read "1.0", then disconnects through closeBle. On error, a dialog whose confirm
         * calls upload() again is shown. An empty buffer only shows a toast.
         */
        private void upload() {
            dialogUtils.logDialog.dismiss();
            isClickGetLogInfo = false;
            if (logInfo.length() > 0) {
                LogUpgradeUtils.uploadLogFile(ossUtils, logInfo.toString(), new LogUpgradeUtils.onLogUpgradeListener() {
                    @Override
                    public void onSuccess(BaseBean baseBean) {
                        // The success message goes through handler, whose UPLOAD_LOG_SUCCESS case
                        // closes the progress dialog.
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
                        new AlertDialog.Builder(NBScooterToolActivity.this)
                                .setPositiveButton(R.string.confirm, (dialog, which) -> upload())
                                .setMessage(getString(R.string.upload_fail))
                                .create()
                                .show();
                    }

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onProgress(String progress) {
                    }
                });
                Log.e(TAG, logInfo.toString());
            } else {
                ToastUtil.showShortToast(getString(R.string.log_empty));
            }

        }

    }

    /**
     * Minutes and seconds left, recomputed on each tick for the countdown label.
     */
    private long mm, ss;

    /**
     * Created in onCreate and set to null in onDestroy; addRcDestroy and remove throw outside that
     * window.
     */
    private CompositeDisposable disposablesDestroy;

    @Override
    public boolean addRcDestroy(Disposable disposable) {
        if (disposablesDestroy == null) {
            throw new IllegalStateException("addUtilDestroy should be called between onCreate and onDestroy");
        }
        disposablesDestroy.add(disposable);
        return true;
    }

    @Override
    public void remove(Disposable disposable) {
        if (disposablesDestroy == null) {
            throw new IllegalStateException("remove should not be called after onDestroy");
        }
        disposablesDestroy.remove(disposable);
    }


    /**
     * One shared loading dialog, used for the upgrade wait and for log upload. dismissProgress
     * cancels it from any of these paths.
     */
    @Override
    public void showProgress(String message) {
        MyHttpLoadingDialog.show(this, false, message);
    }

    @Override
    public void dismissProgress() {
        MyHttpLoadingDialog.cancel();
    }
}
