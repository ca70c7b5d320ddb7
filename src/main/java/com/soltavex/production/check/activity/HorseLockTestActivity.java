/*
 * Runs a bench test screen for one BLE lock device at a time. A code typed in or scanned from a QR
 * is looked up in the device table that OssUtils downloads, and the matching MAC is connected
 * through BLEBikeServiceProxy. After notifications are enabled, the activity requests a key with
 * the stored device key; onGetKey then starts a lock-status poll and a firmware-info read and
 * shows the control panel. Buttons send unlock, settings, external-control, config-modify,
 * firmware-upgrade and log-capture commands, and every reply comes back through the one
 * OnBLEListener. One Handler owns all timed work: the status poll, the info-dialog refresh, the
 * post-upgrade reconnect and the log-upload results.
 */
package com.soltavex.production.check.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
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
import com.soltavex.production.check.dialog.ExternalControlDialog;
import com.soltavex.production.check.dialog.ModifyAPNDialog;
import com.soltavex.production.check.dialog.ModifyIPDialog;
import com.soltavex.production.check.dialog.ScanDialog;
import com.soltavex.production.check.dialog.SpeedLimitDialog;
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
 * Click handlers set the flag fields below and listener callbacks clear them, so their values
 * depend on the order in which commands and replies arrive on the connection.
 */
