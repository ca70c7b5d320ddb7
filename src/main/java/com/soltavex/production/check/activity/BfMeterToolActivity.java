package com.soltavex.production.check.activity;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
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
import com.soltavex.production.check.R;
import com.soltavex.production.check.base.BaseBean;
import com.soltavex.production.check.bean.XmDevice;
import com.soltavex.production.check.dialog.ScanDialog;
import com.soltavex.production.check.exception.FileException;
import com.soltavex.production.check.utils.BleUtils;
import com.soltavex.production.check.utils.CommonUtils;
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
 * BF meter test screen: the e-bike's IoT module over the scooter service. Connects by typed MAC
 * and key, scan list or QR code; unlocks, locks, syncs the time, reads the IoT config (its info
 * list), the IoT functions, the CAN bus, the controller, the meter and the battery, switches the
 * log output on and off (the log collected is uploaded when it goes off) and upgrades the IoT
 * module, the controller or the meter, as the firmware type spinner says.
 */
public class BfMeterToolActivity extends BaseScooterServiceActivity {

    private final String TAG = BfMeterToolActivity.class.getSimpleName();

    /** The parts behind the IoT module (ScooterCommand.ORDER_PART_INFO). */
    private static final int PART_IOT_FUNCTIONS = 1;
    private static final int PART_CAN = 2;
    private static final int PART_CONTROLLER = 3;
    private static final int PART_METER = 4;

    private static final int REQUEST_CODE_SCAN = 1002;

    @BindView(R.id.btn_back)
    ImageButton btnBack;
    @BindView(R.id.title)
    TextView tvTitle;
    @BindView(R.id.tv_mac)
    TextView tvMac;
    @BindView(R.id.tv_file)
    TextView tvFile;
    @BindView(R.id.tv_power)
    TextView tvPower;
    @BindView(R.id.tv_battery_lock_info)
    TextView tvBatteryLockInfo;
    @BindView(R.id.tv_battery_info)
    TextView tvBatteryInfo;
    @BindView(R.id.tv_fw_info)
    TextView tvFwInfo;
    @BindView(R.id.tv_open_info)
    TextView tvOpenInfo;
    @BindView(R.id.tx_carport_info)
    TextView txCarportInfo;
    @BindView(R.id.et_imei)
    EditText etImei;
    @BindView(R.id.et_device_key)
    EditText etDeviceKey;
    @BindView(R.id.et_scan_mac)
    EditText etScanMac;
    @BindView(R.id.et_qr_content)
    EditText etQrContent;
    @BindView(R.id.et_qr_code)
    EditText etQrCode;
    @BindView(R.id.btn_search)
    Button btnSearch;
    @BindView(R.id.btn_scan)
    TextView btnScan;
    @BindView(R.id.btn_scan_device)
    TextView btnScanDevice;
    @BindView(R.id.btn_unlock)
    TextView btnUnlock;
    @BindView(R.id.btn_lock)
    TextView btnLock;
    @BindView(R.id.btn_sync_time)
    TextView btnSyncTime;
    @BindView(R.id.btn_upgrade)
    TextView btnUpgrade;
    @BindView(R.id.btn_disconnect)
    TextView btnDisconnect;
    @BindView(R.id.vg_item)
    LinearLayout vgItem;
    @BindView(R.id.btn_mul_upgrade)
    Button btnMulUpgrade;
    @BindView(R.id.btn_iot_config)
    TextView btnIotConfig;
    @BindView(R.id.btn_iot_function)
    TextView btnIotFunction;
    @BindView(R.id.btn_iot_can)
    TextView btnIotCan;
    @BindView(R.id.btn_controller)
    TextView btnController;
    @BindView(R.id.btn_meter_info)
    TextView btnMeterInfo;
    @BindView(R.id.btn_battery_info)
    TextView btnBatteryInfo;
    @BindView(R.id.btn_open_log)
    TextView btnOpenLog;
    @BindView(R.id.btn_close_log)
    TextView btnCloseLog;
    @BindView(R.id.firmware_type)
    Spinner spiFirmwareType;

