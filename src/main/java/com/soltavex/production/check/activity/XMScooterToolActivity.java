/*
 * Runs a scooter production-test screen over BLE. The user picks a device by typing a MAC, by
 * scanning a QR code that a downloaded file maps to a MAC, or from a scan dialog; the inherited
 * BLE service then connects, and once onBLEGetKey reports the key the buttons send lock, light,
 * speed, power, external-lock and configuration commands. Firmware upgrades and IP/APN settings
 * changes share one packet path, in which each onBLEScooterTransmission callback sends the
 * requested pack from the array that isModify selects. Replies to firmware-info requests are
 * routed by the isGetBatteryInfo and isGetFwInfo flags, which callers set next to each request.
 * Log text gathered after the log button is shown in a dialog and uploaded when a 240 s countdown
 * ends, while a handler polls scooter info every 60 s and carries the delayed reconnect after an
 * upgrade.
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
import com.soltavex.lib.utils.PrintUtil;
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
 * 滑板车一体测试工具
 */
public class XMScooterToolActivity extends BaseScooterServiceActivity implements BaseImpl {
    private static final int REQUEST_CODE_PERMISSION_CAMERA = 1005;
    /**
     * Request code for the QR capture activity; onActivityResult acts only on results that carry
     * this code together with RESULT_OK.
     */
    private static final int REQUEST_CODE_SCAN = 1002;

    private final String TAG = XMScooterToolActivity.class.getSimpleName();
    /**
     * Message codes for the handler: both upload codes dismiss the progress dialog (the failure
     * code also toasts), and CONNECTION_BLE starts a new scan for the MAC in etScanMac after a
     * firmware transfer.
     */
    private final int UPLOAD_LOG_SUCCESS = 0x21, UPLOAD_LOG_FAIL = 0x22,
            CONNECTION_BLE = 0x35;
    /**
     * Log text gathered by onBLEScooterLogData while isClickGetLogInfo is set; closeBle sets it to
     * null, and the callback makes a new buffer when the next log line arrives.
     */
    private StringBuffer logInfo = new StringBuffer();
    private boolean isClickGetLogInfo = false;// 是否点击获取log日志按钮
    /**
     * oldFirmwareVersion holds the VERSION from the first info read and tempFirmwareVersion the
     * VERSION from later reads; the version-check branch compares the two to pick the upgrade
     * result toast.
     */
    private String oldFirmwareVersion, tempFirmwareVersion;
    /**
     * isFirstConnect stays true until the first VERSION is stored; isUpdateFirmware is set when a
     * firmware transfer finishes and cleared by the next parsed info reply;
     * isClickDisconnectScooter makes onBLEDisconnected toast only for a disconnect the user asked
     * for.
     */
    private boolean isUpdateFirmware = false, isFirstConnect = true, isClickDisconnectScooter = false;
    /**
     * Latest values parsed from a firmware-info reply; they are pushed into the IP and APN dialogs
     * so those dialogs open with the device's current settings.
     */
    private String version, ip, port, ipMode, user, pw, apn, apnMode;
    /**
     * Firmware metadata and keys loaded from ProductionSetting in initData: the metadata fills the
     * upgrade confirmation text, deviceKey goes into the key request, and updateKey goes with the
     * upgrade and settings-transfer commands.
     */
    private String firmwareVersion, firmwareNode, firmwareName, deviceKey, updateKey;
    /**
     * mm and ss are the minutes and seconds left on the log countdown, recomputed on every tick.
     */
    private long firmwareDate, mm, ss;
    /**
     * Set next to each firmware-info request so the reply is parsed and displayed rather than used
     * for the version check; cleared after parsing and on disconnect.
     */
    boolean isGetFwInfo;
    /**
     * Device type from settings; it is passed with the upgrade, settings-transfer, log and
     * info-detail commands.
     */
    private byte deviceType;

    @BindView(R.id.tv_mac)
    TextView tvMac;
    @BindView(R.id.et_scan_mac)
    EditText etScanMac;
    @BindView(R.id.btn_search)
    Button btnSearch;
    @BindView(R.id.tv_power)
    TextView tvPower;
    @BindView(R.id.tv_open_info)
    TextView tvOpenInfo;
    @BindView(R.id.tv_fw_info)
    TextView tvFwInfo;
    @BindView(R.id.tv_battery_lock_info)
    TextView tvBatteryLockInfo;
    @BindView(R.id.tv_battery_info)
    TextView tvBatteryInfo;
    @BindView(R.id.btn_lock)
    TextView btnLock;
    @BindView(R.id.btn_unlock)
    TextView btnUnlock;
    @BindView(R.id.btn_scan)
    TextView btnScan;
    @BindView(R.id.btn_light_off)
    TextView btnLightOff;
    @BindView(R.id.btn_light_on)
    TextView btnLightOn;
    @BindView(R.id.btn_fw_info)
    TextView btnFwInfo;
    @BindView(R.id.btn_modify_ip)
    TextView btnModifyIp;
    @BindView(R.id.btn_modify_apn)
    TextView btnModifyApn;
    @BindView(R.id.btn_upgrade)
    TextView btnUpgrade;
    @BindView(R.id.btn_log)
    TextView btnLog;
    @BindView(R.id.btn_external_control)
    TextView btnExternalControl;
    @BindView(R.id.btn_battery_lock_state)
    TextView btnBatteryLockState;
    @BindView(R.id.btn_battery_info)
    TextView btnBatteryInfo;
    @BindView(R.id.btn_high_speed)
    TextView btnHighSpeed;
    @BindView(R.id.btn_medium_speed)
    TextView btnMediumSpeed;
    @BindView(R.id.btn_low_speed)
    TextView btnLowSpeed;
    @BindView(R.id.btn_rgb_light_test)
    TextView btnRgbLightTest;
    @BindView(R.id.btn_lantern_light_test)
    TextView btnLanternLightTest;
    @BindView(R.id.btn_modify_speed_high)
    TextView btnModifySpeedHigh;
    @BindView(R.id.btn_scan_device)
    TextView btnScanDevice;
    @BindView(R.id.btn_close)
    TextView btnClose;
    @BindView(R.id.btn_open)
    TextView btnOpen;
    @BindView(R.id.btn_disconnect)
    TextView btnDisconnect;

