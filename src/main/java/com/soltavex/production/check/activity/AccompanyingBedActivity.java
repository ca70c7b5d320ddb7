/*
 * Runs a production test screen for a Bluetooth scooter device. It finds the device by a typed
 * MAC, by a scan dialog, or by a QR code looked up in a file fetched through OssUtils, then
 * connects through the base service activity. Once connected, it sends light, lock, power, speed,
 * configuration and firmware commands. Replies come back through the onBLE overrides, which update
 * the views and a set of shared flags (isGetFwInfo, isGetBatteryInfo, isModify, isUpdateFirmware,
 * isFirstConnect) that decide how the next reply is read. A connection goes through scanning,
 * connecting, notification registration and a key request, then a firmware info read and power
 * polling. Transfers are sent one pack at a time as the device asks for each index.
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
 * Implements BaseImpl so network helpers can tie disposables to this screen's lifetime and show or
 * hide the shared loading dialog through showProgress and dismissProgress.
 */
public class AccompanyingBedActivity extends BaseScooterServiceActivity implements BaseImpl {
    private final String TAG = AccompanyingBedActivity.class.getSimpleName();
    @BindView(R.id.btn_scan_device)
    TextView btnScanDevice;//选择车菜单
    @BindView(R.id.btn_lantern_light_test)
    TextView btnLanternLightTest;
    @BindView(R.id.btn_rgb_light_test)
    TextView btnRgbLightTest;
    @BindView(R.id.btn_battery_lock_state)
    TextView btnBatteryLockState;//电池锁状态
    @BindView(R.id.btn_external_control)
    TextView btnExternalControl;//外部控制
    @BindView(R.id.btn_light_off)
    TextView btnLightOff;
    @BindView(R.id.btn_light_on)
    TextView btnLightOn;
    @BindView(R.id.btn_log)
    TextView btnLog;
    @BindView(R.id.btn_fw_info)
    TextView btnFwInfo;// 设备固件信息
    @BindView(R.id.btn_upgrade)
    TextView btnUpgrade;//固件升级
    @BindView(R.id.btn_open)
    TextView btnOpen;
    @BindView(R.id.btn_close)
    TextView btnClose;
    @BindView(R.id.btn_lock)
    TextView btnLock;
    @BindView(R.id.btn_unlock)
    TextView btnUnlock;
    @BindView(R.id.btn_scan)
    TextView btnScan;

    @BindView(R.id.btn_modify_apn)
    TextView btnModifyApn;
    @BindView(R.id.btn_modify_ip)
    TextView btnModifyIp;

    private static final int REQUEST_CODE_PERMISSION_CAMERA = 1005;//相机权限
    /**
     * 设置项
     */
    @BindView(R.id.btn_modify_speed_high)
    TextView btnModifySpeedHigh;


    @BindView(R.id.btn_battery_info)
    TextView btnBatteryInfo;

    @BindView(R.id.btn_back)
    ImageButton btnBack;
    @BindView(R.id.btn_disconnect)
    TextView btnDisconnect;
    @BindView(R.id.btn_mul_upgrade)
    Button btnMulUpgrade;

    @BindView(R.id.btn_low_speed)
    TextView btnLowSpeed;
    @BindView(R.id.btn_medium_speed)
    TextView btnMediumSpeed;
    @BindView(R.id.btn_high_speed)
    TextView btnHighSpeed;

    @BindView(R.id.et_scan_mac)
    EditText etScanMac;
    @BindView(R.id.et_qr_code)
    EditText etQrCode;
    @BindView(R.id.et_qr_content)
    EditText etQrContent;
    @BindView(R.id.vg_item)
    LinearLayout vgItem;
    @BindView(R.id.et_imei)
    EditText etImei;//输入imei
    @BindView(R.id.et_device_key)
    EditText etDeviceKey;//输入设备密匙

    @BindView(R.id.btn_search)
    Button btnSearch;//搜索

    @BindView(R.id.tv_mac)
    TextView tvMac;//设备信息
    @BindView(R.id.tv_battery_info)
    TextView tvBatteryInfo;//电池信息ok
    @BindView(R.id.tv_battery_lock_info)
    TextView tvBatteryLockInfo;
    @BindView(R.id.tv_fw_info)
    TextView tvFwInfo;
    @BindView(R.id.tv_title)
    TextView tvTitle;


    @BindView(R.id.tv_file)
    TextView tvFile;//二维码文件下载状态
    @BindView(R.id.tx_carport_info)
    TextView txCarportInfo;
    @BindView(R.id.tv_power)
    TextView tvPower;//电池电量百分比
    @BindView(R.id.tv_open_info)
    TextView tvOpenInfo;//开关状态

    private String version;//固件版本号
    private String user;
    private String pw;
    private String apnMode;
    private String ip;
    private String port;
    private String apn;
    private String ipMode;

    /**
     * Message codes for handler. The two upload codes only close the progress dialog.
     * CONNECTION_BLE is posted 10 s after the last firmware pack to start a new scan for the same
     * MAC.
     */
    private final int UPLOAD_LOG_SUCCESS = 33;//上传日志成功
    private final int UPLOAD_LOG_FAIL = 34;//上传日志失败
    private final int CONNECTION_BLE = 0x35;//连接蓝牙
    private DialogUtils dialogUtils;
    private CompositeDisposable disposablesDestroy;
    private String deviceKey;
    private byte deviceType;

