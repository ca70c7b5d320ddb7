/*
 * Runs a BLE production-check screen for a scooter: the operator enters a device key and a MAC, or
 * gets the MAC from a QR scan looked up in a downloaded file or from a BLE scan dialog, then
 * connects and sends commands. The BLE base class reports progress through the overridden onBLE…
 * callbacks. After notify registration the key is sent, and onBLEGetKey marks the link usable,
 * asks for firmware info and starts power polling. Shared flags such as isGetFwInfo, isModify,
 * isUpdateFirmware, isFirstConnect and isClickGetLogInfo record which request is pending, so the
 * shared firmware-info and transmission callbacks know how to read the reply. Log collection,
 * packet transfer for IP/APN changes and firmware upgrade all run through the same handler and
 * dialogs.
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

/**
 * Also implements BaseImpl, so Rx disposables handed in through addRcDestroy live only between
 * onCreate and onDestroy and are disposed together.
 */
public class NBCableScooterToolActivity extends BaseScooterServiceActivity implements BaseImpl {

    private final String TAG = NBCableScooterToolActivity.class.getSimpleName();
    private static final int REQUEST_CODE_PERMISSION_CAMERA = 1005;

    @BindView(R.id.et_device_key)
    EditText etDeviceKey;
    @BindView(R.id.et_imei)
    EditText etImei;
    @BindView(R.id.et_scan_mac)
    EditText etScanMac;
    @BindView(R.id.et_qr_content)
    EditText etQrContent;
    @BindView(R.id.et_qr_code)
    EditText etQrCode;
    @BindView(R.id.btn_scan)
    TextView btnScan;
    @BindView(R.id.btn_scan_device)
    TextView btnScanDevice;
    @BindView(R.id.btn_search)
    Button btnSearch;
    @BindView(R.id.btn_mul_upgrade)
    Button btnMulUpgrade;
    @BindView(R.id.tv_file)
    TextView tvFile;
    @BindView(R.id.tv_mac)
    TextView tvMac;
    @BindView(R.id.tv_fw_info)
    TextView tvFwInfo;
    @BindView(R.id.tv_power)
    TextView tvPower;
    @BindView(R.id.tv_battery_info)
    TextView tvBatteryInfo;
    @BindView(R.id.tv_battery_lock_info)
    TextView tvBatteryLockInfo;
    @BindView(R.id.btn_disconnect)
    TextView btnDisconnect;
    @BindView(R.id.btn_connect_device)
    TextView btnConnect;
    @BindView(R.id.btn_upgrade)
    TextView btnUpgrade;
    @BindView(R.id.btn_fw_info)
    TextView btnFwInfo;
    @BindView(R.id.btn_unlock)
    TextView btnUnlock;
    @BindView(R.id.btn_lock)
    TextView btnLock;
    @BindView(R.id.btn_open)
    TextView btnOpen;
    @BindView(R.id.btn_close)
    TextView btnClose;
    @BindView(R.id.tx_carport_info)
    TextView txCarportInfo;
    @BindView(R.id.tv_open_info)
    TextView tvOpenInfo;
    @BindView(R.id.btn_modify_ip)
    TextView btnModifyIp;
    @BindView(R.id.btn_modify_apn)
    TextView btnModifyApn;
    @BindView(R.id.btn_modify_speed_high)
    TextView btnModifySpeedHigh;
    @BindView(R.id.btn_log)
    TextView btnLog;
    @BindView(R.id.btn_light_on)
    TextView btnLightOn;
    @BindView(R.id.btn_light_off)
    TextView btnLightOff;
    @BindView(R.id.btn_external_control)
    TextView btnExternalControl;
    @BindView(R.id.btn_battery_lock_state)
    TextView btnBatteryLockState;
    @BindView(R.id.btn_battery_info)
    TextView btnBatteryInfo;
    @BindView(R.id.btn_lantern_light_test)
    TextView btnLanternLightTest;
    @BindView(R.id.btn_rgb_light_test)
    TextView btnRgbLightTest;