    @BindView(R.id.et_qr_code)
    EditText etQrCode;
    @BindView(R.id.et_qr_content)
    EditText etQrContent;
    @BindView(R.id.et_imei)
    EditText etImei;
    @BindView(R.id.et_device_key)
    EditText etDeviceKey;
    @BindView(R.id.tv_file)
    TextView tvFile;
    @BindView(R.id.tx_carport_info)
    TextView txCarportInfo;
    @BindView(R.id.btn_mul_upgrade)
    Button btnMulUpgrade;

    @BindView(R.id.btn_back)
    ImageButton btnBack;
    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.vg_item)
    LinearLayout vgItem;

    /**
     * Owns the load, hint, log, upgrade-progress and IP/APN dialogs shared across this screen;
     * created in initView and destroyed in onDestroy.
     */
    private DialogUtils dialogUtils;
    /**
     * Log countdown, started when the first log text arrives while the log dialog is hidden; its
     * finish triggers the upload.
     */
    private TimeCount timeCount;
    /**
     * Packs of the IP or APN settings string built by DataUtils.unPack; onBLEScooterTransmission
     * serves from this array only while isModify is true.
     */
    private byte[][] upAllPack;
    private boolean isGetBatteryInfo;// 是否点击获取电池信息按钮
    /**
     * Holds the downloaded firmware packs, their total count and CRC, and the QR-code-to-device
     * map read by onActivityResult; log uploads also go through it.
     */
    private OssUtils ossUtils = new OssUtils();
    /**
     * The no-argument Handler uses the looper of the thread that builds the activity (the main
     * thread), so its messages and posted runnables can touch views directly.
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
                // Posted 10 s after a firmware transfer ends; scanning again for the same MAC
                // reconnects the device so onBLEGetKey can re-read the firmware info.
                case CONNECTION_BLE:
                    searchQrCode();
                    break;
            }
        }
    };
    /**
     * True while an IP/APN settings transfer runs; it selects the pack array for transmission
     * callbacks, is set by modifyIp and modifyApn, and is cleared before a firmware upgrade and
     * when a settings transfer completes.
     */
    private boolean isModify;
    /**
     * Polls scooter info by re-posting itself every 60000 ms; started 1 s after onBLEGetKey, and
     * removed on disconnect, before an upgrade or log read, and in onDestroy through
     * removeCallbacksAndMessages.
     */
    private Runnable getPowerRunnable = new Runnable() {
        @Override
        public void run() {
            sendGetScooterInfo();
            handler.postDelayed(this, 60000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scooter);
        CommonUtils.add(this);
        ButterKnife.bind(this);
        // Created before initData so that addRcDestroy, which throws while this field is null, can
        // be used from then until onDestroy.
        disposablesDestroy = new CompositeDisposable();
        initView();
        initListener();
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On every resume, prompts for GPS and requests location, storage and camera permissions;
        // Android BLE scanning depends on location access.
        GpsUtils.openGPSLocationHint(this);
        PermissionUtils.permission(PermissionConstants.LOCATION, PermissionConstants.STORAGE,
                PermissionConstants.CAMERA)
                .request();
    }

    @Override
    protected void onDestroy() {
        // Disposables are removed and disposed before super.onDestroy; nulling the field makes
        // later addRcDestroy or remove calls throw.
        if (disposablesDestroy != null) {
            remove(disposablesDestroy);
            disposablesDestroy.dispose();
            disposablesDestroy = null;
        }
        super.onDestroy();
        // Drops any pending poll, reconnect or upload message, stops the countdown, frees dialogs,
        // then disconnects through closeBle, which also discards collected log text.
        handler.removeCallbacksAndMessages(null);
        timeCount.cancel();
        dialogUtils.destroy();
        closeBle();
    }


    private void initView() {
        dialogUtils = new DialogUtils(this);
        // Writes the MAC line in the same "label=value,status" form that onBLEGetKey and
        // onBLEDisconnected later rewrite, here with the not-scanned text as value.
        String formatMac = String.format("%s=%s," + getString(R.string.disconnect), getString(R.string.select_mac), getString(R.string.not_scanned));
        tvMac.setText(formatMac);
        BleUtils.openBle(this);
        // 240000 ms is four minutes with one tick each 1000 ms; onTick turns the remainder into
        // the mm:ss text.
        timeCount = new TimeCount(240000, 1000);
        tvTitle.setText(ProductionSetting.getCustomName());
    }

    private void initListener() {
        btnBack.setOnClickListener(v -> finish());
        btnMulUpgrade.setOnClickListener(v -> {
            Intent intent = new Intent(this, MulUpgradeActivity.class);
            startActivity(intent);
        });
        // Search turns Bluetooth on and stops if it is off, and only toasts if the typed MAC is
        // already connected; otherwise it clears all pending handler work, including polling and a
        // pending reconnect, and scans for the typed MAC.
        btnSearch.setOnClickListener(v -> {
            String scanMac = etScanMac.getText().toString();
            if (!BleUtils.isEnable()) {
                BleUtils.openBle(this);
                return;
            }
            if (!TextUtils.isEmpty(scanMac) && isConnectedDevice(scanMac)) {
                ToastUtil.showShortToast(getString(R.string.connected));
                return;
            }
            handler.removeCallbacksAndMessages(null);
            searchQrCode();
        });
        btnScanDevice.setOnClickListener(v -> {
            ScanDialog scanDialog = new ScanDialog();
            // A device chosen in the scan dialog fills both MAC views and is connected directly
            // without another scan; the load dialog is later hidden by onBLEGetKey or
            // onBLEDisconnected.
            scanDialog.setOnScanListener(device -> {
                BluetoothDevice bluetoothDevice = device.getDevice();
                tvMac.setText(bluetoothDevice.getAddress());
                etScanMac.setText(bluetoothDevice.getAddress());
                if (isConnectedDevice(bluetoothDevice.getAddress())) {
                    ToastUtil.showShortToast(getString(R.string.connected));
                    return;
                }
                connectScooter(bluetoothDevice.getAddress());
                dialogUtils.showLoadDialog();
            });
            scanDialog.show(getSupportFragmentManager(), "ScanDialog");
        });
        // Disconnects the current device before opening the QR scanner, so the device found
        // through the QR code replaces it; pending handler work is cleared for the same reason as
        // in search.
        btnScan.setOnClickListener(v -> {
            String scanMac = etScanMac.getText().toString();
            if (!TextUtils.isEmpty(scanMac) && isConnectedDevice(scanMac)) {
                sendDisconnectScooter();
            }
            handler.removeCallbacksAndMessages(null);
            toScanQrActivity();
        });
        btnModifyIp.setOnClickListener(v -> {
            // The listener is set again on each click because the dialog instance lives in
            // dialogUtils; onRefresh re-reads firmware info so that the reply's syncIp call
            // refills the dialog fields.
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
        btnModifyApn.setOnClickListener(v -> {
            // Same pattern as the IP dialog: refresh re-reads the info, whose reply calls syncAPN,
            // and modify starts a settings transfer through modifyApn.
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
        btnUnlock.setOnClickListener(v -> sendScooterOpenCommand(0));
        btnLock.setOnClickListener(v -> sendScooterCloseCommand());

        // The close button sends ORDER_POWER with byte 0x01 and the open button with byte 0x02.
        btnClose.setOnClickListener(v -> sendPowerControl(ScooterCommand.ORDER_POWER, (byte) 0X01));
        btnOpen.setOnClickListener(v -> sendPowerControl(ScooterCommand.ORDER_POWER, (byte) 0X02));

        // The flag is set right after the request; the reply arrives later through
        // onBLEScooterFirmwareData, which reads the flag to parse and display it.
        btnFwInfo.setOnClickListener(v -> {
            sendGetFirmwareInfo();
            isGetFwInfo = true;
        });

        // An upgrade needs a connection to the typed MAC and downloaded packs (upTotalPack of 0
        // means none); the confirmation dialog then shows version, name, updateKey, the optional
        // node text and the date.
        btnUpgrade.setOnClickListener(v -> {
            if (!isConnectedDevice(etScanMac.getText().toString())) {
                ToastUtil.showShortToast(getString(R.string.connect_device_first));
                return;
            }
            if (ossUtils.upTotalPack == 0) {
                ToastUtil.showShortToast(getString(R.string.no_firmware_information));
                return;
            }
            String fwInfo = "version: " + firmwareVersion
                    + "\r\nname: " + firmwareName
                    + "\r\nupdateKey: " + updateKey;
            if (!TextUtils.isEmpty(firmwareNode)) {
                fwInfo += "\r\nnode: " + firmwareNode;
            }
            fwInfo += "\r\ndate: " + DateTimeUtil.formatDateTime(firmwareDate, "yyyy年MM月dd日 HH:mm");
            dialogUtils.showFwUpgradeDialog(fwInfo);
        });

        // On confirm: stops power polling so its requests do not mix with the transfer, pauses 100
        // ms on the UI thread, clears isModify so transmission callbacks serve ossUtils.upAllPack,
        // then sends the start command with pack count, CRC, device type and update key.
        dialogUtils.setOnFwUpgradeListener(() -> {
            handler.removeCallbacks(getPowerRunnable);
            SystemClock.sleep(100);
            isModify = false;
            sendUpdateFirmwareCommand(ossUtils.upTotalPack, ossUtils.upCrcValue, deviceType, updateKey);
            Log.e(TAG, "upTotalPack => " + ossUtils.upTotalPack
                    + "\r\nupCrcValue => " + ossUtils.upCrcValue
                    + "\r\ndeviceType => " + deviceType);
        });

        // Setting isClickGetLogInfo makes onBLEScooterLogData keep incoming text; polling stops so
        // info requests do not interleave with the log stream.
        btnLog.setOnClickListener(v -> {
            if (!isConnectedDevice(etScanMac.getText().toString())) {
                ToastUtil.showShortToast(getString(R.string.connect_device_first));
                return;
            }
            isClickGetLogInfo = true;
            handler.removeCallbacks(getPowerRunnable);
            sendLogInfo(deviceType);
        });
        // Light on and off pass 0x02 and 0x01 as the first sendScooterSet value; the speed buttons
        // below pass 0 there and 1, 2 or 3 as the second value.
        btnLightOn.setOnClickListener(v -> {
            sendScooterSet(0x02, 0, 0, 0);
        });
        btnLightOff.setOnClickListener(v -> {
            sendScooterSet(0x01, 0, 0, 0);
        });
        // Each dialog callback checks the connection, then sends one lock-control code: battery
        // 0x01/0x11, bloom 0x03/0x13, wheel 0x02/0x12 and helmet unlock 0x08, so each of the three
        // lock codes is its unlock code plus 0x10.
        btnExternalControl.setOnClickListener(v -> {
            ExternalControlDialog externalControlDialog = new ExternalControlDialog();
            externalControlDialog.show(getSupportFragmentManager(), "ExternalControlDialog");
            externalControlDialog.setOnExternalControlListener(new ExternalControlDialog.OnExternalControlListener() {
                @Override
                public void onBatteryUnlock() {
                    String scanMac = etScanMac.getText().toString();
                    if (!isConnectedDevice(scanMac)) {
                        ToastUtil.showShortToast(getString(R.string.connect_device_first));
                        return;
                    }
                    sendOutLockControl(0x01);
                }

                @Override
                public void onBatteryLock() {
                    String scanMac = etScanMac.getText().toString();
                    if (!isConnectedDevice(scanMac)) {
                        ToastUtil.showShortToast(getString(R.string.connect_device_first));
                        return;
                    }
                    sendOutLockControl(0x11);
                }

                @Override
                public void onBloomUnlock() {
                    String scanMac = etScanMac.getText().toString();
                    if (!isConnectedDevice(scanMac)) {
                        ToastUtil.showShortToast(getString(R.string.connect_device_first));
                        return;
                    }
                    sendOutLockControl(0x03);
                }

                @Override
                public void onBloomLock() {
                    String scanMac = etScanMac.getText().toString();
                    if (!isConnectedDevice(scanMac)) {
                        ToastUtil.showShortToast(getString(R.string.connect_device_first));
                        return;
                    }
                    sendOutLockControl(0x13);
                }

                @Override
                public void onWheelUnlock() {
                    String scanMac = etScanMac.getText().toString();
                    if (!isConnectedDevice(scanMac)) {
                        ToastUtil.showShortToast(getString(R.string.connect_device_first));
                        return;
                    }
                    sendOutLockControl(0x02);
                }

                @Override
                public void onWheelLock() {
                    String scanMac = etScanMac.getText().toString();
                    if (!isConnectedDevice(scanMac)) {
                        ToastUtil.showShortToast(getString(R.string.connect_device_first));
                        return;
                    }
                    sendOutLockControl(0x12);
                }

                @Override
                public void onHelmetUnlock() {
                    String scanMac = etScanMac.getText().toString();
                    if (!isConnectedDevice(scanMac)) {
                        ToastUtil.showShortToast(getString(R.string.connect_device_first));
                        return;
                    }
                    sendOutLockControl(0x08);
                }
            });
        });
        btnBatteryLockState.setOnClickListener(v -> {
            if (!isConnectedDevice(etScanMac.getText().toString())) {
                ToastUtil.showShortToast(getString(R.string.connect_device_first));
                return;
            }
            sendBatteryLockState();
        });
        // Setting isGetBatteryInfo makes the next onBLEScooterFirmwareData reply show as hex in
        // tvBatteryInfo instead of being parsed as firmware info.
        btnBatteryInfo.setOnClickListener(v -> {
            if (!isConnectedDevice(etScanMac.getText().toString())) {
                ToastUtil.showShortToast(getString(R.string.connect_device_first));
                return;
            }
            sendGetBatteryInfo();
            isGetBatteryInfo = true;
        });
        btnRgbLightTest.setOnClickListener(v -> {// 车身灯测试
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
            // The lantern dialog's red, green, blue, white and mode values go straight to
            // sendColorLight.
            LanternControlDialog lanternTestDialog = new LanternControlDialog();
            lanternTestDialog.setOnColorLightControlListener((red, green, blue, white, mode) -> {
                //车灯彩灯测试
                        sendColorLight(red, green, blue, white, mode);
            });
            lanternTestDialog.show(getSupportFragmentManager(), "");
        });
        btnModifySpeedHigh.setOnClickListener(v -> {
            if (!isConnectedDevice(etScanMac.getText().toString())) {
                ToastUtil.showShortToast(getString(R.string.connect_device_first));
                return;
            }
            // The dialog's checkbox becomes the first config value as 1 or 0; reset sends 0 as the
            // last value, while modify sends the new speed there.
            ModifySpeedDialog dialog = new ModifySpeedDialog();
            dialog.setOnModifySpeedListener(new ModifySpeedDialog.OnModifySpeedListener() {
                @Override
                public void onReset(boolean isChecked) {
                    scooterConfig(isChecked ? 1 : 0, 0, 0, 0, 0, 0);
                }

                @Override
                public void onModify(int newSpeed, boolean isChecked) {
                    scooterConfig(isChecked ? 1 : 0, 0, 0, 0, 0, newSpeed);
                }
            });
            dialog.show(getSupportFragmentManager(), "");
        });
        btnLowSpeed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "00000000000000000000000000000000000000000000000走了");
                sendScooterSet(0,1,0,0);
            }
        });
        btnMediumSpeed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendScooterSet(0,2,0,0);
            }
        });
        btnHighSpeed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendScooterSet(0,3,0,0);
            }
        });
        // The flag makes onBLEDisconnected show the disconnect toast for this user action, and it
        // is cleared there.
        btnDisconnect.setOnClickListener(v -> {
            // 断开连接
            isClickDisconnectScooter = true;
            sendDisconnectScooter();
        });
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // Settings are read before download starts, since the upgrade dialog and commands later
        // read these fields.
        deviceKey = ProductionSetting.getDeviceKey();
        deviceType = ProductionSetting.getDeviceType();
        updateKey = ProductionSetting.getUpdateKey();
        Log.i("666666666","------------------  deviceType="+deviceType);
        firmwareVersion = ProductionSetting.getFWVersion();
        firmwareName = ProductionSetting.getFWName();
        firmwareDate = ProductionSetting.getFWDate();
        firmwareNode = ProductionSetting.getFWDesc();
        download();
    }


    /**
     * OSS等服务器 相关文件下载
     */
    private void download() {
        // The load dialog shows while downloading. On error the message is chosen in order: no
        // network, failed ping, the FileException's own message, else the generic hint; the
        // dialog's confirm button calls download again, so retries repeat until one succeeds.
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
            public void onError(Throwable throwable) {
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
                new AlertDialog.Builder(XMScooterToolActivity.this)
                        .setPositiveButton(R.string.confirm, (dialog, which) -> {
                            download();
                        })
                        .setMessage(msg)
                        .create()
                        .show();
            }
        });
    }

    /**
     * Drops collected log text, sends the no-log command and disconnects; called after a log
     * upload succeeds and from onDestroy.
     */
    private void closeBle() {
        logInfo = null;
        sendNoLogInfo();
        sendDisconnectScooter();
    }

    /**
     * 修改ip
     *
     * @param ip
     * @param port
     */
    final void modifyIp(String ip, String port, String ipMode) {
        String ipInfo = String.format("IP:%s,PORT:%s,IPMODE:%s,", ip, port, ipMode);
        DataUtils.Pack pack = DataUtils.unPack(ipInfo);
        final int totalPack = pack.totalPack;
        final int crc = pack.crc;
        upAllPack = pack.pack;
        isModify = true;
        sendUpdateTransmissionCommand(ScooterCommand.TRANSMISSION_CONFIG, totalPack, crc, deviceType, updateKey);
    }

    /**
     * 修改APN
     *
     * @param apn
     * @param user
     * @param pw
     */
    final void modifyApn(String apn, String user, String pw, String apnMode) {
        // Same transfer as modifyIp, carrying APN, USER, PW and APNMODE keys that the info parser
        // reads back into the APN dialog.
        String apnInfo = String.format("APN:%s,USER:%s,PW:%s,APNMODE:%s,", apn, user, pw, apnMode);
        DataUtils.Pack pack = DataUtils.unPack(apnInfo);
        final int totalPack = pack.totalPack;
        final int crc = pack.crc;
        upAllPack = pack.pack;
        isModify = true;
        sendUpdateTransmissionCommand(ScooterCommand.TRANSMISSION_CONFIG, totalPack, crc, deviceType, updateKey);
    }

    private void searchQrCode() {
        // Scans for the MAC in the text field with a 20000 limit; a hit reaches
        // onScanBLEDeviceCallBack, which connects, and a miss reaches onScanBLEDeviceNotCallBack,
        // which hides the dialogs.
        startScanBLEDevice(etScanMac.getText().toString(), 20000);
        dialogUtils.showLoadDialog();
    }

    private void toScanQrActivity() {
        // Camera permission is requested before opening the capture activity; denial only shows a
        // hint.
        PermissionUtils.permission(PermissionConstants.CAMERA)
                .callback(new PermissionUtils.SimpleCallback() {
                    @Override
                    public void onGranted() {
                        startActivityForResult(new Intent(XMScooterToolActivity.this, CaptureActivity.class), REQUEST_CODE_SCAN);
                    }

                    @Override
                    public void onDenied() {
                        dialogUtils.showHint(getString(R.string.no_camera_permission));
                    }
                })
                .request();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The raw QR text and parsed code are both shown; the code is looked up in the map from
        // the downloaded file, where an empty map means no file and a missing key means no
        // matching device, and a match fills the MAC field and scans with a 10000 limit.
        if (requestCode == REQUEST_CODE_SCAN && resultCode == RESULT_OK) {
            String qrContent = data.getStringExtra("extra_scan_content");
            if (TextUtils.isEmpty(qrContent)) {
                dialogUtils.showHint(getString(R.string.qr_code_empty));
                return;
            }
            String qrCode = QRUtils.parseQRContent(qrContent);
            etQrContent.setText(qrContent);
            etQrCode.setText(qrCode);
            HashMap<String, XmDevice> macNumberMap = ossUtils.getMacNumMap();
            if (macNumberMap.isEmpty()) {
                dialogUtils.showHint(getString(R.string.no_qr_code_file_downloaded));
                return;
            }
            XmDevice xmDevice = macNumberMap.get(qrCode);
            if (xmDevice == null) {
                dialogUtils.showHint(getString(R.string.no_associated_device_found));
                return;
            }
            etScanMac.setText(xmDevice.getMac());
            startScanBLEDevice(xmDevice.getMac(), 10000);
            dialogUtils.showLoadDialog();
        }

    }

    @Override
    protected void onBLEScooterLogData(byte[] data) {
        Log.i(TAG, "onBLEScooterLogData: " + PrintUtil.toHexString(data));
        // Packets that begin with 0xA3 0xA4 are skipped; other bytes are decoded as text with the
        // platform default charset and appended with CRLF only while a log read is active.
        if ((data[0] & 0xFF) == 0xA3 && (data[1] & 0xFF) == 0xA4) {
            // 以 0xA3 0xA4 开头的数据不作为日志处理
        } else {
            String logInfo = new String(data);
            Log.e(TAG, "日志接收 => " + logInfo);
            if (!TextUtils.isEmpty(logInfo) && isClickGetLogInfo) {
                if (null == this.logInfo) {
                    this.logInfo = new StringBuffer();
                }
                this.logInfo.append(logInfo);
                this.logInfo.append("\r\n");
            }
            // The first non-empty text while the dialog is hidden starts the countdown and shows
            // the dialog; later lines only append, because the dialog is then showing.
            if (!dialogUtils.logDialog.isShowing() && isClickGetLogInfo) {
                if (!TextUtils.isEmpty(this.logInfo)) {
                    timeCount.start();
                    dialogUtils.logDialog.show();
                }
            }
        }
    }

    @Override
    protected void onBLEScooterTransmission(int nextPack, int pack) {
        // isModify picks the settings packs, otherwise the firmware packs; nextPack indexes the
        // array, so with 5 packs the callbacks ask for 0 to 4, the progress dialog is updated each
        // time, and 4 is the last.
        byte[][] upAllPackTemp = upAllPack;
        if (!isModify) {
            upAllPackTemp = ossUtils.upAllPack;
        }
        Log.e(TAG, "upAllPack.length = " + upAllPackTemp.length + " pack= " + nextPack);
        sendTransmissionData(nextPack, upAllPackTemp[nextPack]);
        dialogUtils.showFwProgressDialog(nextPack, upAllPackTemp.length);
        // The dialog opens on any non-last pack. For the last pack, a dialog already hidden marks
        // a repeated callback that is ignored after the pack is re-sent, so the completion steps
        // below run once.
        if (nextPack != upAllPackTemp.length - 1 && !dialogUtils.firmwareUpgradDialog.isShowing()) {
            dialogUtils.firmwareUpgradDialog.show();
        } else if (nextPack == upAllPackTemp.length - 1) {
            if (!dialogUtils.firmwareUpgradDialog.isShowing()) {
                Log.d(TAG, "最后一包重复回调, 忽略");
                return;
            }
            dialogUtils.firmwareUpgradDialog.dismiss();
            // A finished settings transfer re-reads the firmware info after 1 s, so both modify
            // dialogs get the new values. A finished firmware transfer instead marks
            // isUpdateFirmware and rescans for the same MAC after 10 s; onBLEGetKey then requests
            // the info again, and its reply clears the flag.
            if (isModify) {
                Log.d(TAG, "修改IP成功");
                isModify = false;
                handler.postDelayed(() -> {
                    sendGetFirmwareInfo();
                    isGetFwInfo = true;
                }, 1000);
                ToastUtil.showShortToast(getString(R.string.modify_success));
            } else {
                // 升级固件成功后重新连接升级固件的设备
                isUpdateFirmware = true;
                showProgress(getString(R.string.please_wait_while_upgrading));
                Message msg = Message.obtain();
                msg.what = CONNECTION_BLE;
                handler.sendMessageDelayed(msg, 10000);
            }
        }
    }

    @Override
    protected void onBLEControlExtraDevice(int type, int state) {
        Log.d(TAG, "电池锁控制回调: " + type + ", " + state);
        // Only type 0x21 changes the view: state 0x02 shows the timeout text, 0x10 the locked text
        // and 0x11 the unlocked text; other states leave it unchanged.
        if (type == 0x21) {
            if (state == 0x02) {
                tvBatteryLockInfo.setText(getString(R.string.battery_lock_info) + getString(R.string.timeout));
            } else if (state == 0x10) {
                tvBatteryLockInfo.setText(getString(R.string.battery_lock_info) + getString(R.string.lock_state));
            } else if (state == 0x11) {
                tvBatteryLockInfo.setText(getString(R.string.battery_lock_info) + getString(R.string.unlock_state));
            }
        }
    }

    @Override
    protected void onBLEScooterFWData(int index) {
        super.onBLEScooterFWData(index);
        Log.d(TAG, "设备类型: " + deviceType + ", pack" + index);
        // Each detail page callback asks for the next index with the device type, so pages are
        // requested one after another.
        sendGetFirwareInfoDetail(index + 1, deviceType);
    }

    @Override
    protected void onBLEScooterFirmwareData(String fwInfo, byte[] data) {
        Log.e("固件信息", fwInfo);
        // The battery flag is checked first, so while a battery request is pending it takes the
        // reply even if isGetFwInfo is also set.
        if (isGetBatteryInfo) {
            String result = PrintUtil.toHexString(data);
            tvBatteryInfo.setText(getString(R.string.battery_info_content) + result);
            isGetBatteryInfo = false;
            return;
        } else if (isGetFwInfo) {
            StringBuilder fw = new StringBuilder();
            StringBuilder sb = new StringBuilder();
            HashMap<String, String> map = new HashMap<>();
            fw.append(getString(R.string.fw_info)).append("\n");
            String[] fwlist = fwInfo.split(",");
            for (String s : fwlist) {
                String[] fwValueEach = s.split(":");
                if (fwValueEach.length == 2) {
                    map.put(fwValueEach[0], fwValueEach[1]);
                } else if (fwValueEach.length == 1) {
                    map.put(fwValueEach[0], "");
                }
            }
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

                // Network and identity keys go under the header one per line; POWER gets a
                // localized label, and every other key joins a comma list that is appended after
                // them.
                if ("APN".equals(key) || "IP".equals(key) || "ICCID".equals(key)
                        || "IMEI".equals(key) || "PORT".equals(key)
                        || "IPMODE".equals(key) || "VERSION".equals(key)) {

                    if ("IP".equals(key)) {
                        ip = value;
                    } else if ("PORT".equals(key)) {
                        port = value;
                    } else if ("IPMODE".equals(key)) {
                        ipMode = value;
                    } else if ("APN".equals(key)) {
                        apn = value;
                    } else if ("VERSION".equals(key)) {
                        version = value;
                    }
                    fw.append(key).append(":")
                            .append(value).append("\n");
                } else if ("POWER".equals(key)) {
                    sb.append(getString(R.string.iot_power)).append(":")
                            .append(value).append(", ");
                } else {
                    sb.append(key).append(":")
                            .append(value).append(", ");
                }
            }
            // Both dialogs are synced even when not showing, so the next opening shows the values
            // just read.
            if (null != dialogUtils.modifyIPDialog) {
                dialogUtils.modifyIPDialog.syncIp(ip, port, ipMode);
            }
            if (null != dialogUtils.modifyAPNDialog) {
                dialogUtils.modifyAPNDialog.syncAPN(apn, user, pw, apnMode);
            }
            tvFwInfo.setText(fw.append(sb).toString());
            isGetFwInfo = false;
            // The read on the first connection and the one after an upgrade go on to the version
            // check: with isGetFwInfo cleared, the same reply takes the last branch.
            if (isFirstConnect || isUpdateFirmware) {
                isUpdateFirmware = false;
                onBLEScooterFirmwareData(fwInfo, data);
            }
        } else {
            // Takes the first VERSION item: on the first connection it becomes the old version,
            // later ones the new version. Once a new version exists, a differing value gives the
            // success toast and an equal one the failure toast, e.g. "1.0.3" then "1.0.4" is
            // success; progress is dismissed in every case.
            String[] versionRes = fwInfo.split(",");
            for (String s : versionRes) {
                Log.i(TAG, "onBLEScooterFirmwareData: 0=" + s.split(":")[0]);
                Log.i(TAG, "onBLEScooterFirmwareData:   size =" + s.split(":").length);
                if ("VERSION".equals(s.split(":")[0])) {
                    if (isFirstConnect) {
                        isFirstConnect = false;
                        oldFirmwareVersion = s.split(":")[1];
                    } else {
                        tempFirmwareVersion = s.split(":")[1];
                    }
                    break;
                }
            }


            if (!TextUtils.isEmpty(tempFirmwareVersion)) {
                if (!oldFirmwareVersion.equals(tempFirmwareVersion)) {
                    ToastUtil.showLongToast(getString(R.string.update_successed));
                } else {
                    ToastUtil.showLongToast(getString(R.string.upgrade_unsuccessful));
                }
            }
            dismissProgress();
        }
    }


    @Override
    protected void onBLEWriteNotify() {
        Log.i(TAG, "onBLEWriteNotify: 注册通知   OK");
        Log.i(TAG, "onBLEWriteNotify: deviceKey set=" + !TextUtils.isEmpty(deviceKey));
        // Runs once notifications are registered; the key reply leads to onBLEGetKey or
        // onBLEGetKeyError.
        sendGetKeyCommand(deviceKey);
    }

    @Override
    protected void onBLEDisconnected() {
        // Resets the MAC line with an empty address; an upgrade dialog still open means the
        // transfer was cut off, so a hint replaces it; polling, info text and request flags are
        // cleared and the control panel hidden.
        String formatMac = String.format("%s=%s," + getString(R.string.disconnect), getString(R.string.select_mac), "");
        tvMac.setText(formatMac);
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

    @Override
    protected void onBLEGetKey(String mac, byte ckey) {
        String formatMac = String.format("%s=%s," + getString(R.string.connect), getString(R.string.select_mac), mac);
        tvMac.setText(formatMac);
        Log.i(TAG, "onBLEGetKey: 获取到KEY");
        dismissProgress();
        dialogUtils.hideLoadDialog();
        Toast.makeText(this, getString(R.string.device_connection), Toast.LENGTH_SHORT).show();
        // Firmware info is read here only on the first connection or after an upgrade, the two
        // reads that feed the version check; polling is removed before re-posting so one chain
        // runs.
        if (isUpdateFirmware || isFirstConnect) {
            sendGetFirmwareInfo();
            isGetFwInfo = true;
        }
        handler.removeCallbacks(getPowerRunnable);
        handler.postDelayed(getPowerRunnable, 1000);
        vgItem.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onBLEDeviceInfo(int voltage, int status, String version) {
        super.onBLEDeviceInfo(voltage, status, version);
        Log.d(TAG, "获取设备信息: voltage=" + voltage + ", status=" + status + ", version=" + version);
    }

    @Override
    protected void onBLEScooterInfo(int power, int speedMode, int speed, int mileage, int prescientMileage) {
        super.onBLEScooterInfo(power, speedMode, speed, mileage, prescientMileage);
        Log.d(TAG, "获取滑板车信息: power=" + power + ", speedMode=" + speedMode + ", speed"
                + speed + ", mileage=" + mileage + ", prescientMileage=" + prescientMileage);
        tvPower.setText(getString(R.string.scooter_battery) + ": " + power + "%");
    }

    @Override
    protected void onScanBLEDeviceCallBack(BluetoothDevice device) {
        Log.i(TAG, "onScanBLEDeviceCallBack: 扫描到设备");
        Log.i(TAG, "onScanBLEDeviceCallBack: name=" + device.getName());
        Log.i(TAG, "onScanBLEDeviceCallBack: address=" + device.getAddress());
        Toast.makeText(this, getString(R.string.scan_to_device), Toast.LENGTH_SHORT).show();
        // Connects to the first device the scan reports.
        connectScooter(device.getAddress());
    }

    @Override
    protected void onScanBLEDeviceNotCallBack(String mac) {
        dialogUtils.showHint(getString(R.string.no_device_scanned));
        dialogUtils.hideLoadDialog();
        dismissProgress();
    }

    /**
     * Code 0x04 gets its own message. Every other error code is shown with its number.
     */
    @Override
    protected void onBLECommandError(int code) {
        super.onBLECommandError(code);
        if (code == 0x04) {
            Toast.makeText(this, getString(R.string.does_not_respond), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, getString(R.string.instruction_error) + code, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onBLEGetKeyError() {
        // On key failure the device is disconnected and any upgrade dialog closed, since no
        // command can proceed without the key.
        sendDisconnectScooter();
        dialogUtils.showHint(getString(R.string.get_key_error));
        dialogUtils.hideLoadDialog();
        if (dialogUtils.firmwareUpgradDialog.isShowing()) {
            dialogUtils.firmwareUpgradDialog.dismiss();
        }
    }

    @Override
    protected void onBLEScooterCloseCallBack(int state, long duration, long mileage) {
        // Shows state, duration and mileage, acknowledges the lock report, and toasts success for
        // state 1.
        tvOpenInfo.setText(String.format(getString(R.string.Lock_status), state, duration, mileage));
        sendCloseResponseCommand();
        if (state == 1) {
            ToastUtil.showLongToast(getString(R.string.locked_successfully));
        }
    }

    @Override
    protected void onBLEScooterOpenCallBack(int state, long timestamp) {
        // Shows state and timestamp, acknowledges the unlock report, and toasts success for state
        // 1.
        tvOpenInfo.setText(String.format(getString(R.string.unlock_status), state, timestamp));
        sendOpenResponseCommand();
        if (state == 1) {
            ToastUtil.showLongToast(getString(R.string.unlocked_successfully));
        }
    }

    /**
     * Declared here but created in onCreate and nulled in onDestroy; addRcDestroy and remove rely
     * on that lifetime.
     */
    private CompositeDisposable disposablesDestroy;

    @Override
    public boolean addRcDestroy(Disposable d) {
        // Throws outside the onCreate to onDestroy window instead of dropping the disposable.
        if (null == disposablesDestroy) {
            throw new IllegalStateException("addUtilDestroy should be called between onCreate and onDestroy");
        }
        disposablesDestroy.add(d);
        return true;
    }

    @Override
    public void remove(Disposable d) {
        if (null == disposablesDestroy) {
            throw new IllegalStateException("remove should not be called after onDestroy");
        }
        disposablesDestroy.remove(d);
    }

    @Override
    public void showProgress(String message) {
        // Shared progress dialog used for the post-upgrade wait; onBLEGetKey, the version check, a
        // failed scan and the upload callbacks dismiss it.
        MyHttpLoadingDialog.show(this, false, message);
    }

    @Override
    public void dismissProgress() {
        MyHttpLoadingDialog.cancel();
    }

    /**
     * Countdown bound to the log dialog: each tick updates its time text and the finish uploads
     * the collected log.
     */
    class TimeCount extends CountDownTimer {
        /**
         * @param millisInFuture    The number of millis in the future from the call
         *                          to {@link #start()} until the countdown is done and {@link CountDownTimer#onFinish()}
         *                          is called.
         * @param countDownInterval 计时间隔
         */
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * 倒计时中
         *
         * @param millisUntilFinished 剩余时间
         */
        @Override
        public void onTick(long millisUntilFinished) {
            // E.g. 239000 ms gives mm 3 and ss 59, shown as "03:59"; 5000 ms gives "00:05". The
            // fixed leading "0" fits because the 240000 ms total keeps mm at 3 or less.
            mm = millisUntilFinished / 1000 / 60;
            ss = millisUntilFinished / 1000 % 60;
            dialogUtils.logInfoTimeTv.setText(getString(R.string.the_remaining_time) + " 0" + mm + ":" +
                    (ss < 10 ? "0" + ss : ss));
        }

        /**
         * 计时完成
         */
        @Override
        public void onFinish() {
            upload();
        }

        /**
         * Closes the log dialog and stops collecting; with text present it uploads through
         * LogUpgradeUtils, otherwise it toasts that the log is empty. A failed upload offers a
         * confirm button that calls upload again with the same text.
         */
        private void upload() {
            dialogUtils.logDialog.dismiss();
            isClickGetLogInfo = false;
            if (logInfo != null && logInfo.length() > 0) {
                LogUpgradeUtils.uploadLogFile(ossUtils, logInfo.toString(),
                        new LogUpgradeUtils.onLogUpgradeListener() {
                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onError(Throwable throwable) {
                                dismissProgress();
                                Message msg = new Message();
                                msg.what = UPLOAD_LOG_FAIL;
                                handler.sendMessage(msg);
                                Log.e(TAG, "日志上传失败");
                                new AlertDialog.Builder(XMScooterToolActivity.this)
                                        .setPositiveButton(R.string.confirm, (dialog, which) -> {
                                            upload();
                                        })
                                        .setMessage(getString(R.string.upload_fail))
                                        .create()
                                        .show();
                            }

                            @Override
                            public void onSuccess(BaseBean baseBean) {
                                Message msg = new Message();
                                msg.what = UPLOAD_LOG_SUCCESS;
                                handler.sendMessage(msg);
                                // Success is reported only when the response data prints as "1.0";
                                // either way closeBle then drops the log and disconnects.
                                if (baseBean.getData().toString().equals("1.0")) {
                                    ToastUtil.showShortToast(getString(R.string.log_file_upload_succeeded));
                                } else {
                                    ToastUtil.showShortToast(getString(R.string.log_file_upload_fail));
                                }
                                closeBle();
                            }

                            @Override
                            public void onProgress(String currentSize) {

                            }
                        });
                Log.e(TAG, logInfo.toString());
            } else {
                ToastUtil.showShortToast(getString(R.string.log_empty));
            }
        }
    }

}