public class HorseLockTestActivity extends BaseActivity {
    @BindView(R.id.et_qr_content)
    EditText etQrContent;
    @BindView(R.id.btn_external_control)
    TextView btnExternalControl;
    /**
     * Set when getOpenKey is sent and cleared by onGetKey or onDisconnect. onGetDataTimeout reads
     * it to tell whether a timeout happened during the key exchange, and disconnects only in that
     * case.
     */
    private boolean isGetKey;
    private DialogUtils dialogUtils;
    @BindView(R.id.et_scan_mac)
    EditText etScanMac;
    @BindView(R.id.btn_scan_device)
    TextView btnScanDevice;
    @BindView(R.id.et_qr_code)
    EditText etQrCode;
    @BindView(R.id.btn_scan)
    TextView btnScan;
    @BindView(R.id.btn_search)
    Button btnSearch;
    @BindView(R.id.vg_item)
    LinearLayout vgItem;
    @BindView(R.id.btn_unlock)
    TextView btnUnlock;
    @BindView(R.id.tv_open_info)
    TextView tvOpenInfo;
    /**
     * Holds the packs built by modifyIp or modifyApn; onLockInfoModify sends them by index as the
     * device asks for each one. It stays null until one of those methods has run.
     */
    private byte[][] modifyPacks;
    /**
     * Set from the onLockOpen result and from onGetLockStatus, and cleared by onLockClose and
     * onDisconnect. While it is true, the unlock and reset buttons only show a toast.
     */
    private boolean isUnlock;
    BLEBikeServiceProxy bikeServiceProxy;
    @BindView(R.id.btn_reset)
    TextView btnReset;
    @BindView(R.id.btn_fw_info)
    TextView btnFwInfo;
    @BindView(R.id.tv_mac)
    TextView tvMac;
    @BindView(R.id.tv_power)
    TextView tvPower;
    @BindView(R.id.tx_fw_info)
    TextView txFwInfo;
    @BindView(R.id.tv_file)
    TextView tvFile;
    @BindView(R.id.et_imei)
    EditText etImei;
    @BindView(R.id.btn_upgrade)
    TextView btnUpgrade;
    @BindView(R.id.et_device_key)
    EditText etDeviceKey;
    @BindView(R.id.btn_back)
    ImageButton btnBack;
    @BindView(R.id.btn_disconnect)
    TextView btnDisconnect;
    @BindView(R.id.btn_close)
    TextView btnClose;
    @BindView(R.id.btn_low_speed)
    TextView btnLowSpeed;
    @BindView(R.id.btn_medium_speed)
    TextView btnMediumSpeed;
    @BindView(R.id.btn_high_speed)
    TextView btnHighSpeed;
    @BindView(R.id.btn_light_on_tv)
    TextView btnLightOn;
    @BindView(R.id.btn_light_off_tv)
    TextView btnLightOff;
    @BindView(R.id.btn_get_electric_car_information)
    TextView btnGetElectricCarInformation;
    /**
     * Message code for the self-reposting one-second refresh of the vehicle information dialog.
     */
    private static final int HANDLER_ELECTRIC_CAR_INFORMATION = 100;
    /**
     * Non-cancelable progress shown while an unlock or reset is pending. Its isShowing state also
     * keeps a second command from being sent. onLockOpen, onGetDataTimeout and onDisconnect
     * dismiss it.
     */
    private ProgressDialog unlockDialog;
    /**
     * Firmware metadata loaded from ProductionSetting in initData; it is used only to build the
     * upgrade confirmation text.
     */
    private long firmwareDate;
    private String firmwareVersion;
    private String firmwareName;
    private String firmwareNode;
    @BindView(R.id.tx_carport_info)
    TextView txCarportInfo;
    @BindView(R.id.btn_log)
    TextView btnLog;
    @BindView(R.id.btn_speed_limit)
    TextView btnSpeedLimit;
    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.btn_modify_ip)
    TextView btnModifyIp;
    @BindView(R.id.btn_modify_apn)
    TextView btnModifyApn;
    private static final int REQUEST_CODE_PERMISSION_CAMERA = 1005;
    @BindView(R.id.btn_mul_upgrade)
    Button btnMulUpgrade;


    private String deviceKey;
    /**
     * Sent with the upgrade start command, every firmware-detail request and the config-modify
     * command.
     */
    private byte deviceType;
    private String filePath;
    private String fileName;
    private String lockFilePath;
    private String lockFileName;
    private String lockQrFileName;
    private String lockQrFilePath;
    /**
     * Passed to sendUpdateFirmwareCommand together with the pack count and CRC from ossUtils.
     */
    private String updateKey;
    private String qrFileUrl;
    private String lockFileUrl;
    private String tempDeviceType;
    private String customerId;
    private String bucket;
    /**
     * Filled by the parse in onGetFWInfoSuccess and pushed into the IP and APN dialogs. A key
     * missing from a reply leaves the earlier value in place.
     */
    private String user,pw,apn,ip,port;
    private String version;

    private String ipMode;
    private String apnMode;
    private OssService mOssService;
    /**
     * Four-minute log-capture window. It starts when the first log text arrives after the log
     * button, and its onFinish uploads the collected text.
     */
    private TimeCount timeCount;
    private long minutes;
    private long seconds;

    /**
     * Message codes handled by handler. The log upload callbacks post the two upload codes, and
     * the last firmware pack posts CONNECTION_BLE.
     */
    private final int UPLOAD_LOG_SUCCESS = 33;
    private final int UPLOAD_LOG_FAIL = 34;

    private final int CONNECTION_BLE = 53;

    /**
     * Collects log lines while isClickGetLogInfo is true. closeBle sets it to null, and onLog
     * creates a new buffer before appending again.
     */
    private StringBuffer logInfo = new StringBuffer();

    /**
     * Set by the log button and cleared in TimeCount.upload. onLog collects text and opens the log
     * dialog only while it is true.
     */
    private boolean isClickGetLogInfo = false;

    /**
     * Separates a disconnect the user asked for from any other one, so onDisconnect shows its
     * toast only in the first case.
     */
    private boolean isClickDisconnectScooter = false;

    private String  TAG = this.getClass().getSimpleName();

    /**
     * Shared source of the downloaded device table (getMacNumMap) and of the firmware data
     * upTotalPack, upCrcValue and upAllPack that the upgrade steps read.
     */
    private OssUtils ossUtils = new OssUtils();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_horse_lock);
        // Views must be bound before initView writes to them.
        ButterKnife.bind(this);
        // initView comes first because it creates dialogUtils, which initListener registers on and
        // which download in initData uses at once. bikeServiceProxy is created last, and the click
        // lambdas only reach it when a button is pressed.
        initView();
        initListener();
        initData();
        initService();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so the location prompt returns each time the screen comes back
        // while location services are off.
        if (!CommonUtils.isOpenLocService(this)) {
            GpsUtils.openGPSLocationHint(this);
        }

        // Permissions are checked on every resume, so the requests repeat for as long as they are
        // denied.
        getPermission();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelled first so onFinish cannot start a log upload after the screen has gone.
        timeCount.cancel();
        bikeServiceProxy.stop(this);
        // Tells the device to stop sending logs, drops the log buffer and disconnects.
        closeBle();
        dismissInfoDialog();
        // The info and status polls would otherwise keep reposting.
        handler.removeMessages(HANDLER_ELECTRIC_CAR_INFORMATION);
        handler.removeCallbacks(getPowerRunnable);
    }

    /**
     * Created as the activity's field, so its messages and posted runnables run on that thread.
     * The search and scan buttons call removeCallbacksAndMessages(null), which clears every
     * pending item here, the status poll included.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPLOAD_LOG_SUCCESS:
                    // Only the progress is dismissed here; the success or failure toast is shown
                    // in upload's onSuccess.
                    dismissProgress();

                    break;
                case UPLOAD_LOG_FAIL:
                    ToastUtil.showShortToast(getString(R.string.log_file_upload_fail));
                    dismissProgress();

                    break;
                // Posted ten seconds after the last firmware pack. It reconnects by running the QR
                // lookup again with whatever is in the code field at that moment.
                case CONNECTION_BLE:
                    dismissProgress();
                    searchQrCode();
                    break;
                case HANDLER_ELECTRIC_CAR_INFORMATION:
                    // Each run asks for fresh information and schedules the next one a second
                    // later. The loop stops only when removeMessages is called from the dialog's
                    // confirm button, from onDestroy or through removeCallbacksAndMessages.
                    bikeServiceProxy.getElectricCarInformation();
                    handler.sendEmptyMessageDelayed(HANDLER_ELECTRIC_CAR_INFORMATION, 1000);
                    break;
            }
        }
    };

    private void initView() {
        unlockDialog = new ProgressDialog(this);
        // The same dialog serves both the unlock and the reset buttons.
        unlockDialog.setMessage(getString(R.string.unlocking));
        unlockDialog.setCancelable(false);
        dialogUtils = new DialogUtils(this);

        // Produces "<select_mac>=<not_scanned>,<disconnect text>". The disconnect text is joined
        // into the format pattern itself, so any '%' in that resource would be read as a format
        // specifier.
        tvMac.setText(String.format("%s=%s,"+getString(R.string.disconnect), getString(R.string.select_mac), getString(R.string.not_scanned)));
        BleUtils.openBle(this);
        // 4 * 1000 * 60 = 240000 ms in total, ticking every 1000 ms, which gives 240 onTick calls
        // before onFinish.
        timeCount = new TimeCount(4 * 1000 * 60, 1000);
        tvTitle.setText(ProductionSetting.getCustomName());
    }

    private void initListener() {
        btnBack.setOnClickListener(v -> finish());

        btnMulUpgrade.setOnClickListener(v -> {
            startActivity(new Intent(HorseLockTestActivity.this,BikeMulUpgradeActivity.class));
        });

        // Works on the code field, not the MAC field. The MAC field is only used to skip a device
        // that is already connected.
        btnSearch.setOnClickListener((View v)-> {

            String mac = etScanMac.getText().toString();

            if (!BleUtils.isEnable()) {
                // When Bluetooth is off, it asks to turn it on and returns, so the button has to
                // be pressed again afterwards.
                BleUtils.openBle(this);
                return;
            }

            if (!TextUtils.isEmpty(mac) && bikeServiceProxy.isConnectedDevice(mac)) {
                ToastUtil.showShortToast(getString(R.string.connected));
                return;
            }
            // Drops the status poll, the info refresh and any pending post-upgrade reconnect
            // before a new connection starts.
            handler.removeCallbacksAndMessages(null);
            //连接
            searchQrCode();
        });

        // Connects to a device picked from a live BLE scan, bypassing the QR table. tvMac shows
        // the bare address until onGetKey rewrites it.
        btnScanDevice.setOnClickListener(v -> {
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

        btnScan.setOnClickListener(v -> {
            String mac = etScanMac.getText().toString();
            if (!TextUtils.isEmpty(mac) && bikeServiceProxy.isConnectedDevice(mac)) {
                // The current device is dropped before a new QR is scanned, so the next connection
                // starts clean.
                bikeServiceProxy.disconnect();
            }
            handler.removeCallbacksAndMessages(null);
            toScanQrActivity();
        });


        btnModifyIp.setOnClickListener(v -> {
            // The listener is set again on every click. onRefresh asks for firmware info, and the
            // reply reaches the dialog through syncIp in onGetFWInfoSuccess.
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

        btnModifyApn.setOnClickListener(v -> {
            // Same pattern as the IP dialog; the refreshed values reach it through syncAPN.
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

        btnUnlock.setOnClickListener(v -> {
            if (isUnlock) {
                ToastUtil.showShortToast(getString(R.string.unlocked));
                return;
            }
            try {
                // The isShowing check keeps repeated taps from sending a second command while one
                // is in flight.
                if (!unlockDialog.isShowing()) {
                    unlockDialog.show();
                    // Sends the current time in whole seconds, for example 12345678 ms gives
                    // 12345.
                    bikeServiceProxy.setOpenLock(System.currentTimeMillis() / 1000);
                }


            } catch (Exception e) {
                e.printStackTrace();
                ToastUtil.showShortToast(e.getMessage());
            }
        });

        btnReset.setOnClickListener(v -> {
            if (isUnlock) {
                ToastUtil.showShortToast(getString(R.string.unlocked));
                return;
            }
            try {
                if (!unlockDialog.isShowing()) {
                    unlockDialog.show();
                    // Goes through the same command and the same onLockOpen reply as unlock, but
                    // passes -1 in place of a timestamp.
                    bikeServiceProxy.setOpenLock(-1);
                }


            } catch (Exception e) {
                e.printStackTrace();
                ToastUtil.showShortToast(e.getMessage());
            }
        });

        btnFwInfo.setOnClickListener(v -> bikeServiceProxy.getFwInfo());

        btnUpgrade.setOnClickListener(v -> {
            String mac = etScanMac.getText().toString();

            // Requires a live connection to the exact MAC in the field and downloaded firmware
            // (upTotalPack not 0). Only then is the confirmation text built; confirming runs the
            // listener registered below.
            if (!bikeServiceProxy.isConnectedDevice(mac)) {
                ToastUtil.showShortToast(getString(R.string.connect_device_first));
                return;
            }

            if (ossUtils.upTotalPack == 0) {
                ToastUtil.showShortToast(getString(R.string.no_firmware_information));
                return;
            }
            StringBuilder str = new StringBuilder();
            str.append("version: ").append(firmwareVersion).append("\r\n");
            str.append("name: ").append(firmwareName);

            if (!TextUtils.isEmpty(firmwareNode)) {
                str.append("\r\n");
                str.append("node: ").append(firmwareNode);
            }
            str.append("\r\n");
            // The pattern puts Chinese year, month and day markers between the numbers.
            str.append("date: ").append(DateTimeUtil.formatDateTime(firmwareDate, "yyyy年MM月dd日 HH:mm"));

            dialogUtils.showFwUpgradeDialog(str.toString());
        });

        // Runs after the user confirms the upgrade dialog. The device then asks for each pack in
        // turn through onFwUpgradeTransmission.
        dialogUtils.setOnFwUpgradeListener(() -> {
            // Stops the status poll so its queries do not interleave with upgrade traffic.
            handler.removeCallbacks(getPowerRunnable);
            // Blocks the calling thread for 100 ms before the start command is sent.
            SystemClock.sleep(100);

            bikeServiceProxy.sendUpdateFirmwareCommand(ossUtils.upTotalPack, ossUtils.upCrcValue, deviceType, updateKey);

            Log.e(TAG, "upTotalPack => " + ossUtils.upTotalPack + "\r\nupCrcValue => "
                            + ossUtils.upCrcValue + "\r\ndeviceType => " + deviceType
                    );
        });

        btnLog.setOnClickListener(v -> {
            String mac = etScanMac.getText().toString();

            if (!bikeServiceProxy.isConnectedDevice(mac)) {
                ToastUtil.showShortToast(getString(R.string.connect_device_first));
                return;
            }

            // Must be set before the command is sent, because onLog drops any text that arrives
            // while this flag is false.
            isClickGetLogInfo = true;

            // The status poll is stopped during log capture and is not restarted here.
            handler.removeCallbacks(getPowerRunnable);

            bikeServiceProxy.sendLogInfo((byte)0);

        });

        btnClose.setOnClickListener(v -> bikeServiceProxy.shutdown());

        // Light on puts 2 and light off puts 1 in the first argument. The speed buttons put 1, 2
        // or 3 in the second argument, and every other position is 0.
        btnLightOn.setOnClickListener(v -> bikeServiceProxy.setting(2,0,0,0,0,0,0,0));

        btnLightOff.setOnClickListener(v -> bikeServiceProxy.setting(1,0,0,0,0,0,0,0));

        btnLowSpeed.setOnClickListener(v -> bikeServiceProxy.setting(0,1,0,0,0,0,0,0));

        btnMediumSpeed.setOnClickListener(v -> bikeServiceProxy.setting(0,2,0,0,0,0,0,0));

        btnHighSpeed.setOnClickListener(v -> bikeServiceProxy.setting(0,3,0,0,0,0,0,0));

        btnGetElectricCarInformation.setOnClickListener(v -> {
            bikeServiceProxy.getElectricCarInformation();
        });

        btnDisconnect.setOnClickListener(v -> {
            isClickDisconnectScooter = true;
            bikeServiceProxy.disconnect();
        });

        btnSpeedLimit.setOnClickListener(v -> {
            SpeedLimitDialog speedLimitDialog = new SpeedLimitDialog();

            // The three limits go into the last three positions, with zeros everywhere else.
            speedLimitDialog.setOnModifySpeedListener((slow, medium, fast) -> bikeServiceProxy.setting(0,0,0,0,0,slow,medium,fast));

            speedLimitDialog.show(getSupportFragmentManager(), "");
        });

        btnExternalControl.setOnClickListener(v -> {
            ExternalControlDialog externalControlDialog = new ExternalControlDialog();
            // The dialog is shown before its listener is set; each callback checks the connection
            // to the MAC field before sending its code.
            externalControlDialog.show(getSupportFragmentManager(),"ExternalControlDialog");
            externalControlDialog.setHideWheelLock(false);

            externalControlDialog.setOnExternalControlListener(new ExternalControlDialog.OnExternalControlListener() {
                @Override
                public void onBatteryUnlock() {
                    String mac = etScanMac.getText().toString();

                    if (!bikeServiceProxy.isConnectedDevice(mac)) {
                        ToastUtil.showShortToast(getString(R.string.connect_device_first));
                        return;
                    }

                    // The codes sent are 1 and 17 for the battery pair, 3 and 19 for the bloom
                    // pair, 2 and 18 for the wheel pair, and 8 for helmet unlock, which has no
                    // matching lock action.
                    bikeServiceProxy.outLockControl(1);
                }

                @Override
                public void onBatteryLock() {
                    String mac = etScanMac.getText().toString();

                    if (!bikeServiceProxy.isConnectedDevice(mac)) {
                        ToastUtil.showShortToast(getString(R.string.connect_device_first));
                        return;
                    }

                    bikeServiceProxy.outLockControl(17);
                }

                @Override
                public void onBloomUnlock() {
                    String mac = etScanMac.getText().toString();

                    if (!bikeServiceProxy.isConnectedDevice(mac)) {
                        ToastUtil.showShortToast(getString(R.string.connect_device_first));
                        return;
                    }

                    bikeServiceProxy.outLockControl(3);
                }

                @Override
                public void onBloomLock() {
                    String mac = etScanMac.getText().toString();

                    if (!bikeServiceProxy.isConnectedDevice(mac)) {
                        ToastUtil.showShortToast(getString(R.string.connect_device_first));
                        return;
                    }

                    bikeServiceProxy.outLockControl(19);
                }

                @Override
                public void onWheelUnlock() {
                    String mac = etScanMac.getText().toString();

                    if (!bikeServiceProxy.isConnectedDevice(mac)) {
                        ToastUtil.showShortToast(getString(R.string.connect_device_first));
                        return;
                    }

                    bikeServiceProxy.outLockControl(2);
                }

                @Override
                public void onWheelLock() {
                    String mac = etScanMac.getText().toString();

                    if (!bikeServiceProxy.isConnectedDevice(mac)) {
                        ToastUtil.showShortToast(getString(R.string.connect_device_first));
                        return;
                    }

                    bikeServiceProxy.outLockControl(18);
                }

                @Override
                public void onHelmetUnlock() {
                    String mac = etScanMac.getText().toString();

                    if (!bikeServiceProxy.isConnectedDevice(mac)) {
                        ToastUtil.showShortToast(getString(R.string.connect_device_first));
                        return;
                    }

                    bikeServiceProxy.outLockControl(8);
                }
            });
        });
    }

    private void initData() {

        // The device key is used later in onBLEWriteNotify to request the session key.
        deviceKey = ProductionSetting.getDeviceKey();

        Log.i("123456", "------------------------------------ ");
        deviceType = ProductionSetting.getDeviceType();
        updateKey = ProductionSetting.getUpdateKey();
        firmwareVersion = ProductionSetting.getFWVersion();
        firmwareName = ProductionSetting.getFWName();
        firmwareDate = ProductionSetting.getFWDate();
        firmwareNode = ProductionSetting.getFWDesc();
        // The device table and firmware are fetched on every creation of the screen.
        download();
    }

    private void initService() {
        bikeServiceProxy = new BLEBikeServiceProxy();
        // The service and characteristic UUIDs are set before start so the proxy knows which GATT
        // attributes to use.
        bikeServiceProxy.ser = GattAttributes.UUID_SERVICE;
        bikeServiceProxy.write = GattAttributes.UUID_CHARACTERISTIC_WRITE;
        bikeServiceProxy.notify = GattAttributes.UUID_CHARACTERISTIC_READ;
        bikeServiceProxy.start(this);
        // The listener is attached right after start; every reply handled by this screen arrives
        // through it.
        bikeServiceProxy.setOnBLEListener(listener);
    }

    private void download() {
        ossUtils.downloadFile(new OssUtils.OnOssFileDownloadListener() {
            @Override
            public void onStart() {
                Log.d(TAG, "开始下载");
                // A load dialog covers the download; both onSuccess and onError hide it.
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
                // The message is chosen in order: no network connection, then a failed ping, then
                // the text of a FileException, and otherwise the generic failure text.
                String message = getString(R.string.hint_download_fail);
                if (!NetworkUtils.isConnected()) {
                    message = getString(R.string.please_turn_on_cellular_data_or_wifi);
                } else if (!NetworkUtils.isAvailableByPing()) {
                    message = getString(R.string.the_network_environment_is_not_good);
                } else if (throwable instanceof FileException) {
                    message = throwable.getMessage();
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(HorseLockTestActivity.this);
                // Confirming retries the whole download, so each failure opens a new dialog.
                builder.setPositiveButton(R.string.confirm, (dialog, which) -> download())
                        .setMessage(message)
                        .create()
                        .show();
            }
        });
    }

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

        @Override
        public void onLockOpen(String mac, int result, long timestamp) {
            Log.d(TAG, "开锁");

            // When no key is held, only a toast is shown; no acknowledgment is sent, and
            // unlockDialog stays up until a timeout or disconnect closes it.
            String bleKey = bikeServiceProxy.getKey();
            if (TextUtils.isEmpty(bleKey)) {
                ToastUtil.showShortToast(getString(R.string.get_ble_key_fail));
            } else {
                tvOpenInfo.setText(String.format(getString(R.string.unlock_status), String.valueOf(result), String.valueOf(timestamp)));

                // Acknowledges the open report whatever the result.
                bikeServiceProxy.sendOpenResponse();

                if (result == 0) {
                    ToastUtil.showLongToast(getString(R.string.unlocked_successfully));
                }

                if (unlockDialog.isShowing()) {
                    unlockDialog.dismiss();
                }
                // A non-zero result leaves isUnlock false, so the unlock button can be used again.
                isUnlock = result == 0;
            }
        }

        @Override
        public void onLockClose(int result, int minute, long time) {
            Log.d(TAG, "关锁");
            // The reply is acknowledged and isUnlock cleared whatever the result; only result 0
            // shows the success toast.
            tvOpenInfo.setText(String.format(getString(R.string.Lock_status), String.valueOf(result), String.valueOf(time)));
            bikeServiceProxy.sendCloseResponse();
            if (result == 0) {
                ToastUtil.showLongToast(getString(R.string.locked_successfully));
            }
            isUnlock = false;
        }

        @Override
        public void onBLEWriteNotify() {
            Log.d(TAG, "启动通知, 获取key");

            // Starts the key exchange once notifications are enabled; onGetKey or onGetDataTimeout
            // ends it.
            bikeServiceProxy.getOpenKey(deviceKey);
            isGetKey = true;
        }

        @Override
        public void onGetKey() {
            Log.d(TAG, "获取到key, 启动定时获取设备信息任务");

            // Shows the MAC from the text field, not the address of the device that actually
            // connected.
            tvMac.setText(String.format("%s=%s,"+getString(R.string.connect), getString(R.string.select_mac), etScanMac.getText().toString()));

            isGetKey = false;
            dialogUtils.hideLoadDialog();
            Toast.makeText(HorseLockTestActivity.this,getString(R.string.device_connection),Toast.LENGTH_SHORT).show();
            // Removing the poll before posting it keeps a reconnect from running two polling
            // chains at once.
            handler.removeCallbacks(getPowerRunnable);
            // The first status query runs at 500 ms and then every 60 s; the firmware info read
            // follows at 1000 ms.
            handler.postDelayed(getPowerRunnable, 500);
            handler.postDelayed(() -> bikeServiceProxy.getFwInfo(), 1000);
            vgItem.setVisibility(View.VISIBLE);
        }

        @Override
        public void onGetLockStatus(int power, boolean hasOldData, long timestamp, boolean unlock) {
            Log.d(TAG, "获取马蹄锁状态: power: " + power + ", hasOld: " + hasOldData + ", timestamp: " + timestamp + ", isUnlock: " + unlock);
            // Power is reported in tenths, so 125 is shown as "12.5v".
            tvPower.setText(getString(R.string.power) + ": " + (power / 10.0) + "v");
            isUnlock = unlock;
        }

        @Override
        public void onGetOldData(int type, int count, long timestamp) {
            Log.d(TAG, "获取旧数据");
        }

        @Override
        public void onGetDataTimeout() {
            Log.d(TAG, "onGetDataTimeout: 超时");
            dialogUtils.hideLoadDialog();
            // A timeout while the key is pending counts as a failed connection and disconnects; a
            // pending unlock is reported separately below.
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
        public void onGetFWInfoSuccess(String fwInfo) {
            Log.d(TAG, "读取固件信息完毕: " + fwInfo);
            // Parses "KEY:VALUE" pairs separated by commas. For example "IP:host,PORT:9000,X:5"
            // lists IP and PORT on their own lines and then appends "X:5，". USER, PW and APNMODE
            // are stored but still fall into the joined remainder.
            String[] infos = fwInfo.split(",");
            StringBuffer fw = new StringBuffer();
            StringBuilder infoBuild = new StringBuilder();
            fw.append(getString(R.string.fw_info)).append("\n");
            String value, key;
            try {
                for (String info : infos) {
                    value = "";
                    // A pair with no colon gets an empty value, and with more than one colon only
                    // the text between the first two is kept, so "IP:a:b" stores "a".
                    String[] keyValue = info.split(":");

                    if (keyValue.length == 1) {
                        key = keyValue[0];
                    } else {
                        key = keyValue[0];
                        value = keyValue[1];
                    }
                    if("USER".equals(key)){
                        user = value;
                    } else if("PW".equals(key)){
                        pw = value;
                    }else if("APNMODE".equals(key)){
                        apnMode = value;
                    }

                    if ("APN".equals(key) || "IP".equals(key) || "IPMODE".equals(key)
                            || "ICCID".equals(key) || "IMEI".equals(key) || "PORT".equals(key)
                            || "VERSION".equals(key)) {
                        fw.append(info).append("\t").append("\n");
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
                    } else {
                        // Every other pair is joined with a full-width comma after the listed
                        // lines.
                        infoBuild.append(info).append("，");
                    }


                }
                fw.append(infoBuild);
                txFwInfo.setText(fw);

                // The dialogs receive the current field values even when the reply lacked those
                // keys.
                if (dialogUtils.modifyIPDialog != null) {
                    dialogUtils.modifyIPDialog.syncIp(ip, port, ipMode);
                }

                if (dialogUtils.modifyAPNDialog != null) {
                    dialogUtils.modifyAPNDialog.syncAPN(apn, user, pw, apnMode);
                }

            } catch (Exception e) {
                // Any parse failure shows the raw reply instead.
                txFwInfo.setText(fwInfo);
            }
        }

        @Override
        public void onGetFWInfoPack(int currentPack, int totalPack) {
            Log.d(TAG, "正在读取固件信息: totalPack = " + totalPack + ", currentPack = "+ currentPack);
            // The next detail pack requested is currentPack + 1.
            bikeServiceProxy.sendGetFirmwareInfoDetail(currentPack + 1, deviceType);
            // Shows progress as "current/total", for example "3/7".
            txFwInfo.setText(currentPack + "/" + totalPack);
        }

        @Override
        public void onFwUpgradeTransmission(int currentPack, int deviceType) {
            Log.d(TAG, "正在升级固件: totalPack = " + ossUtils.upTotalPack + ", currentPack = "+ currentPack + ", deviceType = " + deviceType);
            byte[][] bytes = ossUtils.upAllPack;
            // currentPack is the zero-based index the device asks for next, so it must stay below
            // upAllPack.length. The total used here comes from the array length, not from
            // upTotalPack.
            bikeServiceProxy.sendFwUpdatePackCommand(currentPack, bytes[currentPack]);
            int total = bytes.length;
            // The progress dialog takes the array length as its total. With 120 packs the total is
            // 120, and pack 119 is the last.
            dialogUtils.showFwProgressDialog(currentPack, total);
            if (currentPack != total - 1) {
                if (!dialogUtils.firmwareUpgradDialog.isShowing()) {
                    dialogUtils.firmwareUpgradDialog.show();
                }
            } else if (currentPack == total - 1) {
                // The end-of-upgrade command is scheduled 200 ms later, before the repeat check
                // below, so every last-pack callback schedules one.
                handler.postDelayed(() -> bikeServiceProxy.sendEndUpgradeMode(), 200);
                if (!dialogUtils.firmwareUpgradDialog.isShowing()) {
                    //最后一包 BLE数据
                    Log.d(TAG, "最后一包重复回调, 忽略");
                    return;
                }
                // Only the first last-pack callback reaches here; it switches to a wait progress
                // and queues the reconnect ten seconds later.
                dialogUtils.firmwareUpgradDialog.dismiss();
                showProgress(getString(R.string.please_wait_while_upgrading));
                //延迟10秒
                Message message = Message.obtain();
                message.what = CONNECTION_BLE;
                handler.sendMessageDelayed(message, 10 * 1000);

            }
        }

        @Override
        public void onLockInfoModify(int pack, int deviceType) {
            Log.d(TAG, "锁信息修改: pack = "+ pack + ", deviceType = " + deviceType);


            //发送包数据, 是从0开始的
            if (modifyPacks.length > pack) {
                // Sends the requested pack only when the index is in range; modifyPacks must
                // already hold packs from modifyIp or modifyApn.
                bikeServiceProxy.sendFwUpdatePackCommand(pack, modifyPacks[pack]);
            }

            // With 3 packs, the request for pack 2 is the last one. It shows success and re-reads
            // firmware info 500 ms later so the dialogs sync.
            if (modifyPacks.length - 1 == pack) {
                ToastUtil.showShortToast(getString(R.string.modify_success));
                handler.postDelayed(() -> bikeServiceProxy.getFwInfo(), 500);
            }
        }

        @Override
        public void serviceNoFind() {
            Log.d(TAG, "服务未发现");
            // A missing service ends the connection, and the hint explains why.
            dialogUtils.showHint(getString(R.string.service_no_found));
            bikeServiceProxy.disconnect();
        }

        @Override
        public void getElectricCarInformation(int electricQuantity, int gear, int speed, int odometer, int range) {
            String gears = getString(R.string.medium_speed);
            // Gears 1, 2 and 3 map to low, medium and high; any other value stays at medium.
            switch (gear) {
                case 1:
                    gears = getString(R.string.low_speed);
                    break;
                case 2:
                    gears = getString(R.string.medium_speed);
                    break;
                case 3:
                    gears = getString(R.string.high_speed);
                    break;
            }

            StringBuilder builder = new StringBuilder();
            // Speed is in tenths of km/h and both distances are in hundredths of a km, so speed
            // 253 shows 25.3 km/h and odometer 1234 shows 12.34 km.
            builder.append(getString(R.string.battery_percentage)).append(": ")
                    .append(electricQuantity).append("%\n")
                    .append(getString(R.string.current_mode)).append(": ")
                    .append(gears).append("\n")
                    .append(getString(R.string.current_speed)).append(": ")
                    .append(speed / 10.0).append("km/h\n")
                    .append(getString(R.string.riding_mileage)).append(": ")
                    .append(odometer / 100.0).append("km\n")
                    .append(getString(R.string.remaining_mileage)).append(": ")
                    .append(range / 100.0).append("km");

            showElectricCarInformation(builder);
        }

        @Override
        public void onLog(byte[] logData) {
            //接收到日志信息
            String log = new String(logData);

            Log.e(TAG, "日志接收 => "+log);

            if (!TextUtils.isEmpty(log) && isClickGetLogInfo) {
                if (logInfo == null) {
                    logInfo = new StringBuffer();
                }
                logInfo.append(log);
                logInfo.append("\r\n");
            }

            // The first non-empty text after the log button opens the dialog and starts the
            // four-minute timer; while the dialog shows, text is only appended.
            if (!dialogUtils.logDialog.isShowing() && isClickGetLogInfo && !TextUtils.isEmpty(logInfo)) {
                timeCount.start();
                dialogUtils.logDialog.show();
            }
        }

        @Override
        public void onDisconnect() {
            Log.d(TAG, "断开连接");
            // The MAC part is left empty after a disconnect.
            tvMac.setText(String.format("%s=%s,"+getString(R.string.disconnect), getString(R.string.select_mac), ""));

            // Both session flags are reset so a later connection starts its key exchange and
            // unlock state from scratch.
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
            // The status poll stops and the control panel is hidden.
            handler.removeCallbacks(getPowerRunnable);
            vgItem.setVisibility(View.GONE);
        }

        @Override
        public void outLockControl(int operationType, int returnStatus) {
            Log.d(TAG, "外部控制   操作类型 => "+operationType);
            Log.d(TAG, "外部控制   返回状态 => "+returnStatus);
        }

        @Override
        public void setting(int operationType) {
            Log.d(TAG, "设置指令   操作类型 => "+operationType);
        }

        // The transmission and gear callbacks from here down have empty bodies, so those replies
        // are ignored on this screen.
        @Override
        public void transmissionStatusReport(int backVoltage, int forwardVoltage, int currentGear, int gearStatus) {

        }

        @Override
        public void transmissionCurrentGear(int gear) {

        }

        @Override
        public void transmissionTotalGear(int result) {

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
        public void fineAdjustmentGear(int result) {

        }

        @Override
        public void transmissionGearValue(int result) {

        }

        @Override
        public void transmissionGearValueTwo(int result) {

        }
    };

    /**
     * Builds "IP:<ip>,PORT:<port>,IPMODE:<mode>," with a trailing comma, in the same key:value
     * form that onGetFWInfoSuccess parses. DataUtils.unPack splits it into packs with a CRC. The
     * command announces the pack count and CRC, and the device then requests each pack through
     * onLockInfoModify.
     */
    final void modifyIp(String ip, String port, String ipMode) {
        StringBuilder builder = new StringBuilder();
        builder.append("IP").append(":").append(ip).append(",")
                .append("PORT").append(":").append(port).append(",")
                .append(("IPMODE")).append(":").append(ipMode).append(",");

        DataUtils.Pack data = DataUtils.unPack(builder.toString());

        int totalPack = data.totalPack;
        int crc = data.crc;
        modifyPacks = data.pack;

        bikeServiceProxy.sendConfigModifyCommand(totalPack, crc, deviceType);
        // Blocks the calling thread for 100 ms after the command is sent.
        SystemClock.sleep(100);
    }

    /**
     * Builds "APN:<apn>,USER:<user>,PW:<pw>,APNMODE:<mode>," and sends it by the same pack flow as
     * modifyIp, without the pause afterwards.
     */
    final void modifyApn(String apn, String user, String pw, String apnMode) {
        StringBuilder builder = new StringBuilder();
        builder.append("APN").append(":").append(apn).append(",")
                .append("USER").append(":").append(user).append(",")
                .append(("PW")).append(":").append(pw).append(",")
                .append(("APNMODE")).append(":").append(apnMode).append(",");

        Log.d(TAG, "modify apn: " + builder.toString() );
        DataUtils.Pack data = DataUtils.unPack(builder.toString());

        int totalPack = data.totalPack;
        int crc = data.crc;
        modifyPacks = data.pack;

        bikeServiceProxy.sendConfigModifyCommand(totalPack, crc, deviceType);
    }

    /**
     * Each run queries lock status and reposts itself 60 s later. It stops only when removed, for
     * example on disconnect, before an upgrade, on log capture or in onDestroy.
     */
    private Runnable getPowerRunnable = new Runnable() {
        @Override
        public void run() {
            bikeServiceProxy.getLockStatus();
            handler.postDelayed(this, 60 * 1000);
        }
    };

    /**
     * A non-null builder marks that the information dialog and its refresh loop already exist.
     */
    private AlertDialog.Builder builder = null;
    private AlertDialog infoDialog = null;

    /**
     * The first call builds the dialog, shows it and starts the one-second refresh loop. Later
     * calls only replace the message and show it again if it was hidden. Confirming stops the loop
     * and discards both objects, so the next call starts a fresh loop.
     */
    private void showElectricCarInformation(StringBuilder information){
        if (this.builder == null) {
            this.builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.get_electric_car_information));
            builder.setCancelable(false);
            this.builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.removeMessages(HANDLER_ELECTRIC_CAR_INFORMATION);
                    dialog.dismiss();
                    dismissInfoDialog();
                }
            });
            this.builder.setMessage(information.toString());
            infoDialog = builder.create();
            infoDialog.show();

            handler.sendEmptyMessageDelayed(HANDLER_ELECTRIC_CAR_INFORMATION, 1000);
        } else {
            if (!infoDialog.isShowing()) {
                infoDialog.setMessage(information.toString());
                infoDialog.show();
            } else {
                infoDialog.setMessage(information.toString());
            }
        }
    }

    /**
     * Resetting both fields makes the next showElectricCarInformation build the dialog and start
     * the loop again.
     */
    private void dismissInfoDialog(){
        if(infoDialog != null){
            if(infoDialog.isShowing()){
                infoDialog.dismiss();
            }
            infoDialog = null;
            this.builder = null;
        }
    }


    /**
     * 4分钟倒计时
     */
    class TimeCount extends CountDownTimer {

        /**
         * Created once in initView with 240000 ms and a 1000 ms tick; onLog starts it.
         */
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);//参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onTick(long millisUntilFinished) {//计时过程显示
            // Example: 185000 ms left gives minutes = 3 and seconds = 5, shown as " 03:05". Only one
            // "0" is put before the minutes, so a total longer than 9 minutes 59 seconds would show
            // as "010:00".
            minutes = millisUntilFinished / 1000 / 60;
            seconds = millisUntilFinished / 1000 % 60;
            // Writes the remaining time into the log dialog's time view.
            dialogUtils.logInfoTimeTv.setText(getString(R.string.the_remaining_time)+" 0"+minutes + ":" + (seconds < 10 ? ("0" + seconds) : seconds));

        }

        @Override
        public void onFinish() {//计时完毕时触发

            // When the window ends, the collected log is uploaded.
            upload();
        }

        private void upload() {
            // Dismissing the dialog and clearing the flag stop further log text from being
            // collected.
            dialogUtils.logDialog.dismiss();
            isClickGetLogInfo = false;
            // An empty buffer only shows a toast, and nothing is uploaded.
            if (logInfo.length() > 0) {
                LogUpgradeUtils.uploadLogFile(ossUtils, logInfo.toString(), new LogUpgradeUtils.onLogUpgradeListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onProgress(String log) {

                    }

                    @Override
                    public void onSuccess(BaseBean baseBean) {
                        Message message = new Message();
                        message.what = UPLOAD_LOG_SUCCESS;
                        handler.sendMessage(message);

                        // The data is compared by its string form with "1.0"; any other value
                        // shows the failure toast.
                        if (baseBean.getData().toString().equals("1.0")) {
                            ToastUtil.showShortToast(getString(R.string.log_file_upload_succeeded));
                        } else {
                            ToastUtil.showShortToast(getString(R.string.log_file_upload_fail));
                        }

                        // On success the device stops sending logs, the buffer is dropped and the
                        // connection closed.
                        closeBle();
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissProgress();
                        Message message = new Message();
                        message.what = UPLOAD_LOG_FAIL;
                        handler.sendMessage(message);
                        Log.e(TAG, "日志上传失败");
                        AlertDialog.Builder builder;
                        builder = new AlertDialog.Builder(HorseLockTestActivity.this);
                        // Confirming calls upload again with the same buffer, since closeBle runs
                        // only on success.
                        builder.setPositiveButton(R.string.confirm, (dialog, which) -> upload())
                                .setMessage(getString(R.string.upload_fail))
                                .create()
                                .show();
                    }
                });

                Log.e(TAG, logInfo.toString());
            } else {
                ToastUtil.showShortToast(getString(R.string.log_empty));
            }

        }
    }

    /**
     * The order matters: the device is told to stop sending logs before the buffer is dropped and
     * the link is closed.
     */
    private void closeBle() {
        bikeServiceProxy.sendNoLogInfo();
        logInfo = null;
        bikeServiceProxy.disconnect();
    }

    /**
     * 根据条码查询设备进行连接
     */
    private void searchQrCode() {
        // The trimmed code must match a table key exactly. A hit fills the MAC and content fields
        // and connects unless that MAC is already connected, and a miss only shows a toast.
        String qrCode = etQrCode.getText().toString().trim();

        HashMap<String, XmDevice> macNumMap = ossUtils.getMacNumMap();
        XmDevice device = macNumMap.get(qrCode);

        boolean isFound = false;

        if (device != null) {
            isFound = true;

            etScanMac.setText(device.getMac().trim());
            etQrContent.setText(device.getId());

            //连接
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


    private void toScanQrActivity() {
        // Without camera permission, only the request is sent (code 1005); with it, the scanner
        // opens under request code 1002, which onActivityResult checks.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "getPermission: 没有照相权限");
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    REQUEST_CODE_PERMISSION_CAMERA);
        }else {
            startActivityForResult(new Intent(this, CaptureActivity.class), 1002);
        }
    }

    private void getPermission() {
        // Location is requested with code 2 whenever it is missing.
        if (ContextCompat.checkSelfPermission(HorseLockTestActivity.this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    HorseLockTestActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    2);
            Log.i(TAG, "getPermission: APP 没有定位权限");
        } else {
            Log.i(TAG, "getPermission: APP 有定位权限");
        }

        if (ContextCompat.checkSelfPermission(HorseLockTestActivity.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Storage is requested with code 1 only when no rationale is due, so after the user
            // refuses once with a rationale shown, it is not asked again.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(HorseLockTestActivity.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(HorseLockTestActivity.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE},
                        1);
            }
        } else {
            Log.i(TAG, "uploadLogFile: 有读写权限");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1002 && resultCode == RESULT_OK) {
            // The raw scan text goes into the content field and the parsed code into the code
            // field before the lookup.
            String content = data.getStringExtra("extra_scan_content");
            if (TextUtils.isEmpty(content)) {
                dialogUtils.showHint(getString(R.string.qr_code_empty));
                return;
            }

            String code = QRUtils.parseQRContent(content);
            etQrContent.setText(content);

            etQrCode.setText(code);

            HashMap<String, XmDevice> macNumMap = ossUtils.getMacNumMap();

            // An empty table means the device file was not downloaded, so there is nothing to look
            // up.
            if (macNumMap.isEmpty()) {
                dialogUtils.showHint(getString(R.string.no_qr_code_file_downloaded));
                return;
            }

            XmDevice device = macNumMap.get(code);
            if (device != null) {
                etScanMac.setText(device.getMac());

                if (bikeServiceProxy.isConnectedDevice(device.getMac())) {
                    ToastUtil.showShortToast(getString(R.string.connected));
                } else {
                    // Unlike searchQrCode, this path uses the MAC untrimmed, for both the field
                    // and the connection.
                    bikeServiceProxy.connect(device.getMac());
                    dialogUtils.showLoadDialog();
                }
            } else {
                dialogUtils.showHint(getString(R.string.no_associated_device_found));
            }
        }
    }
}