    /**
     * Packs of the IP or APN configuration text built by modifyIp or modifyApn.
     * onBLEScooterTransmission reads them only while isModify is true and otherwise takes the
     * firmware packs held by ossUtils.
     */
    private byte[][] upAllPack;
    private TimeCount timeCount;
    private String updateKey;
    private long firmwareDate;
    private String firmwareName;
    private String firmwareNode;
    private String firmwareVersion;
    /**
     * Minutes and seconds left in the log collection window, recomputed on each countdown tick.
     */
    private long mm;
    private long ss;
    /**
     * Gathers log lines from the device while isClickGetLogInfo is set, each followed by CRLF.
     * closeBle sets it to null, and onBLEScooterLogData creates a new buffer when it finds null.
     */
    private StringBuffer logInfo = new StringBuffer();
    private boolean isClickGetLogInfo = false;
    /**
     * When set, the next firmware data reply is shown as battery info in hex instead of being
     * parsed. It is cleared after that one reply or on disconnect.
     */
    private boolean isGetBatteryInfo;
    boolean isGetFwInfo;//如果执行过该指令，就置为true
    /**
     * Set once the last firmware pack is sent. It makes the next key reply read firmware info
     * again and lets that reply reach the version comparison.
     */
    private boolean isUpdateFirmware = false;
    /**
     * True until the first VERSION value is read. That value becomes oldFirmwareVersion, and later
     * reads fill tempFirmwareVersion for the comparison.
     */
    private boolean isFirstConnect = true;
    private boolean isModify;//表示是修改服务器ip或APN
    private String oldFirmwareVersion;
    private String tempFirmwareVersion;

    private boolean isClickDisconnectScooter = false; // 是否是用户点击断开连接

    private OssUtils ossUtils = new OssUtils();//OSS工具类