    @BindView(R.id.btn_back)
    ImageButton btnBack;
    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.vg_item)
    LinearLayout vgItem;

    /**
     * Message codes for the handler: log upload success and failure, both of which close the
     * progress dialog.
     */
    private final int UPLOAD_LOG_SUCCESS = 0x21;
    private final int UPLOAD_LOG_FAIL = 0x22;

    /**
     * Sent with a 10000 ms delay after the last firmware pack, so that the handler starts a rescan
     * for the same MAC and the link is rebuilt.
     */
    private final int CONNECTION_BLE = 0x35;


    /**
     * Network settings cached from the last firmware-info reply, passed back to the IP and APN
     * dialogs through syncIp and syncAPN so that their fields start from the device's current
     * values.
     */
    private String apnMode;
    private String ipMode;
    private String apn;
    private String ip;
    private String port;
    private String user;
    private String pw;

    /**
     * 日志信息
     */
    private StringBuffer logInfo = new StringBuffer();

    /**
     * UPLOAD LOG FILE
     */
    private boolean isClickGetLogInfo = false;

    /**
     * UPDATE FIRMWARE
     */
    private boolean isUpdateFirmware = false;

    /**
     * FIRST CONNECT BLE
     */
    private boolean isFirstConnect = true;

    /**
     * CLICK DISCONNECT
     */
    private boolean isClickDisconnectScooter = false;


    /**
     * 首次连接时读取的固件版本
     */
    private String oldFirmwareVersion;

    /**
     * Version read after the first connection. When it is non-empty it is compared with
     * oldFirmwareVersion to choose the upgrade success or failure toast.
     */
    private String tempFirmwareVersion;
    /**
     * 获取固件信息标志位
     */
    boolean isGetFwInfo;
    /**
     * Chooses the pack source in onBLEScooterTransmission: true serves the IP/APN packs built in
     * upAllPack, false serves the firmware packs held by ossUtils. It is set by modifyIp and
     * modifyApn, and cleared when the firmware upgrade starts or after the last config pack.
     */
    private boolean isModify;
    /**
     * Packs built by DataUtils.unPack from an IP or APN config string. Each entry is one pack,
     * indexed by the pack number the device asks for.
     */
    private byte[][] upAllPack;
    private OssUtils ossUtils = new OssUtils();
    private DialogUtils dialogUtils;
    //key:设备密钥
    private String deviceKey;
    /**
     * Loaded from ProductionSetting and passed with every update/transmission command, next to
     * deviceType.
     */
    private String updateKey;

    private String firmwareName;
    private long firmwareDate;
    private String firmwareNode;
    private String firmwareVersion;
    /**
     * Device type from ProductionSetting, sent with firmware-detail, log and update commands.
     */
    private byte deviceType;
    private String version;

    /**
     * Set by the battery-info button so that the next firmware-data reply is shown as a hex dump
     * of its raw bytes instead of being parsed.
     */
    private boolean isGetBatteryInfo;

    /**
     * Created on the thread that constructs the activity, so the upload and reconnect messages and
     * the power polling run there. removeCallbacksAndMessages(null) in the search, connect and
     * scan buttons also cancels power polling and any pending reconnect.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPLOAD_LOG_SUCCESS:
                    dismissProgress();
                    break;
                    //日志上传失败
                case UPLOAD_LOG_FAIL:
                    ToastUtil.showShortToast(getString(R.string.log_file_upload_fail));

                    dismissProgress();
                    break;
                case CONNECTION_BLE:

                    // Reconnects after a firmware transfer by scanning again for the MAC in the
                    // input field. When the key arrives, onBLEGetKey sees isUpdateFirmware and
                    // reads the new version.
                    searchQrCode();
                    break;
                default:
                    break;
            }

        }

    };


    /**
     * Created in onCreate before anything else can call addRcDestroy. It is set to null in
     * onDestroy, so later add or remove calls throw.
     */
    private CompositeDisposable disposablesDestroy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nb_cable_scooter);

        CommonUtils.add(this);
        ButterKnife.bind(this);

        // Must exist before initView, initListener and initData run, because the download and
        // network helpers may register disposables through addRcDestroy.
        disposablesDestroy = new CompositeDisposable();

        // 初始化View
        initView();

        // 初始化监听
        initListener();

        //初始化数据
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the GPS prompt and the location, storage and camera permission
        // request come back each time the screen returns to the foreground.
        GpsUtils.openGPSLocationHint(this);
        PermissionUtils.permission(PermissionConstants.LOCATION, PermissionConstants.STORAGE, PermissionConstants.CAMERA).request();
    }

    @Override
    protected void onDestroy() {
        // Disposables are released first, while remove still works. Then pending handler work, the
        // log timer and the dialogs are torn down, and closeBle disconnects last.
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

    private void initView() {

        dialogUtils = new DialogUtils(this);

        // Label reads "<select_mac>=<value>,<disconnect>". Here the value is the "not scanned"
        // text. The scan-dialog and disconnect callbacks reuse the same pattern with the MAC or an
        // empty value.
        String format = String.format("%s=%s," + getString(R.string.disconnect), getString(R.string.select_mac), getString(R.string.not_scanned));
        tvMac.setText(format);

        BleUtils.openBle(this);

        // Log-collection countdown: 240000 ms (four minutes) with a tick every 1000 ms. onFinish
        // uploads what was gathered.
        timeCount = new TimeCount(240000L, 1000L);

        tvTitle.setText(ProductionSetting.getCustomName());

        // These five buttons get listeners below but stay hidden on this screen, so their handlers
        // cannot be reached through the UI.
        btnBatteryLockState.setVisibility(View.GONE);
        btnBatteryInfo.setVisibility(View.GONE);
        btnRgbLightTest.setVisibility(View.GONE);
        btnLanternLightTest.setVisibility(View.GONE);

        btnModifySpeedHigh.setVisibility(View.GONE);
    }

    private void initListener() {
        btnBack.setOnClickListener(view -> {finish();});
        btnMulUpgrade.setOnClickListener(v ->{
            startActivity(new Intent(this, MulUpgradeActivity.class));
        });
        // Needs a device key and a MAC, and Bluetooth must be on. If Bluetooth is off it only asks
        // to enable it and the user must press again. If the MAC is already connected it only
        // shows a toast.
        btnSearch.setOnClickListener(v -> {
            if (!verifyEtInput()) {
                return;
            }

            String mac = etScanMac.getText().toString();

            if (!BleUtils.isEnable()) {
                BleUtils.openBle(this);
                return;
            }

            // Otherwise pending handler work is cleared, including power polling and a queued
            // reconnect, before a fresh scan for the typed MAC.
            if (!TextUtils.isEmpty(mac) && isConnectedDevice(mac)) {
                ToastUtil.showShortToast(getString(R.string.connected));
                return;
            }

            // 如果蓝牙没有连接，启动蓝牙连接
            handler.removeCallbacksAndMessages(null);
            searchQrCode();
        });

        // Same checks and the same scan as the search button.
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
            // 如果蓝牙没有连接，启动蓝牙连接
            handler.removeCallbacksAndMessages(null);
            searchQrCode();
        });


        // Connects by picking a device from ScanDialog instead of typing a MAC. The key is stored
        // first, because onBLEWriteNotify sends it as soon as notify registration completes.
        btnScanDevice.setOnClickListener(v -> {
            String deviceKey = etDeviceKey.getText().toString();
            if (TextUtils.isEmpty(deviceKey)) {
                ToastUtil.showShortToast(getString(R.string.device_key_empty));
                return;
            }
            NBCableScooterToolActivity.this.deviceKey = deviceKey;
            ScanDialog scanDialog = new ScanDialog();
            // The chosen address fills both the label and the MAC field, so later button checks
            // through isConnectedDevice use this device.
            scanDialog.setOnScanListener(device -> {
                BluetoothDevice blueDevice = device.getDevice();
                String format1 = String.format("%s=%s," + getString(R.string.disconnect), getString(R.string.select_mac), blueDevice.getAddress());
                tvMac.setText(format1);
                etScanMac.setText(blueDevice.getAddress());
                if (isConnectedDevice(blueDevice.getAddress())) {
                    ToastUtil.showShortToast(getString(R.string.connected));
                } else {
                    // Connects directly to the picked address without a scan, then shows the
                    // loading dialog until onBLEGetKey or an error hides it.
                    connectScooter(blueDevice.getAddress());
                    dialogUtils.showLoadDialog();
                }
            });
            scanDialog.show(getSupportFragmentManager(), "ScanDialog");
        });

        // QR path: it drops any current connection to the typed MAC, clears pending handler work,
        // then opens the camera scanner. The result comes back in onActivityResult with request
        // code 1002.
        btnScan.setOnClickListener(v -> {
            String deviceKey = etDeviceKey.getText().toString();
            if (TextUtils.isEmpty(deviceKey)) {
                ToastUtil.showShortToast(getString(R.string.device_key_empty));
                return;
            }
            this.deviceKey = deviceKey;
            String mac = etScanMac.getText().toString();

            if (!TextUtils.isEmpty(mac) && isConnectedDevice(mac)) {
                sendDisconnectScooter();
            }

            handler.removeCallbacksAndMessages(null);
            toScanQrActivity();
        });

        // The listener is set again on each click. Refresh re-reads firmware info so the dialog
        // gets fresh values through syncIp. Modify builds and sends the config packs.
        btnModifyIp.setOnClickListener(v -> {
            dialogUtils.modifyIPDialog.setOnModifyIPListener(new ModifyIPDialog.OnModifyIPListener() {
                @Override
                public void onRefresh() {
                    // The request is sent before the flag is set. Both run on the same thread, so
                    // the reply callback still sees isGetFwInfo as true.
                    sendGetFirmwareInfo();
                    isGetFwInfo = true;
                }

                @Override
                public void onModify(String newIp, String newPort, String newIpMode) {
                    modifyIp(newIp, newPort, newIpMode);
                }
            });

            dialogUtils.modifyIPDialog.show(getSupportFragmentManager(), "ModifyIPDialog");
        });

        // Same pattern as the IP dialog. The reply refreshes the APN fields through syncAPN.
        btnModifyApn.setOnClickListener(v -> {
            dialogUtils.modifyAPNDialog.setOnModifyAPNListener(new ModifyAPNDialog.OnModifyAPNListener() {
                @Override
                public void onRefresh() {
                    sendGetFirmwareInfo();
                    isGetFwInfo = true;
                }

                @Override
                public void onModify(String newAPN, String newUSER, String newPW, String newApnMode) {
                    modifyApn(newAPN, newUSER, newPW, newApnMode);
                }
            });
            dialogUtils.modifyAPNDialog.show(getSupportFragmentManager(), "ModifyAPNDialog");
        });

        // Open and close lock commands. Their results arrive in onBLEScooterOpenCallBack and
        // onBLEScooterCloseCallBack, which also acknowledge them.
        btnUnlock.setOnClickListener(v -> {
            sendScooterOpenCommand(0);
        });

        btnLock.setOnClickListener(v -> {
            sendScooterCloseCommand();
        });

        // Power control under ORDER_POWER: the close button sends 1 and the open button sends 2.
        btnClose.setOnClickListener(v -> {
            sendPowerControl(ScooterCommand.ORDER_POWER, (byte) 1);
        });

        btnOpen.setOnClickListener(v -> {
            sendPowerControl(ScooterCommand.ORDER_POWER, (byte) 2);
        });

        // Manual firmware-info read. Because isGetFwInfo is set, the reply is parsed into
        // tvFwInfo. Version tracking follows only on first connect or after an upgrade.
        btnFwInfo.setOnClickListener(v -> {
            sendGetFirmwareInfo();
            isGetFwInfo = true;
        });

        // Needs an active link to the typed MAC and a downloaded firmware, which means
        // ossUtils.upTotalPack is non-zero. The upgrade then runs in NbBleUpgradeActivity, so this
        // screen disconnects first.
        btnUpgrade.setOnClickListener(v -> {
            String toMac = etScanMac.getText().toString();

            if (!isConnectedDevice(toMac)) {
                ToastUtil.showShortToast(getString(R.string.connect_device_first));
            } else {
                if (ossUtils.upTotalPack == 0) {
                    ToastUtil.showShortToast(getString(R.string.no_firmware_information));
                }else {
                    // Set before disconnecting so that onBLEDisconnected shows the "disconnected"
                    // toast for this user-started drop.
                    isClickDisconnectScooter = true;
                    sendDisconnectScooter();
                    NbBleUpgradeActivity.Companion.start(this, toMac);
                }
            }
        });

        // In-place firmware upgrade started from the dialog: power polling stops so its requests
        // do not mix with the transfer, and isModify is cleared so onBLEScooterTransmission serves
        // ossUtils' firmware packs.
        dialogUtils.setOnFwUpgradeListener(() -> {
            handler.removeCallbacks(getPowerRunnable);
            // Blocks the calling thread for 100 ms between stopping the poll and sending the
            // update command.
            SystemClock.sleep(100);
            isModify = false;
            sendUpdateFirmwareCommand(ossUtils.upTotalPack, ossUtils.upCrcValue, deviceType, updateKey);
            Log.e(TAG, "upTotalPack => " + ossUtils.upTotalPack + "\r\nupCrcValue => " + ossUtils.upCrcValue + "\r\ndeviceType => " + deviceType);
        });

        // With BLE version "4" the logs are gathered here: polling stops, the flag lets
        // onBLEScooterLogData buffer incoming text, and the countdown dialog starts. For other
        // versions the link is dropped and NbLogActivity handles logs for the MAC.
        btnLog.setOnClickListener(v -> {
            String toMac = etScanMac.getText().toString();
            if (!isConnectedDevice(toMac)) {
                ToastUtil.showShortToast(getString(R.string.connect_device_first));
            } else {
                if ("4".equals(ProductionSetting.getBleVersion())) {
                    isClickGetLogInfo = true;
                    handler.removeCallbacks(getPowerRunnable);
                    sendLogInfo(deviceType);
                } else {
                    isClickDisconnectScooter = true;
                    sendDisconnectScooter();
                    NbLogActivity.Companion.start(this, toMac);
                }
            }
        });

        // Scooter-set command whose first argument is 2 for light on and 1 for light off, with the
        // other three arguments 0.
        btnLightOn.setOnClickListener(v -> {
            sendScooterSet(2, 0, 0, 0);
        });

        btnLightOff.setOnClickListener(v -> {
            sendScooterSet(1, 0, 0, 0);
        });

        // Each dialog action checks the link to the typed MAC, then sends one out-lock code:
        // battery unlock 5, battery lock 17, bloom unlock 1, bloom lock 19, wheel unlock 2, wheel
        // lock 18, helmet unlock 8. Wheel-lock buttons are hidden by setHideWheelLock(true).
        btnExternalControl.setOnClickListener(view -> {
            ExternalControlDialog externalControlDialog = new ExternalControlDialog();
            externalControlDialog.show(getSupportFragmentManager(), "ExternalControlDialog");
            externalControlDialog.setHideWheelLock(true);
            externalControlDialog.setOnExternalControlListener(new ExternalControlDialog.OnExternalControlListener() {
                @Override
                public void onBatteryUnlock() {
                    String toMac = etScanMac.getText().toString();
                    if (!isConnectedDevice(toMac)) {
                        ToastUtil.showShortToast(getString(R.string.connect_device_first));
                    } else {
                        sendOutLockControl(5);
                    }
                }

                @Override
                public void onBatteryLock() {
                    String toMac = etScanMac.getText().toString();
                    if (!isConnectedDevice(toMac)) {
                        ToastUtil.showShortToast(getString(R.string.connect_device_first));
                    } else {
                        sendOutLockControl(17);
                    }
                }

                @Override
                public void onBloomUnlock() {
                    String toMac = etScanMac.getText().toString();
                    if (!isConnectedDevice(toMac)) {
                        ToastUtil.showShortToast(getString(R.string.connect_device_first));
                    } else {
                        sendOutLockControl(1);
                    }
                }

                @Override
                public void onBloomLock() {
                    String toMac = etScanMac.getText().toString();
                    if (!isConnectedDevice(toMac)) {
                        ToastUtil.showShortToast(getString(R.string.connect_device_first));
                    } else {
                        sendOutLockControl(19);
                    }
                }

                @Override
                public void onWheelUnlock() {
                    String toMac = etScanMac.getText().toString();
                    if (!isConnectedDevice(toMac)) {
                        ToastUtil.showShortToast(getString(R.string.connect_device_first));
                    } else {
                        sendOutLockControl(2);
                    }
                }

                @Override
                public void onWheelLock() {
                    String toMac = etScanMac.getText().toString();
                    if (!isConnectedDevice(toMac)) {
                        ToastUtil.showShortToast(getString(R.string.connect_device_first));
                    } else {
                        sendOutLockControl(18);
                    }
                }

                @Override
                public void onHelmetUnlock() {
                    String toMac = etScanMac.getText().toString();
                    if (!isConnectedDevice(toMac)) {
                        ToastUtil.showShortToast(getString(R.string.connect_device_first));
                    } else {
                        sendOutLockControl(8);
                    }
                }


            });
        });

        btnBatteryLockState.setOnClickListener(view -> {
            String toMac = etScanMac.getText().toString();
            if (!isConnectedDevice(toMac)) {
                ToastUtil.showShortToast(getString(R.string.connect_device_first));
            } else {
                sendBatteryLockState();
            }

        });

        // The flag sends the reply through the hex-dump branch of onBLEScooterFirmwareData instead
        // of the parser.
        btnBatteryInfo.setOnClickListener(view -> {
            String toMac = etScanMac.getText().toString();
            if (!isConnectedDevice(toMac)) ToastUtil.showShortToast(getString(R.string.connect_device_first));
            else {
                sendGetBatteryInfo();
                isGetBatteryInfo = true;
            }
        });

        btnRgbLightTest.setOnClickListener(view -> {
            String toMac = etScanMac.getText().toString();
            if (!isConnectedDevice(toMac)) ToastUtil.showShortToast(getString(R.string.connect_device_first));
            else {
                sendRGBLightTest();
            }
        });

        btnLanternLightTest.setOnClickListener(view -> {
            String toMac = etScanMac.getText().toString();
            if (!isConnectedDevice(toMac)) ToastUtil.showShortToast(getString(R.string.connect_device_first));
            else {
                LanternControlDialog lanternControlDialog = new LanternControlDialog();
                // Colours chosen in the dialog go straight to sendColorLight.
                lanternControlDialog.setOnColorLightControlListener(this::sendColorLight);
                lanternControlDialog.show(getSupportFragmentManager(), "");
            }
        });

        // Speed config: the first argument is 1 for the low profile and 0 otherwise. Reset sends 0
        // as the last argument, and modify sends the chosen maxSpeed there. The other four
        // arguments are 0.
        btnModifySpeedHigh.setOnClickListener(view -> {
            String toMac = etScanMac.getText().toString();
            if (!isConnectedDevice(toMac)) ToastUtil.showShortToast(getString(R.string.connect_device_first));
            else {
                ModifySpeedDialog modifySpeedDialog = new ModifySpeedDialog();
                modifySpeedDialog.setOnModifySpeedListener(new ModifySpeedDialog.OnModifySpeedListener() {
                    @Override
                    public void onReset(boolean isLow) {
                        scooterConfig(isLow ? 1 : 0, 0, 0, 0, 0, 0);
                    }

                    @Override
                    public void onModify(int maxSpeed, boolean isLow) {
                        scooterConfig(isLow ? 1 : 0, 0, 0, 0, 0, maxSpeed);
                    }
                });
                modifySpeedDialog.show(getSupportFragmentManager(), "");
            }

        });

        // The flag makes onBLEDisconnected show the "disconnected" toast for a disconnect the user
        // asked for.
        btnDisconnect.setOnClickListener(v -> {
            isClickDisconnectScooter = true;
            sendDisconnectScooter();
        });
    }


    /**
     * Key, type, update key and firmware metadata come from ProductionSetting. The key is shown in
     * the input field and kept in deviceKey for the notify callback.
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

        // Fetches the file that holds the firmware packs and the QR-to-MAC map. Upgrade and QR
        // lookup both depend on it having loaded.
        download();
    }

    /**
     * On error the text is chosen in order: no connection → turn on data or Wi-Fi, failed ping →
     * poor network, FileException → its own message, otherwise the generic failure. The only
     * button retries the download, so the user loops until it succeeds.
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
                ToastUtil.showShortToast(getString(R.string.download_success));
                tvFile.setText(getString(R.string.qr_file) + getString(R.string.downloaded));
            }

            @Override
            public void onError(Throwable e) {
                tvFile.setText(getString(R.string.qr_file) + getString(R.string.not_downloaded));
                dialogUtils.hideLoadDialog();
                String hintMsg = getString(R.string.hint_download_fail);
                if (!NetworkUtils.isConnected()) {
                    hintMsg = getString(R.string.please_turn_on_cellular_data_or_wifi);
                } else if (!NetworkUtils.isAvailableByPing()) {
                    hintMsg = getString(R.string.the_network_environment_is_not_good);
                } else if (e instanceof FileException) {
                    hintMsg = e.getMessage();
                }
                new AlertDialog.Builder(NBCableScooterToolActivity.this).setPositiveButton(R.string.confirm, (dialogInterface, i) -> {
                    download();
                }).setMessage(hintMsg).create().show();
            }
        });
    }

    /**
     * 校验输入框
     *
     * @return 输入是否有效
     */
    private boolean verifyEtInput() {
        // Rejects an empty key or MAC with a toast. On success it also stores the key, which
        // onBLEWriteNotify sends after connecting.
        String deviceKey = etDeviceKey.getText().toString();
        String deviceMac = etScanMac.getText().toString();

        if (TextUtils.isEmpty(deviceKey)) {
            ToastUtil.showShortToast(getString(R.string.device_key_empty));
            return false;
        }

        if (TextUtils.isEmpty(deviceMac)) {
            ToastUtil.showShortToast(getString(R.string.mac_address_empty));
            return false;
        }
        this.deviceKey = deviceKey;
        return true;
    }

    /**
     * 关闭蓝牙
     */
    private void closeBle() {
        //断开连接的蓝牙
        logInfo = null;
        // Sets the log buffer to null and sends the "no log" command before disconnecting.
        // onBLEScooterLogData creates a new buffer when collection resumes.
        sendNoLogInfo();
        sendDisconnectScooter();
    }

    /**
     * Minutes and seconds of the remaining log-collection time, recomputed on each tick.
     */
    private long mm, ss;

    /**
     * Four-minute countdown shown in the log dialog. When it ends, the buffered log text is
     * uploaded.
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }


        @Override
        public void onTick(long l) {  //计时过程显示
            // For l = 125000: mm = 2 and ss = 5, shown as " 02:05". The leading "0" is hard-coded,
            // and seconds under 10 get their own zero.
            mm = l / 1000 / 60;
            ss = (l / 1000) % 60;
            dialogUtils.logInfoTimeTv.setText(getString(R.string.the_remaining_time) + " 0" + mm + ":" + (ss < 10 ? "0" + ss : ss));
        }

        @Override
        public void onFinish() {     //计时完毕时触发
            upload();
        }

        /**
         * Hides the dialog and stops buffering, then uploads the buffer through LogUpgradeUtils.
         * An empty buffer only shows the "log empty" toast and keeps the link.
         */
        private void upload() {
            dialogUtils.logDialog.dismiss();
            isClickGetLogInfo = false;

            if (logInfo.length() > 0) {
                LogUpgradeUtils.uploadLogFile(ossUtils, logInfo.toString(), new LogUpgradeUtils.onLogUpgradeListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onProgress(String progress) {
                    }

                    @Override
                    public void onSuccess(BaseBean bean) {
                        Message message = new Message();
                        message.what = UPLOAD_LOG_SUCCESS;
                        handler.sendMessage(message);
                        // Reports success only when the response data prints as "1.0". Either way
                        // it then posts the success message to close the progress dialog and
                        // disconnects through closeBle.
                        if (bean.getData().toString().equals("1.0")) {
                            ToastUtil.showShortToast(getString(R.string.log_file_upload_succeeded));
                        } else {
                            ToastUtil.showShortToast(getString(R.string.log_file_upload_fail));
                        }
                        //断开连接的蓝牙
                        closeBle();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The failure message shows a toast and closes the progress dialog. The
                        // dialog's only button calls upload again with the same buffer.
                        dismissProgress();
                        Message message = new Message();
                        message.what = UPLOAD_LOG_FAIL;
                        handler.sendMessage(message);
                        Log.e(TAG, "日志上传失败");

                        new AlertDialog.Builder(NBCableScooterToolActivity.this).setPositiveButton(R.string.confirm, (dialogInterface, i) -> {
                            upload();
                        }).setMessage(getString(R.string.upload_fail)).create().show();
                    }
                });
                Log.e(TAG, logInfo.toString());

            } else {
                ToastUtil.showShortToast(getString(R.string.log_empty));
            }
        }
    }

    // 初始化计时器
    private TimeCount timeCount;

    /**
     * 修改IP
     */
    final void modifyIp(String newIP, String newPort, String newIpMode) {
        String modifyIp = String.format("IP:%s,PORT:%s,IPMODE:%s,", newIP, newPort, newIpMode);
        DataUtils.Pack spec = DataUtils.unPack(modifyIp);
        int updateTotalPack = spec.totalPack;
        int updateCrcValue = spec.crc;
        upAllPack = spec.pack;
        // Must be set before the command is sent, so the device's pack requests are answered from
        // upAllPack and not from the firmware packs.
        isModify = true;
        sendUpdateTransmissionCommand(ScooterCommand.TRANSMISSION_CONFIG, updateTotalPack, updateCrcValue, deviceType, updateKey);
    }

    /**
     * 修改APN
     */
    final void modifyApn(String newAPN, String newUSER, String newPW, String newApnMode) {
        // Same flow as modifyIp, with a string such as "APN:x,USER:y,PW:z,APNMODE:1,".
        String modifyApn = String.format("APN:%s,USER:%s,PW:%s,APNMODE:%s,", newAPN, newUSER, newPW, newApnMode);
        DataUtils.Pack spec = DataUtils.unPack(modifyApn);
        int updateTotalPack = spec.totalPack;
        int updateCrcValue = spec.crc;
        upAllPack = spec.pack;
        isModify = true;
        sendUpdateTransmissionCommand(ScooterCommand.TRANSMISSION_CONFIG, updateTotalPack, updateCrcValue, deviceType, updateKey);
    }


    /**
     * 按MAC扫描蓝牙设备
     */
    private void searchQrCode() {
        String deviceMac = etScanMac.getText().toString();
        // Scans for the typed MAC with a 20000 timeout, twice the 10000 used after a QR lookup. A
        // hit connects in onScanBLEDeviceCallBack, and a miss ends in onScanBLEDeviceNotCallBack.
        startScanBLEDevice(deviceMac, 20000);
        dialogUtils.showLoadDialog();
    }

    /**
     * 扫描二维码
     */
    private void toScanQrActivity() {
        // The camera permission is asked for first. If denied, only a hint appears and the scanner
        // does not open.
        PermissionUtils.permission(PermissionConstants.CAMERA).callback(new PermissionUtils.SimpleCallback() {
            @Override
            public void onGranted() {
                startActivityForResult(new Intent(NBCableScooterToolActivity.this, CaptureActivity.class), 1002);
            }

            @Override
            public void onDenied() {
                dialogUtils.showHint(getString(R.string.no_camera_permission));
            }
        }).request();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the 1002 QR request with RESULT_OK is handled. A cancelled scan is ignored.
        if (requestCode == 1002 && resultCode == RESULT_OK) {
            String content = data.getStringExtra("extra_scan_content");
            if (TextUtils.isEmpty(content)) {
                dialogUtils.showHint(getString(R.string.qr_code_empty));
                return;
            }

            // The raw content is shown as is. The parsed code is the key into the downloaded
            // QR-to-MAC map.
            String parseQR = QRUtils.parseQRContent(content);
            etQrContent.setText(content);
            etQrCode.setText(parseQR);

            HashMap<String, XmDevice> macNumMap = ossUtils.getMacNumMap();
            // An empty map means the file is not loaded, which is reported separately from a code
            // that has no entry.
            if (macNumMap.isEmpty()) {
                dialogUtils.showHint(getString(R.string.no_qr_code_file_downloaded));
                return;
            }

            XmDevice xmDevice = macNumMap.get(parseQR);

            // A match fills the MAC field and scans for it with a 10000 timeout. Connection then
            // follows the same scan callbacks as the search button.
            if (xmDevice != null) {
                etScanMac.setText(xmDevice.getMac());
                startScanBLEDevice(xmDevice.getMac(),10000);
                dialogUtils.showLoadDialog();
            } else {
                dialogUtils.showHint(getString(R.string.no_associated_device_found));
            }
        }
    }


    /**
     * 日志数据回调
     */

    @Override
    protected void onBLEScooterLogData(byte[] data) {
        Log.i(TAG, "onBLEScooterLogData: " + PrintUtil.toHexString(data));
        // Frames starting with 0xA3 0xA4 are logged as hex and then dropped, so they never reach
        // the log buffer.
        if ((data[0] & 0xFF) == 0xA3 && (data[1] & 0xFF) == 0xA4) {
            return;
        }

        // The payload is read as text with the platform's default charset.
        String value = new String(data);
        Log.e(TAG, "日志接收 => " + value);
        // Text is buffered only after the log button set the flag, each chunk followed by CRLF.
        // Otherwise it is only written to logcat.
        if (!TextUtils.isEmpty(value) && isClickGetLogInfo) {
            if (logInfo == null) logInfo = new StringBuffer();
            logInfo.append(value);
            logInfo.append("\r\n");
        }

        // The first non-empty chunk opens the log dialog and starts the countdown. While the
        // dialog is showing, later chunks only append and do not restart the timer.
        if (!dialogUtils.logDialog.isShowing() && isClickGetLogInfo && !TextUtils.isEmpty(logInfo)) {
            timeCount.start();
            dialogUtils.logDialog.show();
        }
    }

    /**
     * 更新传输回调
     */
    @Override
    protected void onBLEScooterTransmission(int pack, int updateState) {
        // The device asks for a pack index. The pack array is upAllPack for config changes and
        // ossUtils.upAllPack for firmware.
        byte[][] updatePack = upAllPack;
        if (!isModify) updatePack = ossUtils.upAllPack;
        Log.e(TAG, "upAllPack.length = " + updatePack.length + " pack= " + pack);
        // The pack is sent before the progress update, so the dialog shows pack out of the array
        // length.
        sendTransmissionData(pack, updatePack[pack]);
        dialogUtils.showFwProgressDialog(pack, updatePack.length);

        // Example with 3 packs: for packs 0 and 1 the upgrade dialog is shown if hidden. Pack 2 is
        // the last: it closes the dialog and ends the transfer.
        if (pack != updatePack.length - 1 && !dialogUtils.firmwareUpgradDialog.isShowing()) {
            dialogUtils.firmwareUpgradDialog.show();
        } else if (pack == updatePack.length - 1) {
            if (dialogUtils.firmwareUpgradDialog.isShowing()) dialogUtils.firmwareUpgradDialog.dismiss();
            else {
                Log.d(TAG, "最后一包重复回调, 忽略");
                return;
            }

            // For a config change, firmware info is re-read 1000 ms later so the dialogs and
            // tvFwInfo show the new values. The upgrade branch is skipped.
            if (isModify) {
                Log.d(TAG, "修改IP成功");
                isModify = false;
                handler.postDelayed(() -> {
                    sendGetFirmwareInfo();
                    isGetFwInfo = true;
                },1000);
                ToastUtil.showShortToast(getString(R.string.modify_success));
                return;
            } else isUpdateFirmware = true;
            // A firmware transfer marks isUpdateFirmware, so the next key and firmware-info
            // replies compare versions. The reconnect is queued 10000 ms out.
            showProgress(getString(R.string.please_wait_while_upgrading));

            Message message = Message.obtain();
            message.what = CONNECTION_BLE;
            handler.sendMessageDelayed(message, 10000);
        }
    }

    /**
     * @param deviceId 设备id, 0x21 电池锁
     * @param type 2 超时、16 锁定、17 解锁
     */
    @Override
    protected void onBLEControlExtraDevice(int deviceId, int type) {
        Log.d(TAG, "电池锁控制回调: " + deviceId + ", " + type);
        // Only device 0x21 (battery lock) updates the text. Type 2, 16 and 17 map to timeout,
        // locked and unlocked. Other types are only logged.
        if (deviceId == 0x21) {
            if (type == 2) {
                tvBatteryLockInfo.setText(getString(R.string.battery_lock_info) + getString(R.string.timeout));
            } else if (type == 16) {
                tvBatteryLockInfo.setText(getString(R.string.battery_lock_info) + getString(R.string.lock_state));
            } else if (type == 17) {
                tvBatteryLockInfo.setText(getString(R.string.battery_lock_info) + getString(R.string.unlock_state));
            }
        }
    }

    /***
     *   固件信息回调
     * @param pack
     */
    @Override
    protected void onBLEScooterFWData(int pack) {
        super.onBLEScooterFWData(pack);
        Log.d(TAG, "设备类型: " + deviceType + ", pack" + pack);
        // Asks for the next firmware-detail pack (pack + 1), so the replies walk through the packs
        // one at a time.
        sendGetFirwareInfoDetail(pack + 1, deviceType);
    }

    /***
     *   固件信息回调
     * @param firmwareInfo
     */
    @Override
    protected void onBLEScooterFirmwareData(String firmwareInfo, byte[] originData) {
        Log.e("固件信息", firmwareInfo);
        // A pending battery-info request consumes this reply as a hex dump and returns before any
        // parsing or version tracking.
        if (isGetBatteryInfo) {
            String battery = PrintUtil.toHexString(originData);
            tvBatteryInfo.setText(getString(R.string.battery_info_content) + battery);
            isGetBatteryInfo = false;
            return;
        }

        if (isGetFwInfo) {
            StringBuilder fwInfo = new StringBuilder();
            StringBuilder fwInfoOther = new StringBuilder();
            HashMap<String, String> infoMap = new HashMap<>();
            fwInfo.append(getString(R.string.fw_info));
            fwInfo.append("\n");
            String[] split = firmwareInfo.split(",");
            for (String s : split) {
                String[] keyValue = s.split(":");
                if (keyValue.length == 2) {
                    infoMap.put(keyValue[0], keyValue[1]);
                } else if (keyValue.length == 1) {
                    infoMap.put(keyValue[0], "");
                }
            }

            // The map is unordered, so the line order in tvFwInfo depends on HashMap iteration
            // order.
            for (HashMap.Entry<String, String> entry : infoMap.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();

                if ("USER".equals(key)) user = value;
                else if ("PW".equals(key)) pw = value;
                else if ("APNMODE".equals(key)) apnMode = value;

                // Network and identity keys are cached where needed and shown one per line. USER,
                // PW and APNMODE are cached above but fall through to the comma-separated "other"
                // line.
                if ("APN".equals(key) || "IP".equals(key) || "ICCID".equals(key) || "IMEI".equals(key) || "PORT".equals(key) || "IPMODE".equals(key) || "VERSION".equals(key)) {
                    if ("IP".equals(key)) ip = value;
                    else if ("PORT".equals(key)) port = value;
                    else if ("IPMODE".equals(key)) ipMode = value;
                    else if ("APN".equals(key)) apn = value;
                    else if ("VERSION".equals(key)) version = value;
                    fwInfo.append(key);
                    fwInfo.append(":");
                    fwInfo.append(value);
                    fwInfo.append("\n");
                    continue;
                }

                // POWER is shown under the localized label instead of its raw key.
                if ("POWER".equals(key)) {
                    fwInfoOther.append(getString(R.string.iot_power));
                    fwInfoOther.append(":");
                    fwInfoOther.append(value);
                    fwInfoOther.append(", ");
                    continue;
                }

                fwInfoOther.append(key);
                fwInfoOther.append(":");
                fwInfoOther.append(value);
                fwInfoOther.append(", ");
            }

            // The dialogs get the cached values even when a key was missing from this reply, so
            // old values can remain.
            if (dialogUtils.modifyIPDialog!=null){
                dialogUtils.modifyIPDialog.syncIp(ip, port, ipMode);
            }

            if (dialogUtils.modifyAPNDialog!=null){
                dialogUtils.modifyAPNDialog.syncAPN(apn, user, pw, apnMode);
            }

            tvFwInfo.setText(fwInfo.append(fwInfoOther).toString());

            // Clearing the flag means a later unrequested reply skips the parsing block.
            isGetFwInfo = false;
            // The read on the first connection and the one after an upgrade go on to the version
            // tracking below.
            if (!isFirstConnect && !isUpdateFirmware) return;
            isUpdateFirmware = false;
        }
        // Takes the first VERSION entry: on the first connection it becomes the baseline,
        // otherwise it is the candidate for comparison.
        String[] split = firmwareInfo.split(",");
        for (String s : split) {
            String[] keyValue = s.split(":");
            Log.i(TAG, "onBLEScooterFirmwareData: 0=" + keyValue[0]);
            Log.i(TAG, "onBLEScooterFirmwareData:   size =" + keyValue.length);
            if ("VERSION".equals(keyValue[0])) {
                if (isFirstConnect) {
                    isFirstConnect = false;
                    oldFirmwareVersion = keyValue[1];
                    break;
                } else {
                    tempFirmwareVersion = keyValue[1];
                    break;
                }
            }
        }

        // A candidate that differs from the baseline means the upgrade took and shows the success
        // toast. An equal version shows the failure toast. The progress dialog closes in both
        // cases.
        if (!TextUtils.isEmpty(tempFirmwareVersion)) {
            if (!oldFirmwareVersion.equals(tempFirmwareVersion)) {
                ToastUtil.showLongToast(getString(R.string.update_successed));
            } else {
                ToastUtil.showLongToast(getString(R.string.upgrade_unsuccessful));
            }
        }
        dismissProgress();
    }

    /***
     *   注册通知
     */
    @Override
    protected void onBLEWriteNotify() {
        Log.i(TAG, "onBLEWriteNotify: 注册通知   OK");
        Log.i(TAG, "onBLEWriteNotify: sendGetKeyCommand");
        // Notify registration is the point where commands can be answered, so the key from the
        // input field or settings is sent now. The reply comes back in onBLEGetKey or
        // onBLEGetKeyError.
        sendGetKeyCommand(deviceKey);
    }

    /**
     * 断开连接回调
     */

    @Override
    protected void onBLEDisconnected() {
        // Resets the label with an empty MAC and the "disconnect" text.
        String format = String.format("%s=%s," + getString(R.string.disconnect), getString(R.string.select_mac), "");
        tvMac.setText(format);

        if (isClickDisconnectScooter){
            ToastUtil.showLongToast(getString(R.string.dis_connect));
            isClickDisconnectScooter = false;
        }


        // A disconnect during the upgrade dialog closes it and tells the user the upgrade was
        // interrupted.
        if (dialogUtils.firmwareUpgradDialog.isShowing()) {
            dialogUtils.firmwareUpgradDialog.dismiss();
            dialogUtils.showHint(getString(R.string.firmware_upgrade_disconnect));
        }

        dialogUtils.hideLoadDialog();
        tvPower.setText(getString(R.string.scooter_battery));
        // Stops polling and clears firmware and battery text and flags, so a stale request is not
        // matched to the next connection. The command panel is hidden until the next key.
        handler.removeCallbacks(getPowerRunnable);
        tvFwInfo.setText("");
        tvBatteryInfo.setText(getString(R.string.battery_info_content));
        isGetBatteryInfo = false;
        isGetFwInfo = false;
        vgItem.setVisibility(View.GONE);
    }

    /**
     * 设备KEY回调（MAC地址，设备KEY）
     */
    @Override
    protected void onBLEGetKey(String mac, byte key) {
        // First command after the key: out-lock code 1, the same code the bloom-unlock action
        // sends.
        sendOutLockControl(1);

        String sbMac = String.format("%s=%s," + getString(R.string.connect), getString(R.string.select_mac), mac);
        tvMac.setText(sbMac);
        Log.i(TAG, "onBLEGetKey: 获取到KEY");
        dismissProgress();
        dialogUtils.hideLoadDialog();
        Toast.makeText(this, getString(R.string.device_connection), Toast.LENGTH_SHORT).show();

        // Firmware info is read only on the first connection (baseline version) or after an
        // upgrade (new version to compare). A plain reconnect skips it.
        if (isUpdateFirmware || isFirstConnect) {
            sendGetFirmwareInfo();
            isGetFwInfo = true;
        }
        // Removing before posting keeps a single polling chain. It starts 1000 ms after the key,
        // then repeats every 60 s.
        handler.removeCallbacks(getPowerRunnable);
        handler.postDelayed(getPowerRunnable,1000);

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
        Log.d(TAG, "获取滑板车信息: power=" + power + ", speedMode=" + speedMode + ", speed" + speed + ", mileage=" + mileage + ", prescientMileage=" + prescientMileage);
        // Shows the reported power as a percentage, e.g. 87 → "<scooter_battery>: 87%".
        tvPower.setText(getString(R.string.scooter_battery) + ": " + power + "%");
    }



    /**
     * Requests scooter info, then re-posts itself every 60000 ms until a removeCallbacks call
     * stops it.
     */
    private Runnable getPowerRunnable = new Runnable() {
        @Override
        public void run() {
            sendGetScooterInfo();
            // 每60秒执行一次
            handler.postDelayed(this, 60 * 1000);
        }
    };

    /*****
     * 扫描到连接设备
     * @param device
     */
    @Override
    protected void onScanBLEDeviceCallBack(BluetoothDevice device) {
        Log.i(TAG, "onScanBLEDeviceCallBack: 扫描到设备");
        Log.i(TAG, "onScanBLEDeviceCallBack: name=" + device.getName());
        Log.i(TAG, "onScanBLEDeviceCallBack: address=" + device.getAddress());
        Toast.makeText(this, getString(R.string.scan_to_device), Toast.LENGTH_SHORT).show();
        // Connects as soon as the scan reports the device. The loading dialog stays until the key
        // or an error.
        connectScooter(device.getAddress());
    }

    /*****
     * 未扫描到连接设备
     * @param mac
     */
    @Override
    protected void onScanBLEDeviceNotCallBack(String mac) {
        // Scan timeout: shows the hint and closes both the loading and progress dialogs, including
        // the one left by an upgrade reconnect.
        dialogUtils.showHint(getString(R.string.no_device_scanned));
        dialogUtils.hideLoadDialog();
        dismissProgress();
    }

    @Override
    protected void onBLECommandError(int code) {
        super.onBLECommandError(code);
        // Code 0x0004 gets its own "does not respond" message. Any other code is shown with its
        // number.
        if (code == 0x0004){
            Toast.makeText(this, getString(R.string.does_not_respond), Toast.LENGTH_SHORT).show();
        }else {
            Toast.makeText(this, getString(R.string.instruction_error) + code, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onBLEGetKeyError() {
        // Key rejected: the link is dropped, and a still-open upgrade dialog is closed so it does
        // not wait for packs.
        sendDisconnectScooter();
        dialogUtils.showHint(getString(R.string.get_key_error));
        dialogUtils.hideLoadDialog();
        if (dialogUtils.firmwareUpgradDialog.isShowing()) {
            dialogUtils.firmwareUpgradDialog.dismiss();
        }
    }

    /**
     * 关锁响应
     */
    @SuppressLint({"SetTextI18n", "StringFormatInvalid"})
    @Override
    protected void onBLEScooterCloseCallBack(int closeStatus, long closeDuration, long closeMileage) {
        // Shows status, duration and mileage, then acknowledges the close report. Only status 1
        // shows the "locked" toast.
        tvOpenInfo.setText(String.format(getString(R.string.Lock_status), closeStatus, closeDuration, closeMileage));
        // 发响应
        sendCloseResponseCommand();
        if (closeStatus == 1) {
            ToastUtil.showLongToast(getString(R.string.locked_successfully));
        }
    }


    /**
     * 开锁响应
     */
    @SuppressLint({"SetTextI18n", "StringFormatInvalid"})
    @Override
    protected void onBLEScooterOpenCallBack(int openStatus, long openStatusDuration) {
        // Shows status and duration, then acknowledges the open report. Only status 1 shows the
        // "unlocked" toast.
        tvOpenInfo.setText(String.format(getString(R.string.unlock_status), openStatus, openStatusDuration));
        //发响应
        sendOpenResponseCommand();
        if (openStatus == 1) {
            ToastUtil.showLongToast(getString(R.string.unlocked_successfully));
        }
    }



    @Override
    public boolean addRcDestroy(Disposable d) {
        // Accepts disposables only between onCreate and onDestroy. Outside that window it throws
        // IllegalStateException instead of dropping the disposable.
        if (disposablesDestroy == null) {
            throw new IllegalStateException(
                    "addUtilDestroy should be called between onCreate and onDestroy");
        }else {
            disposablesDestroy.add(d);
        }
        return true;
    }

    @Override
    public void remove(Disposable disposable) {
        // After onDestroy the container is null, so a late remove throws.
        if (disposablesDestroy == null) {
            throw new IllegalStateException(
                    "remove should not be called after onDestroy");
        }
        disposablesDestroy.remove(disposable);
    }

    @Override
    public void showProgress(String message) {
        // Non-cancelable progress dialog used during upgrade reconnects and log upload.
        // dismissProgress closes it.
        MyHttpLoadingDialog.show(this,false,message);
    }

    @Override
    public void dismissProgress() {
        MyHttpLoadingDialog.cancel();
    }
}