    private DialogUtils dialogUtils;
    private final OssUtils ossUtils = new OssUtils();
    private final Handler handler = new Handler();

    private String deviceKey;
    private byte deviceType;
    private String updateKey;
    private String firmwareVersion;
    private String firmwareName;
    private long firmwareDate;
    private String firmwareNode;
    /** Type codes of the spinner's entries (bf_firmware_type): the IoT module's own, the controller, the meter. */
    private byte[] firmwareTypes;

    /** Log lines collected while the log output is on. */
    private StringBuffer logInfo = new StringBuffer();
    private boolean isGetLogInfo;
    private boolean isGetFwInfo;
    private boolean isGetBatteryInfo;
    /** Part whose information is on its way (PART_*), or 0. */
    private int partInfo;
    /** Part the firmware being sent is for (PART_CONTROLLER, PART_METER), or 0 for the IoT module. */
    private int upgradePart;
    /** The IoT module took new firmware: the next firmware info read after reconnecting checks its version. */
    private boolean isUpdateFirmware;
    /** VERSION of the last firmware info read. */
    private String iotVersion;
    private boolean isClickDisconnectScooter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bf_meter_tool);
        CommonUtils.add(this);
        ButterKnife.bind(this);

        // initView creates dialogUtils, which initListener and initData use.
        initView();
        initListener();
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        GpsUtils.openGPSLocationHint(this);
        PermissionUtils.permission(PermissionConstants.LOCATION, PermissionConstants.STORAGE,
                PermissionConstants.CAMERA).request();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        dialogUtils.destroy();
        CommonUtils.remove(this);
        // The service outlives the screen: its log output goes off and the link ends.
        if (mService != null) {
            sendNoLogInfo();
            sendDisconnectScooter();
        }
    }

    private void initView() {
        dialogUtils = new DialogUtils(this);
        tvMac.setText(String.format("%s=%s," + getString(R.string.disconnect), getString(R.string.select_mac), getString(R.string.not_scanned)));
        BleUtils.openBle(this);
        tvTitle.setText(ProductionSetting.getCustomName());
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.bf_firmware_type,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spiFirmwareType.setAdapter(adapter);
    }

    private void initData() {
        etDeviceKey.setText(ProductionSetting.getDeviceKey());
        deviceKey = ProductionSetting.getDeviceKey();
        deviceType = ProductionSetting.getDeviceType();
        updateKey = ProductionSetting.getUpdateKey();
        firmwareVersion = ProductionSetting.getFWVersion();
        firmwareName = ProductionSetting.getFWName();
        firmwareDate = ProductionSetting.getFWDate();
        firmwareNode = ProductionSetting.getFWDesc();
        firmwareTypes = new byte[]{deviceType, PART_CONTROLLER, PART_METER};

        download();
    }

    /**
     * On failure the hint says why: no network, a failed ping, the file error's own message, or a
     * generic text. Confirming it downloads again.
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
                String hint = getString(R.string.hint_download_fail);
                if (!NetworkUtils.isConnected()) {
                    hint = getString(R.string.please_turn_on_cellular_data_or_wifi);
                } else if (!NetworkUtils.isAvailableByPing()) {
                    hint = getString(R.string.the_network_environment_is_not_good);
                } else if (e instanceof FileException) {
                    hint = e.getMessage();
                }
                new AlertDialog.Builder(BfMeterToolActivity.this)
                        .setPositiveButton(R.string.confirm, (dialog, which) -> download())
                        .setMessage(hint)
                        .create()
                        .show();
            }
        });
    }

    /**
     * Both the key and the MAC must be typed; the key is the one sent in the key exchange.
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
        deviceKey = key;
        return true;
    }

    /** The key field must not be empty: the scan list and the QR code connect with it. */
    private boolean verifyKey() {
        String key = etDeviceKey.getText().toString();
        if (TextUtils.isEmpty(key)) {
            ToastUtil.showShortToast(getString(R.string.device_key_empty));
            return false;
        }
        deviceKey = key;
        return true;
    }

    private boolean checkConnected() {
        if (!isConnectedDevice(etScanMac.getText().toString())) {
            ToastUtil.showShortToast(getString(R.string.connect_device_first));
            return false;
        }
        return true;
    }

    private void initListener() {
        btnBack.setOnClickListener(v -> finish());
        btnMulUpgrade.setOnClickListener(v -> startActivity(new Intent(this, MulUpgradeActivity.class)));

        btnSearch.setOnClickListener(v -> {
            if (!verifyEtInput()) {
                return;
            }
            if (!BleUtils.isEnable()) {
                BleUtils.openBle(this);
                return;
            }
            if (isConnectedDevice(etScanMac.getText().toString())) {
                ToastUtil.showShortToast(getString(R.string.connected));
                return;
            }
            // Drops a pending reconnect and the power polling before scanning for the typed MAC.
            handler.removeCallbacksAndMessages(null);
            searchQrCode();
        });

        btnScanDevice.setOnClickListener(v -> {
            if (!verifyKey()) {
                return;
            }
            ScanDialog dialog = new ScanDialog();
            dialog.setOnScanListener(device -> {
                BluetoothDevice bluetoothDevice = device.getDevice();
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

        btnScan.setOnClickListener(v -> {
            if (!verifyKey()) {
                return;
            }
            // Drops the current link before scanning a QR code for the next device.
            String mac = etScanMac.getText().toString();
            if (!TextUtils.isEmpty(mac) && isConnectedDevice(mac)) {
                sendDisconnectScooter();
            }
            handler.removeCallbacksAndMessages(null);
            toScanQrActivity();
        });

        btnUnlock.setOnClickListener(v -> {
            if (checkConnected()) {
                sendScooterOpenCommand(0);
            }
        });
        btnLock.setOnClickListener(v -> {
            if (checkConnected()) {
                sendScooterCloseCommand();
            }
        });
        btnSyncTime.setOnClickListener(v -> {
            if (checkConnected()) {
                sendSyncTime();
            }
        });

        // The IoT module's config is its firmware info list (VERSION, IMEI, ICCID, IP, PORT, APN...).
        btnIotConfig.setOnClickListener(v -> {
            if (checkConnected()) {
                sendGetFirmwareInfo();
                isGetFwInfo = true;
            }
        });
        btnIotFunction.setOnClickListener(v -> getPartInfo(PART_IOT_FUNCTIONS));
        btnIotCan.setOnClickListener(v -> getPartInfo(PART_CAN));
        btnController.setOnClickListener(v -> getPartInfo(PART_CONTROLLER));
        btnMeterInfo.setOnClickListener(v -> getPartInfo(PART_METER));
        btnBatteryInfo.setOnClickListener(v -> {
            if (checkConnected()) {
                sendGetBatteryInfo();
                isGetBatteryInfo = true;
            }
        });

        btnOpenLog.setOnClickListener(v -> {
            if (!checkConnected()) {
                return;
            }
            logInfo = new StringBuffer();
            isGetLogInfo = true;
            txCarportInfo.setText("");
            sendLogInfo(deviceType);
            ToastUtil.showShortToast(getString(R.string.open_log));
        });
        btnCloseLog.setOnClickListener(v -> {
            if (!checkConnected()) {
                return;
            }
            isGetLogInfo = false;
            sendNoLogInfo();
            ToastUtil.showShortToast(getString(R.string.close_log));
            uploadLog();
        });

        btnUpgrade.setOnClickListener(v -> {
            if (!checkConnected()) {
                return;
            }
            // No packs: no firmware file was downloaded.
            if (ossUtils.upTotalPack == 0) {
                ToastUtil.showShortToast(getString(R.string.no_firmware_information));
                return;
            }
            String info = "type: " + spiFirmwareType.getSelectedItem() + "\r\nversion: " + firmwareVersion
                    + "\r\nname: " + firmwareName + "\r\nupdateKey: " + updateKey;
            if (!TextUtils.isEmpty(firmwareNode)) {
                info += "\r\nnode: " + firmwareNode;
            }
            info += "\r\ndate: " + DateTimeUtil.formatDateTime(firmwareDate, "yyyy年MM月dd日 HH:mm");
            dialogUtils.showFwUpgradeDialog(info);
        });

        // The firmware goes to the part the spinner names; polling stops while it is sent.
        dialogUtils.setOnFwUpgradeListener(() -> {
            handler.removeCallbacks(getPowerRunnable);
            int index = spiFirmwareType.getSelectedItemPosition();
            upgradePart = index == 0 ? 0 : firmwareTypes[index];
            sendUpdateFirmwareCommand(ossUtils.upTotalPack, ossUtils.upCrcValue, firmwareTypes[index], updateKey);
        });

        btnDisconnect.setOnClickListener(v -> {
            isClickDisconnectScooter = true;
            sendDisconnectScooter();
        });
    }

    private void getPartInfo(int part) {
        if (checkConnected()) {
            partInfo = part;
            sendGetPartInfo(part);
        }
    }

    /**
     * Scans up to 20 s for the MAC in the input field; the result arrives in
     * onScanBLEDeviceCallBack or onScanBLEDeviceNotCallBack.
     */
    private void searchQrCode() {
        startScanBLEDevice(etScanMac.getText().toString(), 20000);
        dialogUtils.showLoadDialog();
    }

    private void toScanQrActivity() {
        PermissionUtils.permission(PermissionConstants.CAMERA)
                .callback(new PermissionUtils.SimpleCallback() {
                    @Override
                    public void onGranted() {
                        startActivityForResult(new Intent(BfMeterToolActivity.this, CaptureActivity.class), REQUEST_CODE_SCAN);
                    }

                    @Override
                    public void onDenied() {
                        dialogUtils.showHint(getString(R.string.no_camera_permission));
                    }
                })
                .request();
    }

    /**
     * The scanned QR code is mapped to a MAC through the downloaded QR file, then scanned for.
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
     * Uploads the log collected while the output was on; the retry dialog uploads it again.
     */
    private void uploadLog() {
        if (logInfo.length() == 0) {
            ToastUtil.showShortToast(getString(R.string.log_empty));
            return;
        }
        LogUpgradeUtils.uploadLogFile(ossUtils, logInfo.toString(), new LogUpgradeUtils.onLogUpgradeListener() {
            @Override
            public void onStart() {
                dialogUtils.showLoadDialog(getString(R.string.start_uploading_log));
            }

            @Override
            public void onSuccess(BaseBean msg) {
                dialogUtils.hideLoadDialog();
                // The server answers data 1 (printed "1.0") for a log it has recorded.
                if (msg.getData().toString().equals("1.0")) {
                    ToastUtil.showShortToast(getString(R.string.log_file_upload_succeeded));
                } else {
                    ToastUtil.showShortToast(getString(R.string.log_file_upload_fail));
                }
            }

            @Override
            public void onError(Throwable e) {
                Log.e(TAG, "日志上传失败");
                dialogUtils.hideLoadDialog();
                new AlertDialog.Builder(BfMeterToolActivity.this)
                        .setPositiveButton(R.string.confirm, (dialog, which) -> uploadLog())
                        .setMessage(getString(R.string.upload_fail))
                        .create()
                        .show();
            }

            @Override
            public void onProgress(String progress) {
            }
        });
    }

    /** Asks for the power every 60 s while connected. */
    private final Runnable getPowerRunnable = new Runnable() {
        @Override
        public void run() {
            sendGetScooterInfo();
            handler.postDelayed(this, 60000);
        }
    };

    @Override
    protected void onScanBLEDeviceCallBack(BluetoothDevice bluetoothDevice) {
        Toast.makeText(this, getString(R.string.scan_to_device), Toast.LENGTH_SHORT).show();
        connectScooter(bluetoothDevice.getAddress());
    }

    @Override
    protected void onScanBLEDeviceNotCallBack(String mac) {
        dialogUtils.hideLoadDialog();
        dialogUtils.showHint(getString(R.string.no_device_scanned));
    }

    @Override
    protected void onBLEWriteNotify() {
        sendGetKeyCommand(deviceKey);
    }

    /**
     * The key is accepted: the commands are shown, the IoT config is read and the power polled.
     */
    @Override
    protected void onBLEGetKey(String mac, byte cKey) {
        tvMac.setText(String.format("%s=%s," + getString(R.string.connect), getString(R.string.select_mac), mac));
        dialogUtils.hideLoadDialog();
        Toast.makeText(this, getString(R.string.device_connection), Toast.LENGTH_SHORT).show();
        vgItem.setVisibility(View.VISIBLE);

        sendGetFirmwareInfo();
        isGetFwInfo = true;
        handler.removeCallbacks(getPowerRunnable);
        handler.postDelayed(getPowerRunnable, 1000);
    }

    @Override
    protected void onBLEGetKeyError() {
        sendDisconnectScooter();
        dialogUtils.hideLoadDialog();
        dialogUtils.showHint(getString(R.string.get_key_error));
        if (dialogUtils.firmwareUpgradDialog.isShowing()) {
            dialogUtils.firmwareUpgradDialog.dismiss();
        }
    }

    /**
     * Resets what depends on the link; an upgrade still showing its progress was cut off.
     */
    @Override
    protected void onBLEDisconnected() {
        tvMac.setText(String.format("%s=%s," + getString(R.string.disconnect), getString(R.string.select_mac), ""));
        if (isClickDisconnectScooter) {
            ToastUtil.showLongToast(getString(R.string.dis_connect));
            isClickDisconnectScooter = false;
        }
        if (dialogUtils.firmwareUpgradDialog.isShowing()) {
            dialogUtils.firmwareUpgradDialog.dismiss();
            dialogUtils.showHint(getString(R.string.firmware_upgrade_disconnect));
        }
        dialogUtils.hideLoadDialog();
        handler.removeCallbacks(getPowerRunnable);
        tvPower.setText(getString(R.string.power));
        tvFwInfo.setText("");
        tvBatteryInfo.setText(getString(R.string.battery_info_content));
        isGetBatteryInfo = false;
        isGetFwInfo = false;
        isGetLogInfo = false;
        partInfo = 0;
        vgItem.setVisibility(View.GONE);
    }

    /**
     * Code 4: the device (or the part asked for) does not respond; any other code is shown with
     * its number.
     */
    @Override
    protected void onBLECommandError(int code) {
        super.onBLECommandError(code);
        partInfo = 0;
        if (code == 4) {
            Toast.makeText(this, getString(R.string.does_not_respond), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, getString(R.string.instruction_error) + code, Toast.LENGTH_SHORT).show();
        }
    }

    /** The open response is sent whatever the result; 1 is success. */
    @Override
    protected void onBLEScooterOpenCallBack(int resCode, long timestamp) {
        tvOpenInfo.setText(String.format(getString(R.string.unlock_status), resCode, timestamp));
        sendOpenResponseCommand();
        if (resCode == 1) {
            ToastUtil.showLongToast(getString(R.string.unlocked_successfully));
        }
    }

    /** The close response is sent whatever the result; 1 is success. */
    @Override
    protected void onBLEScooterCloseCallBack(int resCode, long duration, long mileage) {
        tvOpenInfo.setText(String.format(getString(R.string.Lock_status), resCode, duration));
        sendCloseResponseCommand();
        if (resCode == 1) {
            ToastUtil.showLongToast(getString(R.string.locked_successfully));
        }
    }

    @Override
    protected void onBLEScooterTime(long time) {
        ToastUtil.showShortToast(getString(R.string.success) + ": "
                + DateTimeUtil.formatDateTime(time * 1000, "yyyy-MM-dd HH:mm:ss"));
    }

    @Override
    protected void onBLEScooterInfo(int power, int speedMode, int speed, int mileage, int prescientMileage) {
        super.onBLEScooterInfo(power, speedMode, speed, mileage, prescientMileage);
        tvPower.setText(getString(R.string.power) + ": " + power + "%");
    }

    /** Each pack of information received asks for the next one. */
    @Override
    protected void onBLEScooterFWData(int addr) {
        super.onBLEScooterFWData(addr);
        sendGetFirwareInfoDetail(addr + 1, deviceType);
    }

    /**
     * The pending request decides where the information goes: the battery's raw bytes, a part's
     * "KEY:VALUE," list, or the IoT config (after an IoT upgrade, its VERSION tells whether the
     * new firmware runs).
     */
    @Override
    protected void onBLEScooterFirmwareData(String info, byte[] buff) {
        Log.i(TAG, "onBLEScooterFirmwareData: " + info);
        if (isGetBatteryInfo) {
            isGetBatteryInfo = false;
            tvBatteryInfo.setText(getString(R.string.battery_info_content) + com.soltavex.lib.utils.PrintUtil.toHexString(buff));
            return;
        }
        if (partInfo != 0) {
            int[] labels = {0, R.string.label_iot_functions, R.string.label_iot_can, R.string.label_controller, R.string.label_meter_info};
            txCarportInfo.setText(getString(labels[partInfo]) + "\n" + info.replace(",", "\n").trim());
            partInfo = 0;
            return;
        }
        if (!isGetFwInfo) {
            return;
        }
        isGetFwInfo = false;
        tvFwInfo.setText(getString(R.string.fw_info) + "\n" + info.replace(",", "\n").trim());
        String version = null;
        for (String s : info.split(",")) {
            if (s.startsWith("VERSION:")) {
                version = s.substring("VERSION:".length());
            }
        }
        if (isUpdateFirmware) {
            isUpdateFirmware = false;
            dialogUtils.hideLoadDialog();
            ToastUtil.showLongToast(getString(version != null && !version.equals(iotVersion)
                    ? R.string.update_successed : R.string.upgrade_unsuccessful));
        }
        iotVersion = version;
    }

    /**
     * Sends the pack the device asks for. After the last one, the IoT module restarts on its new
     * firmware (it is looked for again 10 s later and its version checked); a part's new version
     * is read 1 s later.
     */
    @Override
    protected void onBLEScooterTransmission(int addr, int state) {
        byte[][] upAllPack = ossUtils.upAllPack;
        sendTransmissionData(addr, upAllPack[addr]);
        dialogUtils.showFwProgressDialog(addr, upAllPack.length);
        if (addr != upAllPack.length - 1) {
            if (!dialogUtils.firmwareUpgradDialog.isShowing()) {
                dialogUtils.firmwareUpgradDialog.show();
            }
            return;
        }
        // The last pack can be asked for twice; the first time closed the dialog.
        if (!dialogUtils.firmwareUpgradDialog.isShowing()) {
            return;
        }
        dialogUtils.firmwareUpgradDialog.dismiss();
        if (upgradePart != 0) {
            int part = upgradePart;
            handler.postDelayed(() -> getPartInfo(part), 1000);
            handler.postDelayed(getPowerRunnable, 60000);
        } else {
            isUpdateFirmware = true;
            dialogUtils.showLoadDialog(getString(R.string.please_wait_while_upgrading));
            handler.postDelayed(this::searchQrCode, 10000);
        }
    }

    /** Log lines, collected and shown while the log output is on. */
    @Override
    protected void onBLEScooterLogData(byte[] buff) {
        String line = new String(buff);
        Log.i(TAG, "日志接收 => " + line);
        if (!isGetLogInfo || TextUtils.isEmpty(line)) {
            return;
        }
        logInfo.append(line);
        logInfo.append("\r\n");
        txCarportInfo.setText(logInfo);
    }
}