    /**
     * ButterKnife must bind before initView and initListener touch the views. disposablesDestroy
     * is created here because addRcDestroy and remove throw while it is null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accompanying_bed);
        CommonUtils.add(this);
        ButterKnife.bind(this);
        disposablesDestroy = new CompositeDisposable();
        initView();
        initListener();
        initData();
    }

    /**
     * Runs on every resume, so the GPS hint and the location, storage and camera permission
     * request repeat each time the screen comes back to the front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        GpsUtils.openGPSLocationHint(this);

        PermissionUtils.permission(
                PermissionConstants.LOCATION,
                PermissionConstants.STORAGE,
                PermissionConstants.CAMERA)
                .request();
    }

    @Override
    protected void onDestroy() {
        // Disposables are released and the field nulled before super.onDestroy, so later
        // addRcDestroy or remove calls throw. After that, pending reconnects, power polls and
        // upload messages are dropped, the log timer stops, and closeBle sends the disconnect.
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
        // Status line in the form label=value followed by the disconnect text. Here the value is
        // the not-scanned text because no device is chosen yet.
        String format = String.format("%s=%s," + getString(R.string.disconnect), getString(R.string.select_mac), getString(R.string.not_scanned));
        tvMac.setText(format);
        //打开蓝牙
        BleUtils.openBle(this);
        // 240 000 ms in total with 1 000 ms ticks: the log dialog counts down four minutes one
        // second at a time, then uploads what was collected.
        timeCount = new TimeCount(1000 * 240, 1000);

        tvTitle.setText(ProductionSetting.getCustomName());
    }


    private void initListener() {
        btnBack.setOnClickListener(view -> finish());
        //批量升级
        btnMulUpgrade.setOnClickListener(view -> startActivity(new Intent(this, MulUpgradeActivity.class)));
        // 搜索并连接设备 ok
        btnSearch.setOnClickListener(
                view -> {
                    // The MAC in the text field is used here to skip a search when that device is
                    // already connected, and again inside searchQrCode as the scan target.
                    String mac = etScanMac.getText().toString();
                    // With Bluetooth off, the tap only asks to turn it on. The user must tap again
                    // to search.
                    if (!BleUtils.isEnable()) {
                        BleUtils.openBle(this);
                        return;
                    }

                    if (!TextUtils.isEmpty(mac) && isConnectedDevice(mac)) {
                        ToastUtil.showShortToast(getString(R.string.connected));
                        return;
                    }
                    // Clears every pending handler task, including a delayed reconnect and the
                    // power polling runnable, before the new scan. Polling restarts on the next
                    // key reply.
                    handler.removeCallbacksAndMessages(null);
                    searchQrCode();
                });

        //  选择车菜单 ok
        btnScanDevice.setOnClickListener(
                view -> {
                    ScanDialog dialog = new ScanDialog();
                    dialog.setOnScanListener(
                            device -> {
                                BluetoothDevice bluetoothDevice = device.getDevice();
                                tvMac.setText(bluetoothDevice.getAddress());
                                etScanMac.setText(bluetoothDevice.getAddress());
                                // A device picked from the list is connected directly without a
                                // new scan. The loading dialog stays up until a key reply, a key
                                // error or a disconnect hides it.
                                if (isConnectedDevice(bluetoothDevice.getAddress())) {
                                    ToastUtil.showShortToast(getString(R.string.connected));
                                } else {
                                    connectScooter(bluetoothDevice.getAddress());
                                    dialogUtils.showLoadDialog();
                                }
                            });
                    dialog.show(getSupportFragmentManager(), "ScanDialog");
                });
        //扫描二维码匹配并连接设备 ok
        btnScan.setOnClickListener(
                view -> {
                    // Any live connection to the shown MAC is dropped before a new QR code is
                    // scanned, so the result can connect to a different device.
                    String mac = etScanMac.getText().toString();
                    if (!TextUtils.isEmpty(mac)) {
                        if (isConnectedDevice(mac)) {
                            sendDisconnectScooter();
                        }
                    }
                    handler.removeCallbacksAndMessages(null);
                    // Pending handler tasks are cleared first. The camera scanner then opens with
                    // request code 1002, which onActivityResult checks.
                    toScanQrActivity();
                });
        //修改IP端口
        btnModifyIp.setOnClickListener(
                view -> {
                    // The listener is set again each time before showing. Refresh reads firmware
                    // info, and the reply refills the dialog through syncIp. Confirm sends the new
                    // IP settings as a configuration transfer.
                    dialogUtils.modifyIPDialog.setOnModifyIPListener(new ModifyIPDialog.OnModifyIPListener() {
                        @Override
                        public void onRefresh() {
                            //刷新二级固件信息
                            sendGetFirmwareInfo();
                            isGetFwInfo = true;
                        }

                        @Override
                        public void onModify(String ip, String port, String ipMode) {
                            //执行修改服务器逻辑
                            modifyIp(ip, port, ipMode);
                        }
                    });
                    //显示修改IP对话框
                    dialogUtils.modifyIPDialog.show(getSupportFragmentManager(), "ModifyIPDialog");
                });
        btnModifyApn.setOnClickListener(
                view -> {
                    // Same pattern as the IP dialog. Refresh reads firmware info, which reaches
                    // the dialog through syncAPN, and confirm starts the APN configuration
                    // transfer.
                    dialogUtils.modifyAPNDialog.setOnModifyAPNListener(new ModifyAPNDialog.OnModifyAPNListener() {
                        @Override
                        public void onRefresh() {
                            //刷新信息
                            sendGetFirmwareInfo();
                            isGetFwInfo = true;

                        }

                        @Override
                        public void onModify(String apn, String user, String pw, String apnMode) {
                            //执行修改服务器逻辑
                            modifyApn(apn, user, pw, apnMode);

                        }
                    });
                    //显示APN对话框
                    dialogUtils.modifyAPNDialog.show(getSupportFragmentManager(), "ModifyAPNDialog");
                });
        //开锁
        btnUnlock.setOnClickListener(view -> sendScooterOpenCommand(0));
        //锁车
        btnLock.setOnClickListener(view -> sendScooterCloseCommand());
        //断电
        btnClose.setOnClickListener(view -> sendPowerControl(ScooterCommand.ORDER_POWER, (byte) 1));
        //上电
        btnOpen.setOnClickListener(view -> sendPowerControl(ScooterCommand.ORDER_POWER, (byte) 2));
        //固件升级
        //进行固件信息查询 ok
        btnFwInfo.setOnClickListener(
                view -> {
                    // The flag sends the next firmware data reply down the parsing and display
                    // path, not only the version check.
                    sendGetFirmwareInfo();
                    isGetFwInfo = true;
                });
        //进行固件升级操作
        btnUpgrade.setOnClickListener(
                view -> {
                    // Upgrade needs a live connection to the shown MAC and a firmware with a
                    // nonzero pack count in ossUtils. Otherwise a toast names which one is
                    // missing.
                    if (!isConnectedDevice(etScanMac.getText().toString())) {
                        ToastUtil.showShortToast(getString(R.string.connect_device_first));
                        return;
                    }
                    if (ossUtils.upTotalPack == 0) {
                        ToastUtil.showShortToast(getString(R.string.no_firmware_information));
                        return;
                    }
                    // Builds the confirmation text from the settings loaded in initData. Version,
                    // name and update key go on separate CRLF lines, a node line is added only
                    // when firmwareNode is non-empty, and the release date comes last.
                    String fwInfo =
                            "version: "
                                    + firmwareVersion
                                    + "\r\nname: "
                                    + firmwareName
                                    + "\r\nupdateKey: "
                                    + updateKey;
                    if (!TextUtils.isEmpty(firmwareNode)) {
                        fwInfo += "\r\nnode: " + firmwareNode;
                    }
                    fwInfo += "\r\ndate: " + DateTimeUtil.formatDateTime(firmwareDate, "yyyy年MM月dd日 HH:mm");
                    dialogUtils.showFwUpgradeDialog(fwInfo);
                });

        //设置固件升级触发事件
        dialogUtils.setOnFwUpgradeListener(
                () -> {
                    //取消电量的获取
                    handler.removeCallbacks(getPowerRunnable);
                    // 延时 100ms 来停止定时任务
                    SystemClock.sleep(100);
                    // Before this point, power polling has been stopped and the UI thread paused
                    // 100 ms. isModify false makes onBLEScooterTransmission take packs from
                    // ossUtils.upAllPack rather than the configuration packs.
                    isModify = false;
                    sendUpdateFirmwareCommand(
                            ossUtils.upTotalPack, ossUtils.upCrcValue, deviceType, updateKey);
                    Log.e(
                            TAG,
                            "upTotalPack => "
                                    + ossUtils.upTotalPack
                                    + "\r\nupCrcValue => "
                                    + ossUtils.upCrcValue
                                    + "\r\ndeviceType => "
                                    + deviceType);
                });

        //日志获取
        btnLog.setOnClickListener(
                view -> {
                    if (!isConnectedDevice(etScanMac.getText().toString())) {
                        ToastUtil.showShortToast(getString(R.string.connect_device_first));
                        return;
                    }
                    // isClickGetLogInfo lets onBLEScooterLogData keep incoming lines. Power
                    // polling is stopped while the log is read.
                    isClickGetLogInfo = true;
                    handler.removeCallbacks(getPowerRunnable);
                    sendLogInfo(deviceType);
                });
        //车灯设置
        //打开车灯
        btnLightOn.setOnClickListener(view -> sendScooterSet(2, 0, 0, 0));
        //关闭车灯
        btnLightOff.setOnClickListener(view -> sendScooterSet(1, 0, 0, 0));
        //外部控制
        btnExternalControl.setOnClickListener(
                view -> {
                    // The dialog is shown before its listener is set. Each callback checks the
                    // connection again at the moment of the tap.
                    ExternalControlDialog dialog = new ExternalControlDialog();
                    dialog.show(getSupportFragmentManager(), "ExternalControlDialog");
                    dialog.setOnExternalControlListener(
                            new ExternalControlDialog.OnExternalControlListener() {
                                @Override
                                public void onBatteryUnlock() {
                                    String mac = etScanMac.getText().toString();
                                    if (!isConnectedDevice(mac)) {
                                        ToastUtil.showShortToast(getString(R.string.connect_device_first));
                                        return;
                                    }
                                    // Each lock code is the matching unlock code plus 16: battery
                                    // 1 and 17, wheel 2 and 18, bloom 3 and 19. The helmet has
                                    // only an unlock code, 8.
                                    sendOutLockControl(1);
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
                                    sendOutLockControl(3);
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

        //电池锁控制
        btnBatteryLockState.setOnClickListener(
                view -> {
                    // The battery lock label is written by onBLEControlExtraDevice for replies of
                    // type 0x21.
                    if (!isConnectedDevice(etScanMac.getText().toString())) {
                        ToastUtil.showShortToast(getString(R.string.connect_device_first));
                        return;
                    }
                    sendBatteryLockState();
                });
        //电池信息查询
        btnBatteryInfo.setOnClickListener(
                view -> {
                    if (!isConnectedDevice(etScanMac.getText().toString())) {
                        ToastUtil.showShortToast(getString(R.string.connect_device_first));
                        return;
                    }
                    sendGetBatteryInfo();
                    // As with the firmware info buttons, the flag is set right after sending. The
                    // next firmware data reply is then shown as battery hex.
                    isGetBatteryInfo = true;
                });

        //RGB灯测试
        btnRgbLightTest.setOnClickListener(
                view -> {
                    if (!isConnectedDevice(etScanMac.getText().toString())) {
                        ToastUtil.showShortToast(getString(R.string.connect_device_first));
                        return;
                    }
                    sendRGBLightTest();
                });

        //灯笼灯测试
        btnLanternLightTest.setOnClickListener(
                view -> {
                    if (!isConnectedDevice(etScanMac.getText().toString())) {
                        ToastUtil.showShortToast(getString(R.string.connect_device_first));
                        return;
                    }

                    // The dialog returns red, green, blue, white and mode values, which are passed
                    // unchanged to sendColorLight.
                    LanternControlDialog dialog = new LanternControlDialog();
                    dialog.setOnColorLightControlListener(
                            (red, green, blue, white, mode) -> {
                                sendColorLight(red, green, blue, white, mode);
                            });
                    dialog.show(getSupportFragmentManager(), "");
                });

        // 设置 弹窗设置
        btnModifySpeedHigh.setOnClickListener(
                view -> {
                    if (!isConnectedDevice(etScanMac.getText().toString())) {
                        ToastUtil.showShortToast(getString(R.string.connect_device_first));
                        return;
                    }
                    //打开设置对话框
                    ModifySpeedDialog dialog = new ModifySpeedDialog();
                    // Only the limit flag and the max speed change. The four middle arguments are
                    // sent as zero, and reset sends the same flag with a max speed of zero.
                    dialog.setOnModifySpeedListener(
                            new ModifySpeedDialog.OnModifySpeedListener() {
                                //确认修改
                                @Override
                                public void onModify(int maxSpeed, boolean isLimitOpen) {
                                    scooterConfig(
                                            isLimitOpen ? 1 : 0,
                                            0x0,
                                            0x0,
                                            0x0,
                                            0x0,
                                            maxSpeed);
                                }

                                @Override
                                public void onReset(boolean isLimitOpen) {
                                    scooterConfig(
                                            isLimitOpen ? 1 : 0,
                                            0x0,
                                            0x0,
                                            0x0,
                                            0x0,
                                            0x0);
                                }
                            });
                    dialog.show(getSupportFragmentManager(), "");
                });

        //3档标准车型测试
        //设置低速模式
        btnLowSpeed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "00000000000000000000000000000000000000000000000走了");
                // The second argument of sendScooterSet selects the speed mode: 1 low, 2 medium, 3
                // high, with the other arguments zero.
                sendScooterSet(0, 1, 0, 0);
            }
        });
        //设置中速模式
        btnMediumSpeed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendScooterSet(0, 2, 0, 0);
            }
        });
        //设置高速模式
        btnHighSpeed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendScooterSet(0, 3, 0, 0);
            }
        });
        btnDisconnect.setOnClickListener(
                view -> {
                    // Marks the disconnect as user-started, so onBLEDisconnected shows the
                    // disconnect toast once and then clears the mark.
                    isClickDisconnectScooter = true;
                    sendDisconnectScooter();
                });
    }

    /**
     * Loads the device key, type, update key and firmware details from ProductionSetting, then
     * starts the download. The key is sent in onBLEWriteNotify, and deviceType and updateKey are
     * sent with each transfer command.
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
     * 下载文件 ok
     */
    private void download() {
        ossUtils.downloadFile(
                new OssUtils.OnOssFileDownloadListener() {
                    @Override
                    public void onStart() {
                        // The loading dialog stays up until the download succeeds or fails.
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
                        // The message picks the first match in this order: no network, then a
                        // failed ping, then a FileException's own message, else the generic
                        // failure text. Confirm runs the whole download again.
                        String msg = getString(R.string.hint_download_fail);
                        if (!NetworkUtils.isConnected()) {
                            msg = getString(R.string.please_turn_on_cellular_data_or_wifi);
                        } else if (!NetworkUtils.isAvailableByPing()) {
                            msg = getString(R.string.the_network_environment_is_not_good);
                        } else if (throwable instanceof FileException) {
                            msg = throwable.getMessage();
                        }
                        new AlertDialog.Builder(AccompanyingBedActivity.this)
                                .setPositiveButton(R.string.confirm, (dialog, which) -> download())
                                .setMessage(msg)
                                .create()
                                .show();
                    }
                });
    }

    /**
     * Bound to the looper of the thread that builds the activity. Upload results only close the
     * progress dialog, while CONNECTION_BLE starts a fresh scan for the shown MAC.
     */
    private Handler handler =
            new Handler() {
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
     * Counts down the log collection window and shows the time left in the log dialog. When it
     * runs out, it closes the dialog and uploads the collected text.
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval); // 参数依次为总时长, 和计时的时间间隔
        }

        @Override
        //计时过程，显示记时秒数
        public void onTick(long l) {
            // For l = 185 000 ms: 185 s, so mm = 3 and ss = 5, shown as 03:05. Seconds under 10
            // get a leading zero, and the fixed " 0" prefix suits the four-minute window, where mm
            // is at most 4.
            mm = (l / 1000) / 60;
            ss = (l / 1000) % 60;
            dialogUtils.logInfoTimeTv.setText(
                    getString(R.string.the_remaining_time)
                            + " 0"
                            + mm
                            + ":"
                            + (ss < 10 ? ("0" + ss) : ss));
        }

        // 计时完毕的方法
        @Override
        public void onFinish() {

            upload();
        }

        private void upload() {
            // The dialog closes and collection stops before the upload, so lines that arrive later
            // are not added to this upload.
            dialogUtils.logDialog.dismiss();
            isClickGetLogInfo = false;
            // With nothing collected, only a toast is shown and no upload or disconnect happens.
            if (logInfo.length() > 0) {

                LogUpgradeUtils.uploadLogFile(
                        ossUtils,
                        logInfo.toString(),
                        new LogUpgradeUtils.onLogUpgradeListener() {

                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onProgress(String message) {
                            }

                            @Override
                            public void onSuccess(BaseBean baseBean) {
                                // Success is posted to handler to close progress. The toast then
                                // depends on whether the returned data prints as exactly "1.0".
                                // Either way closeBle drops the buffer and disconnects.
                                Message msg = new Message();
                                msg.what = UPLOAD_LOG_SUCCESS;
                                handler.sendMessage(msg);
                                if (baseBean.getData().toString().equals("1.0")) {
                                    ToastUtil.showShortToast(getString(R.string.log_file_upload_succeeded));
                                } else {
                                    ToastUtil.showShortToast(getString(R.string.log_file_upload_fail));
                                }
                                closeBle();
                            }


                            @Override
                            public void onError(Throwable throwable) {

                                // On failure the progress dialog is closed and a fail message is
                                // posted. Confirm calls upload again with the buffer as it stands.
                                dismissProgress();
                                Message msg = new Message();
                                msg.what = UPLOAD_LOG_FAIL;
                                handler.sendMessage(msg);
                                Log.e(TAG, "日志上传失败");
                                new AlertDialog.Builder(AccompanyingBedActivity.this)
                                        .setPositiveButton(R.string.confirm, (dialog, which) -> upload())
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
     * Drops the collected log, tells the device to stop sending logs, and disconnects. Called
     * after a successful log upload and from onDestroy.
     */
    private void closeBle() {
        //清空日志并停止日志发送
        logInfo = null;
        sendNoLogInfo();
        //断开蓝牙连接
        sendDisconnectScooter();
    }

    /**
     * 发送修改IP指令
     */
    final void modifyIp(String ip, String port, String ipMode) {
        String fileTxt = String.format("IP:%s,PORT:%s,IPMODE:%s,", ip, port, ipMode);
        DataUtils.Pack pack = DataUtils.unPack(fileTxt);
        int totalPack = pack.totalPack;
        int crc = pack.crc;

        upAllPack = pack.pack;
        // isModify must be set before the device starts asking for packs, because
        // onBLEScooterTransmission picks its pack source by this flag.
        isModify = true;
        sendUpdateTransmissionCommand(ScooterCommand.TRANSMISSION_CONFIG, totalPack, crc, deviceType, updateKey);
    }

    /**
     * 发送修改APN
     */
    final void modifyApn(String apn, String user, String pw, String apnMode) {
        // Same flow as modifyIp with four fields, for example APN:x,USER:u,PW:p,APNMODE:1, sent as
        // a configuration transfer.
        String fileTxt = String.format("APN:%s,USER:%s,PW:%s,APNMODE:%s,", apn, user, pw, apnMode);
        DataUtils.Pack pack = DataUtils.unPack(fileTxt);
        int totalPack = pack.totalPack;
        int crc = pack.crc;

        upAllPack = pack.pack;
        isModify = true;

        sendUpdateTransmissionCommand(ScooterCommand.TRANSMISSION_CONFIG, totalPack, crc, deviceType, updateKey);
    }

    /**
     * 使用蓝牙开始扫描
     */
    private void searchQrCode() {
        // Scans for up to 20 s for the MAC in the text field. Results come back through
        // onScanBLEDeviceCallBack or onScanBLEDeviceNotCallBack.
        startScanBLEDevice(etScanMac.getText().toString(), 20 * 1000);
        dialogUtils.showLoadDialog();
    }

    /**
     * 前往扫描二维码界面
     */
    private void toScanQrActivity() {
        PermissionUtils.permission(PermissionConstants.CAMERA)
                .callback(
                        new PermissionUtils.SimpleCallback() {
                            @Override
                            public void onGranted() {
                                //相机权限已经允许过了
                                startActivityForResult(
                                        new Intent(AccompanyingBedActivity.this, CaptureActivity.class),
                                        1002);
                            }

                            @Override
                            public void onDenied() {
                                //用户拒绝了相机权限
                                dialogUtils.showHint(getString(R.string.no_camera_permission));
                            }
                        })
                .request();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for request 1002 with RESULT_OK are handled, so a cancelled scan does
        // nothing.
        if (requestCode == 1002 && resultCode == RESULT_OK) {
            String content = data.getStringExtra("extra_scan_content");
            if (TextUtils.isEmpty(content)) {
                dialogUtils.showHint(getString(R.string.qr_code_empty));
                return;
            }
            // Both the raw scan text and the code parsed from it are shown. The code is the key
            // looked up in the MAC map from ossUtils.
            String qrCode = QRUtils.parseQRContent(content);//条形码服务器标识
            etQrContent.setText(content);
            etQrCode.setText(qrCode);//对应的服务器标识
            HashMap<String, XmDevice> map = ossUtils.getMacNumMap();
            // An empty map leaves nothing to match against and is reported as no QR code file
            // downloaded.
            if (map.isEmpty()) {
                dialogUtils.showHint(getString(R.string.no_qr_code_file_downloaded));
                return;
            }
            XmDevice device = map.get(qrCode);//从生产文件中查询该服务器标识
            if (device != null) {
                etScanMac.setText(device.getMac());//显示对应的mac
                //扫描到mac后，通过mac连接设备
                startScanBLEDevice(device.getMac(), 10 * 1000);
                dialogUtils.showLoadDialog();
            } else {
                dialogUtils.showHint(getString(R.string.no_associated_device_found));
            }
        }
    }


    @Override
    protected void onBLEScooterLogData(byte[] data) {
        Log.i(TAG, "onBLEScooterLogData: " + PrintUtil.toHexString(data));
        // The first two bytes are compared as unsigned values through & 0xff before the chunk is
        // treated as text.
        if ((data[0] & 0xff) == 0xa3 && (data[1] & 0xff) == 0xa4) {
            //文件传输数据不作为日志处理
            return;
        }
        // Bytes are decoded with the platform default charset. Lines are kept only while
        // isClickGetLogInfo is set.
        String log = new String(data);
        Log.e(TAG, "日志接收 => " + log);
        if (!TextUtils.isEmpty(log)) {
            if (isClickGetLogInfo) {
                if (logInfo == null) {
                    logInfo = new StringBuffer();
                }
                logInfo.append(log);
                logInfo.append("\r\n");
            }
        }

        // The first non-empty chunk after the log button opens the dialog and starts the 240 s
        // timer. Later chunks find the dialog showing and only append.
        if (!dialogUtils.logDialog.isShowing()) {
            if (isClickGetLogInfo && !TextUtils.isEmpty(logInfo)) {
                timeCount.start();
                dialogUtils.logDialog.show();
            }
        }
    }

    /**
     * 每发送一包要执行该方法
     * <p>
     * 传输进度
     */
    @Override
    protected void onBLEScooterTransmission(int pack, int total) {
        // Picks the pack source: configuration packs during an IP or APN change, firmware packs
        // from ossUtils otherwise. pack is a zero-based index supplied by the device.
        byte[][] bytes = upAllPack;
        if (!isModify) {
            bytes = ossUtils.upAllPack;
        }

        Log.e(TAG, "upAllPack.length = " + bytes.length + " pack= " + pack);

        sendTransmissionData(pack, bytes[pack]);
        dialogUtils.showFwProgressDialog(pack, bytes.length);
        // With 5 packs, indexes 0 to 3 keep the progress dialog open and index 4 is last. A
        // last-pack call that finds the dialog already closed is treated as a repeat and ignored,
        // so the finishing steps run once.
        if (pack != bytes.length - 1 && !dialogUtils.firmwareUpgradDialog.isShowing()) {
            dialogUtils.firmwareUpgradDialog.show();
        } else if (pack == bytes.length - 1) {
            if (!dialogUtils.firmwareUpgradDialog.isShowing()) {
                Log.d(TAG, "最后一包重复回调, 忽略");
                return;
            }
            dialogUtils.firmwareUpgradDialog.dismiss();
            // A configuration change ends here. Firmware info is read again 1 s later so the
            // dialogs get the new values.
            if (isModify) {
                Log.d(TAG, "修改IP成功");
                isModify = false;
                handler.postDelayed(
                        () -> {
                            sendGetFirmwareInfo();
                            isGetFwInfo = true;
                        },
                        1 * 1000);
                ToastUtil.showShortToast(getString(R.string.modify_success));
                return;
            }

            // For firmware, the wait dialog stays up until onBLEScooterFirmwareData closes it. Ten
            // seconds after the last pack, CONNECTION_BLE starts a new scan and connect.
            isUpdateFirmware = true;
            showProgress(getString(R.string.please_wait_while_upgrading));
            //10秒后重新搜索并连接设备
            Message message = Message.obtain();
            message.what = CONNECTION_BLE;
            handler.sendMessageDelayed(message, 10 * 1000);
        }
    }


    /**
     * 控制外部设备的应答事件
     */
    @Override
    protected void onBLEControlExtraDevice(int type, int result) {
        Log.d(TAG, "电池锁控制回调: " + type + ", " + result);
        // Only type 0x21 replies update the label. Result 0x02 shows the timeout text; other
        // results and types leave it unchanged.
        if (type == 0x21) {
            if (result == 0x02) {
                tvBatteryLockInfo.setText(getString(R.string.battery_lock_info) + getString(R.string.timeout));
            } else if (result == 0x10) {//返回0x10时，表示的是锁状态
                tvBatteryLockInfo.setText(getString(R.string.battery_lock_info) + getString(R.string.lock_state));
            } else if (result == 0x11) {//返回的是解锁状态
                tvBatteryLockInfo.setText(getString(R.string.battery_lock_info) + getString(R.string.unlock_state));
            }
        }
    }

    /**
     * 进行固件升级的询问同步事件
     */
    @Override
    protected void onBLEScooterFWData(int nextPack) {
        // Answers each device request by asking for detail pack nextPack + 1, so a request of 0
        // asks for 1.
        super.onBLEScooterFWData(nextPack);
        Log.d(TAG, "设备类型: " + deviceType + ", pack" + nextPack);
        sendGetFirwareInfoDetail(nextPack + 1, deviceType);
    }

    /**
     * 读取固件信息回调
     *
     * <p>0. 固件信息 {IP:203.0.113.10,PORT:1010,VERSION:4.0.3,NAME:abc}
     */
    @Override
    protected void onBLEScooterFirmwareData(String firmwareInformations, byte[] originBytes) {
        Log.e("固件信息", firmwareInformations);
        // A pending battery query takes the reply first. The raw bytes are shown as hex, and no
        // parsing or version check runs.
        if (isGetBatteryInfo) {
            String s = PrintUtil.toHexString(originBytes);
            tvBatteryInfo.setText(getString(R.string.battery_info_content) + s);
            isGetBatteryInfo = false;
            return;
        }
        if (isGetFwInfo) {
            StringBuilder info = new StringBuilder(); //固件信息txt
            StringBuilder otherInfo = new StringBuilder();
            HashMap<String, String> hashMap = new HashMap<>();
            info.append(getString(R.string.fw_info));
            info.append("\n");

            String[] s = firmwareInformations.split(",");
            for (String value : s) {
                //拆分字符串是是否固定格式
                String[] split = value.split(":");
                if (split.length == 2) {
                    hashMap.put(split[0], split[1]);
                } else if (split.length == 1) {
                    //说明没有值只有一个名称，此种情况，把value置为空
                    hashMap.put(split[0], "");
                }
            }

            // HashMap order is not fixed, so line order in the view can vary. USER, PW and APNMODE
            // are stored but shown with the other info. APN, IP, ICCID, IMEI, PORT, IPMODE and
            // VERSION are listed one per line. NAME:abc ends up as "NAME:abc, ".
            for (Map.Entry<String, String> e : hashMap.entrySet()) {
                String key = e.getKey();
                String value = e.getValue();
                if ("USER".equals(key)) {
                    user = value;
                } else if ("PW".equals(key)) {
                    pw = value;
                } else if ("APNMODE".equals(key)) {
                    apnMode = value;
                }

                if ("APN".equals(key)
                        || "IP".equals(key)
                        || "ICCID".equals(key)
                        || "IMEI".equals(key)
                        || "PORT".equals(key)
                        || "IPMODE".equals(key)
                        || "VERSION".equals(key)) {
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
                    info.append(key);
                    info.append(":");
                    info.append(value);
                    info.append("\n");
                    continue;
                }

                otherInfo.append(key);
                otherInfo.append(":");
                otherInfo.append(value);
                otherInfo.append(", ");
            }

            // Both dialogs are refilled with the latest values. A field missing from this reply
            // keeps the value from an earlier read.
            if (dialogUtils.modifyIPDialog != null) {
                dialogUtils.modifyIPDialog.syncIp(ip, port, ipMode);
            }

            if (dialogUtils.modifyAPNDialog != null) {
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


        // Reached on a first connect, after an upgrade, or for any reply that arrives without
        // isGetFwInfo set. The first VERSION entry fills oldFirmwareVersion on the first connect
        // and tempFirmwareVersion afterwards.
        String[] s = firmwareInformations.split(",");
        //循环判断是否包含“Version”,如果有则退出
        for (String value : s) {
            String[] split = value.split(":");
            Log.i(TAG, "onBLEScooterFirmwareData: 0=" + split[0]);
            Log.i(TAG, "onBLEScooterFirmwareData:   size =" + split.length);
            if ("VERSION".equals(split[0])) {//判断第一个字段是否包含“Version”,如果有则退出
                if (isFirstConnect) {
                    isFirstConnect = false;
                    oldFirmwareVersion = split[1];//把第二个字段作为版本号
                } else {
                    tempFirmwareVersion = split[1];//把第二个字段作为版本号
                }
                break;
            }
        }

        //先判断新版本固件有没取到
        if (!TextUtils.isEmpty(tempFirmwareVersion)) {
            //比较两个版本固件是否相等
            if (!oldFirmwareVersion.equals(tempFirmwareVersion)) {
                //不相等表式升级成功
                ToastUtil.showLongToast(getString(R.string.update_successed));
            } else {
                //相等表示升级不成功
                ToastUtil.showLongToast(getString(R.string.upgrade_unsuccessful));
            }

        }

        // Once a later version is known, each reply compares it with the first-connect version.
        // For example, old 4.0.3 and new 4.0.4 report success, while equal values report failure.
        // The wait dialog is then closed for every reply that gets this far.
        dismissProgress();
    }


    /**
     * BLE注册回调事件
     */
    @Override
    protected void onBLEWriteNotify() {
        Log.i(TAG, "onBLEWriteNotify: 注册通知   OK");
        // 获取 key
        Log.i(TAG, "onBLEWriteNotify: sending deviceKey");
        // The key request is the last connect step. onBLEGetKey or onBLEGetKeyError handles the
        // answer.
        sendGetKeyCommand(deviceKey);
    }

    /**
     * 断开连接回调
     */
    @Override
    protected void onBLEDisconnected() {
        // Clears the MAC from the status line and resets views and flags. A reconnect then starts
        // with no battery or firmware reply routing left pending.
        String format = String.format("%s=%s," + getString(R.string.disconnect), getString(R.string.select_mac), "");
        tvMac.setText(format);
        if (isClickDisconnectScooter) {
            ToastUtil.showLongToast(getString(R.string.dis_connect));
            isClickDisconnectScooter = false;
        }
        // A disconnect during a transfer closes the progress dialog and tells the user the upgrade
        // was cut off.
        if (dialogUtils.firmwareUpgradDialog.isShowing()) {
            dialogUtils.firmwareUpgradDialog.dismiss();
            dialogUtils.showHint(getString(R.string.firmware_upgrade_disconnect));
        }
        dialogUtils.hideLoadDialog();

        tvPower.setText(getString(R.string.power));
        handler.removeCallbacks(getPowerRunnable);
        tvFwInfo.setText("");
        tvBatteryInfo.setText(getString(R.string.battery_info_content));
        isGetBatteryInfo = false;
        isGetFwInfo = false;
        vgItem.setVisibility(View.GONE);
    }

    /**
     * 获取key之后的回调
     */
    @Override
    protected void onBLEGetKey(String mac, byte key) {
        // The status line shows label=MAC followed by the connect text. Both the progress dialog
        // and the loading dialog are closed.
        String format = String.format("%s=%s," + getString(R.string.connect), getString(R.string.select_mac), mac);
        tvMac.setText(format);
        Log.i(TAG, "onBLEGetKey: 获取到KEY");
        dismissProgress();
        dialogUtils.hideLoadDialog();
        Toast.makeText(this, getString(R.string.device_connection), Toast.LENGTH_SHORT).show();

        // On the first connect, or after an upgrade, firmware info is read right away. Because
        // isGetFwInfo is set, the reply takes the display path, then the version check.
        if (isUpdateFirmware || isFirstConnect) {
            //获取到设备KEY后，马上执行一次二级固件的同步
            // 刷新二级固件信息
            sendGetFirmwareInfo();
            isGetFwInfo = true;
        }
        //执行定时任务获取电量信息
        handler.removeCallbacks(getPowerRunnable);
        // Any earlier copy of the polling runnable is removed first, so only one polling loop
        // runs. It starts 1 s after the key reply.
        handler.postDelayed(getPowerRunnable, 1 * 1000);
        vgItem.setVisibility(View.VISIBLE);
    }

    /**
     * Asks for scooter info and reposts itself every 60 s. The reply updates tvPower in
     * onBLEScooterInfo. The loop stops only through removeCallbacks or when the handler is
     * cleared.
     */
    private Runnable getPowerRunnable =
            new Runnable() {
                @Override
                public void run() {
                    sendGetScooterInfo();
                    handler.postDelayed(this, 1 * 60 * 1000);
                }
            };

    /**
     * 获取设备信息
     *
     * @param voltage 电池电量
     * @param status  设备状态
     * @param version 版本
     */
    @Override
    protected void onBLEDeviceInfo(int voltage, int status, String version) {
        super.onBLEDeviceInfo(voltage, status, version);
        Log.d(
                TAG,
                "获取设备信息: voltage=" + voltage + ", status=" + status + ", version=" + version);
    }

    /**
     * 获取滑板车状态消息
     *
     * @param battery              电池剩余电量
     * @param speedMode            速度档位
     * @param curSpeed             当前速度
     * @param curMile              当前剩余里程
     * @param prescientMileMeter   预计里程
     */
    @Override
    protected void onBLEScooterInfo(
            int battery, int speedMode, int curSpeed, int curMile, int prescientMileMeter) {
        super.onBLEScooterInfo(battery, speedMode, curSpeed, curMile, prescientMileMeter);
        Log.d(
                TAG,
                "获取滑板车信息: power="
                        + battery
                        + ", speedMode="
                        + speedMode
                        + ", speed"
                        + curSpeed
                        + ", mileage="
                        + curMile
                        + ", prescientMileage="
                        + prescientMileMeter);
        // Shows the battery as a percentage, for example 87 becomes the power label followed by ":
        // 87%".
        tvPower.setText(getString(R.string.power) + ": " + battery + "%");
    }

    /**
     * 扫描到设备后连接
     *
     * @param device 扫描到的蓝牙设备
     */
    @Override
    protected void onScanBLEDeviceCallBack(BluetoothDevice device) {
        Log.i(TAG, "onScanBLEDeviceCallBack: 扫描到设备");
        Log.i(TAG, "onScanBLEDeviceCallBack: name=" + device.getName());
        Log.i(TAG, "onScanBLEDeviceCallBack: address=" + device.getAddress());
        Toast.makeText(this, getString(R.string.scan_to_device), Toast.LENGTH_SHORT).show();
        // Any device the scan reports is connected straight away. The loading dialog from the
        // search stays up until the key step or a disconnect.
        connectScooter(device.getAddress());
    }

    @Override
    protected void onScanBLEDeviceNotCallBack(String mac) {
        // On a scan timeout, a hint is shown and both loading dialogs are closed.
        dialogUtils.showHint(getString(R.string.no_device_scanned));
        dialogUtils.hideLoadDialog();
        dismissProgress();
    }

    @Override
    protected void onBLECommandError(int errorNumber) {
        super.onBLECommandError(errorNumber);
        if (errorNumber == 4) { //标识终端没有反馈报文
            Toast.makeText(this, getString(R.string.does_not_respond), Toast.LENGTH_SHORT).show();
        } else {
            // Other codes are appended to the error text, so code 2 shows the instruction error
            // text followed by 2.
            Toast.makeText(this, getString(R.string.instruction_error) + errorNumber, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onBLEGetKeyError() {
        //未获取到key
        sendDisconnectScooter();
        // A failed key exchange ends the connection. Any open upgrade progress dialog is closed as
        // well.
        dialogUtils.showHint(getString(R.string.get_key_error));
        dialogUtils.hideLoadDialog();
        if (dialogUtils.firmwareUpgradDialog.isShowing()) {
            dialogUtils.firmwareUpgradDialog.dismiss();
        }
    }

    @Override
    protected void onBLEScooterCloseCallBack(int status, long duration, long mileage) {
        //锁车状态回调
        tvOpenInfo.setText(String.format(getString(R.string.Lock_status), status, duration, mileage));
        // The close callback is acknowledged to the device; only status 1 is reported as a
        // successful lock.
        sendCloseResponseCommand();
        if (status == 1) {
            ToastUtil.showLongToast(getString(R.string.locked_successfully));
        }
    }

    @Override
    protected void onBLEScooterOpenCallBack(int status, long timestamp) {
        //解锁状态回调
        tvOpenInfo.setText(String.format(getString(R.string.unlock_status), status, timestamp));
        // The open callback is acknowledged the same way; only status 1 is reported as a successful
        // unlock.
        sendOpenResponseCommand();
        if (status == 1) {
            ToastUtil.showLongToast(getString(R.string.unlocked_successfully));
        }
    }

    /*************************************** BaseImpl implementations **************************************/

    @Override
    public boolean addRcDestroy(Disposable disposable) {
        // Disposables can be added only while the composite exists, between onCreate and
        // onDestroy. Otherwise an IllegalStateException is thrown.
        if (disposablesDestroy != null) {
            disposablesDestroy.add(disposable);
        } else {
            throw new IllegalStateException(
                    "addUtilDestroy should be called between onCreate and onDestroy");
        }
        return true;
    }

    @Override
    public void remove(Disposable disposable) {
        if (disposablesDestroy != null) {
            disposablesDestroy.remove(disposable);
        } else {
            throw new IllegalStateException("remove should not be called after onDestroy");
        }
    }

    @Override
    public void showProgress(String tip) {
        // Shows the shared loading dialog with the given tip. It is used for the upgrade wait and
        // closed by dismissProgress from many callbacks.
        MyHttpLoadingDialog.show(this, false, tip);
    }

    @Override
    public void dismissProgress() {
        MyHttpLoadingDialog.cancel();
    }
}
