/*
 * Runs a production test screen that connects to one carport lock over Bluetooth, identified by a
 * scanned QR code, a typed QR code or a device picked from a scan list. At startup it loads stored
 * keys and firmware details, then downloads a file that maps QR codes to MAC addresses. Every
 * device command goes through the shared lockSession, so a connection made by connect() must exist
 * before lock, unlock, address, IP, APN, upgrade or log actions are used. When the session reports
 * ready, the screen reads the lock's voltage and its settings string; the IP and APN dialogs are
 * filled from that string and write back in the same format. Log capture stores incoming text in
 * logInfo while a 60 second TimeCount runs, and the collected text is uploaded when the countdown
 * finishes.
 */
package com.soltavex.production.check.activity;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.blankj.utilcode.constant.PermissionConstants;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.google.zxing.client.android.activity.CaptureActivity;
import com.soltavex.production.check.R;
import com.soltavex.production.check.base.BaseBean;
import com.soltavex.production.check.bean.XmDevice;
import com.soltavex.production.check.dialog.Device;
import com.soltavex.production.check.dialog.ModifyAPNDialog;
import com.soltavex.production.check.dialog.ModifyDeviceNumberDialog;
import com.soltavex.production.check.dialog.ModifyIPDialog;
import com.soltavex.production.check.dialog.ScanDialog;
import com.soltavex.production.check.utils.BleUtils;
import com.soltavex.production.check.utils.DateTimeUtil;
import com.soltavex.production.check.utils.DialogUtils;
import com.soltavex.production.check.utils.GpsUtils;
import com.soltavex.production.check.utils.LogUpgradeUtils;
import com.soltavex.production.check.utils.OssUtils;
import com.soltavex.production.check.utils.ProductionSetting;
import com.soltavex.production.check.utils.QRUtils;
import com.soltavex.production.check.utils.ToastUtil;
import com.soltavex.support.ble.core.AsyncCallback;
import com.soltavex.support.ble.core.IResp;
import com.soltavex.support.ble.core.ISessionCall;
import com.soltavex.support.ble.core.SessionCallback;
import com.soltavex.support.ble.protocol.carport.model.Carport485LockResult;
import com.soltavex.support.ble.protocol.carport.model.Carport485SetAddressResult;
import com.soltavex.support.ble.protocol.carport.model.Carport485UnlockResult;
import com.soltavex.support.ble.protocol.carport.model.CarportLockInfoResult;
import com.soltavex.support.ble.rover.CommandManager;
import com.soltavex.support.ble.session.BaseSession;
import com.soltavex.support.ble.session.SimpleSessionListener;
import com.soltavex.support.ble.session.sub.CarportSession;
import com.soltavex.support.ble.task.OnProgressListener;
import com.soltavex.support.ble.task.Progress;
import com.soltavex.support.ble.task.carport.CarportReadTask;
import com.soltavex.support.ble.task.carport.CarportUpgradeTask;
import com.soltavex.support.ble.task.carport.CarportWriteTask;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds at most one device session at a time in lockSession. connect() replaces it when a
 * different MAC is chosen and reuses it when the same MAC is chosen again.
 */
public class CarportPlus485Activity extends AppCompatActivity {
    @BindView(R.id.btn_back)
    ImageButton btnBack;
    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.et_scan_mac)
    EditText etScanMac;

    @BindView(R.id.btn_search)
    Button btnSearch;
    @BindView(R.id.tv_mac)
    TextView tvMac;
    @BindView(R.id.btn_disconnect)
    TextView btnDisconnect;
    @BindView(R.id.tv_file)
    TextView tvFile;
    @BindView(R.id.btn_fw_info)
    TextView btnFwInfo;
    @BindView(R.id.tv_fw_info)
    TextView tvFwInfo;
    @BindView(R.id.btn_upgrade)
    TextView btnUpgrade;
    @BindView(R.id.et_device_key)
    EditText etDeviceKey;
    @BindView(R.id.vg_item)
    LinearLayout vgItem;

    @BindView(R.id.btn_scan)
    TextView btnScan;
    @BindView(R.id.btn_unlock)
    TextView btnUnlock;
    @BindView(R.id.btn_lock)
    TextView btnLock;
    @BindView(R.id.et_device_number)
    EditText etDeviceNumber;
    @BindView(R.id.et_imei)
    EditText etImei;
    @BindView(R.id.et_qr_content)
    EditText etQrContent;
    @BindView(R.id.et_qr_code)
    EditText etQrCode;
    @BindView(R.id.tv_power)
    TextView tvPower;
    @BindView(R.id.btn_scan_device)
    TextView btnScanDevice;
    @BindView(R.id.btn_modify_apn)
    TextView btnModifyApn;
    @BindView(R.id.btn_modify_ip)
    TextView btnModifyIp;
    @BindView(R.id.btn_modify_device_number)
    TextView btnModifyDeviceNumber;
    @BindView(R.id.tx_carport_info)
    TextView txCarportInfo;
    @BindView(R.id.tv_open_info)
    TextView tvOpenInfo;
    @BindView(R.id.btn_log)
    TextView btnLog;
    /**
     * The four firmware fields are loaded once in initData and are used only to build the
     * confirmation text shown before an upgrade.
     */
    private String firmwareName;
    private String firmwareVersion;
    private Long firmwareDate;
    private String firmwareNode;
    /**
     * deviceKey, updateKey and deviceType are copied into every CarportSession that connect()
     * builds, so changes to them only take effect on the next new session.
     */
    private String deviceKey;
    private String updateKey;
    private String deviceType;
    /**
     * Written by TimeCount.onTick on each tick and read back only there, to format the countdown.
     */
    private long minutes;
    private long seconds;
    /**
     * Holds the downloaded QR-to-device map, the firmware file and its pack count. The search,
     * scan result, upgrade and log upload paths all read from this shared instance.
     */
    private OssUtils ossUtils = new OssUtils();
    /**
     * Used only to delay the settings re-read after a write.
     */
    private Handler handler = new Handler();
    /**
     * Package-visible so the TimeCount inner class and the anonymous callbacks all reach the same
     * session.
     */
    BaseSession lockSession;
    private BaseSession keySession;
    DialogUtils dialogUtils;
    TimeCount timeCount;
    /**
     * Shared between the log receive callback, which appends to it, and TimeCount.upload, which
     * sends it. It is cleared only when a new log request starts.
     */
    StringBuffer logInfo = new StringBuffer();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order of setup matters: views must be bound before initView uses them, and initView
        // must create dialogUtils and timeCount before initListener and initData reference them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_carport_485_plus);
        ButterKnife.bind(this);
        initView();
        initListener();
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        GpsUtils.openGPSLocationHint(this);
        PermissionUtils.permission(PermissionConstants.LOCATION, PermissionConstants.STORAGE, PermissionConstants.CAMERA)
                .request();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both sessions and the log countdown are released when the screen is destroyed.
        timeCount.cancel();
        if (lockSession != null) {
            lockSession.disConnect();
        }
        if (keySession != null) {
            keySession.disConnect();
        }
    }

    private void initView() {
        // Created first because every later step, including the download in initData, shows its
        // dialogs through this object.
        dialogUtils = new DialogUtils(this);
        // Sets the status line to the "select_mac=value,state" layout that onConnected and
        // onDisconnected also write.
        tvMac.setText(String.format("%s=%s,%s", getString(R.string.select_mac), getString(R.string.not_scanned), getString(R.string.disconnect)));
        BleUtils.openBle(this);
        tvTitle.setText(ProductionSetting.getCustomName());
        // 60000 ms in steps of 1000 ms gives roughly one onTick per second for a minute. This
        // matches the 60000 ms timeout on the log request.
        timeCount = new TimeCount(60000, 1000);
    }


    private void initListener() {
        // Every click handler below assumes lockSession is non-null, except search, scan and
        // disconnect.
        btnBack.setOnClickListener(v -> finish());

        btnSearch.setOnClickListener(v -> {
            // The checks run in order. If Bluetooth is off, the handler asks to turn it on and
            // stops. If the typed MAC is already the connected one, it only shows a toast.
            // Otherwise it looks up the device by QR code.
            String mac = etScanMac.getText().toString();
            if (!BleUtils.isEnable()) {
                BleUtils.openBle(this);
                return;
            }
            if (!TextUtils.isEmpty(mac) && isConnectedDevice()) {
                ToastUtil.showShortToast(getString(R.string.connected));
                return;
            }
            searchQrCode();
        });
        btnScan.setOnClickListener(v -> {
            // Drops the current link only when the MAC field is filled and matches a live session,
            // then opens the camera scanner for a new code.
            if (!TextUtils.isEmpty(etScanMac.getText().toString()) && isConnectedDevice()) {
                disconnect();
            }
            toScanQrActivity();
        });
        btnScanDevice.setOnClickListener(v -> {
            ScanDialog fragment = new ScanDialog();
            fragment.setOnScanListener(new ScanDialog.OnScanListener() {
                @Override
                public void onScan(Device device) {
                    // Disconnects the old session before connecting the picked device, so the
                    // previous lock does not stay linked while connect() builds a new session.
                    disconnect();
                    BluetoothDevice bluetoothDevice = device.getDevice();
                    tvMac.setText(bluetoothDevice.getAddress());
                    etScanMac.setText(bluetoothDevice.getAddress());
                    connect(bluetoothDevice.getAddress());
                    dialogUtils.showLoadDialog();
                }
            });
            fragment.show(getSupportFragmentManager(), "ScanDialog");
        });
        btnModifyIp.setOnClickListener(v -> {
            // The listener is set again on each click, so the dialog always calls back into this
            // activity's current session.
            dialogUtils.modifyIPDialog.setOnModifyIPListener(new ModifyIPDialog.OnModifyIPListener() {
                @Override
                public void onRefresh() {
                    // The refresh action re-reads the device settings, and sendGetFirmwareInfo
                    // then pushes fresh values into this dialog through syncIp.
                    sendGetFirmwareInfo();
                }

                @Override
                public void onModify(String ip, String port, String ipMode) {
                    // Builds the same comma-terminated KEY:VALUE layout that sendGetFirmwareInfo
                    // parses back, for example "IP:<ip>,PORT:<port>,IPMODE:<ipMode>,".
                    modify(String.format("IP:%s,PORT:%s,IPMODE:%s,", ip, port, ipMode));
                }
            });
            dialogUtils.modifyIPDialog.show(getSupportFragmentManager(), "ModifyIPDialog");
        });
        btnModifyApn.setOnClickListener(v -> {
            dialogUtils.modifyAPNDialog.setOnModifyAPNListener((new ModifyAPNDialog.OnModifyAPNListener() {
                @Override
                public void onRefresh() {
                    // Re-reads the settings; the APN field is refilled through syncAPN in
                    // sendGetFirmwareInfo.
                    sendGetFirmwareInfo();
                }

                @Override
                public void onModify(String apn, String user, String pass, String authType) {
                    // Only the APN is written. The user, pass and auth type values from the dialog
                    // are not sent.
                    modify(String.format("APN:%s,", apn));
                }
            }));
            dialogUtils.modifyAPNDialog.isModifyAccount(false);
            dialogUtils.modifyAPNDialog.show(getSupportFragmentManager(), "ModifyAPNDialog");
        });
        btnUnlock.setOnClickListener(v -> {
            // Accepts device numbers 1 to 254 inclusive. An empty field shows a prompt, and
            // out-of-range values such as 0 or 255 show the range message.
            String deviceNumber = etDeviceNumber.getText().toString().trim();
            if (TextUtils.isEmpty(deviceNumber)) {
                ToastUtils.showShort(R.string.please_input_device_number);
            } else {
                if (Integer.parseInt(deviceNumber) < 1 || Integer.parseInt(deviceNumber) > 254) {
                    ToastUtils.showShort(R.string.number_range);
                    return;
                }
                // The command takes whole seconds, so the milliseconds are divided by 1000; for
                // example 12,345 ms becomes 12.
                long millis = System.currentTimeMillis();
                long timestamp = millis / 1000;
                // Unlike the lock call below, this call sets no asyncTimeout before asyncCall.
                lockSession.call(CommandManager.INSTANCE.getCarportCommand()
                        .carportDown(1, 0, timestamp, 0, Integer.parseInt(deviceNumber))).asyncCall(new AsyncCallback<Carport485UnlockResult>() {
                    @Override
                    public void onStarted(boolean started) {
                        dialogUtils.showLoadDialog("");
                    }

                    @Override
                    public void onReceiving(@NonNull ISessionCall<Carport485UnlockResult> iSessionCall, @NonNull IResp<Carport485UnlockResult> iResp) {
                        // The load dialog is hidden on the first response, whether it succeeded or
                        // not, so a failed result still clears the spinner before the failure
                        // toast.
                        Carport485UnlockResult result = iResp.getResult();
                        dialogUtils.hideLoadDialog();
                        if (result != null && result.isSuccess()) {
                            // Shows the device number reported by the lock, which may differ from
                            // the typed one. It then sends downReply(2) with execute() and cancels
                            // this call so that no further responses reach the callback.
                            etDeviceNumber.setText(result.getDeviceNumber() + "");
                            lockSession.call(CommandManager.INSTANCE.getCarportCommand().downReply(2)).execute();
                            iSessionCall.cancel();
                            ToastUtils.showShort(R.string.success);
                        } else {
                            ToastUtils.showShort(R.string.failed);
                        }
                    }

                    @Override
                    public void onReceived() {
                        dialogUtils.hideLoadDialog();
                    }

                    @Override
                    public void onTimeout() {
                        dialogUtils.hideLoadDialog();
                        ToastUtils.showShort(R.string.timeout);
                    }
                });

            }

        });
        btnLock.setOnClickListener(view -> {
            String deviceNumber = etDeviceNumber.getText().toString().trim();
            if (TextUtils.isEmpty(deviceNumber)) {
                ToastUtils.showShort(R.string.please_input_device_number);
            } else {
                if (Integer.parseInt(deviceNumber) < 1 || Integer.parseInt(deviceNumber) > 254) {
                    ToastUtils.showShort(R.string.number_range);
                    return;
                }
                // Same validation as unlock, but this call waits at most 15000 ms before onTimeout
                // fires.
                lockSession.call(CommandManager.INSTANCE.getCarportCommand().carportUp(1, Integer.parseInt(deviceNumber))).asyncTimeout(15000).asyncCall(new AsyncCallback<Carport485LockResult>() {

                    @Override
                    public void onStarted(boolean started) {
                        dialogUtils.showLoadDialog("");
                    }

                    @Override
                    public void onReceiving(@NonNull ISessionCall<Carport485LockResult> iSessionCall, @NonNull IResp<Carport485LockResult> iResp) {
                        Carport485LockResult result = iResp.getResult();
                        dialogUtils.hideLoadDialog();
                        if (result != null && result.isSuccess()) {
                            etDeviceNumber.setText(result.getDeviceNumber() + "");
                            // Success handling mirrors unlock, with upReply(2) sent in place of
                            // downReply(2).
                            lockSession.call(CommandManager.INSTANCE.getCarportCommand().upReply(2)).execute();
                            iSessionCall.cancel();
                            ToastUtils.showShort(R.string.success);
                        } else {
                            ToastUtils.showShort(R.string.failed);
                        }
                    }

                    @Override
                    public void onReceived() {
                        dialogUtils.hideLoadDialog();
                    }

                    @Override
                    public void onTimeout() {
                        dialogUtils.hideLoadDialog();
                        ToastUtils.showShort(R.string.timeout);
                    }

                });

            }
        });
        btnModifyDeviceNumber.setOnClickListener(v -> {
            dialogUtils.modifyDeviceNumberDialog.setOnModifyDeviceNumberListener(new ModifyDeviceNumberDialog.OnModifyDeviceNumberListener() {
                @Override
                public void onModify(String old, String address) {
                    // Both the old and the new address come from the dialog as text and are parsed
                    // to int here. The old value is prefilled from the device number field just
                    // before the dialog opens.
                    lockSession.call(CommandManager.INSTANCE.getCarportCommand().setCarportAddress(Integer.parseInt(old), Integer.parseInt(address)))
                            .enqueue(new SessionCallback<Carport485SetAddressResult>() {

                                @Override
                                public void onSuccess(@NonNull ISessionCall<Carport485SetAddressResult> iSessionCall, @NonNull IResp<Carport485SetAddressResult> iResp) {
                                    Carport485SetAddressResult result = iResp.getResult();
                                    // A null result shows no toast at all. Only a non-null result
                                    // reports success or failure, and on success the field takes
                                    // the number returned by the device.
                                    if (result != null) {
                                        Log.d("=====", result.toString());
                                        if (result.isSuccess()) {
                                            etDeviceNumber.setText(result.getDeviceNumber() + "");
                                            ToastUtils.showShort(R.string.modify_success);
                                        } else {
                                            ToastUtils.showShort(R.string.modify_fail);
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(@NonNull ISessionCall<Carport485SetAddressResult> iSessionCall, @NonNull Throwable throwable) {

                                }
                            });
                }
            });
            // Prefills the dialog's old number from the field, so the user changes from the
            // address last shown on screen.
            dialogUtils.modifyDeviceNumberDialog.setOldNumber(etDeviceNumber.getText().toString().trim());
            dialogUtils.modifyDeviceNumberDialog.show(getSupportFragmentManager(), "ModifyAPNDialog");
        });

        btnLog.setOnClickListener(v -> {
            // Asks the device for its log with the session's device type. The 60000 ms async
            // timeout covers the same span as the countdown that triggers the upload.
            lockSession.call(CommandManager.INSTANCE.getCarportCommand().getLog(lockSession.getDeviceType())).asyncTimeout(60000)
                    .asyncCall(new AsyncCallback<String>() {
                        @Override
                        public void onStarted(boolean started) {
                            // Clearing here makes each log request start with an empty buffer.
                            // Starting timeCount here means the upload happens about 60 s after
                            // the request, not when the transfer ends.
                            logInfo.setLength(0);
                            timeCount.start();
                        }

                        @Override
                        public void onReceiving(@NonNull ISessionCall<String> iSessionCall, @NonNull IResp<String> iResp) {

                            String result = iResp.getResult();
                            Log.e("=====", "日志接收 => " + result);
                            // Each non-empty chunk is stored as its own line, ending in CRLF, so
                            // two chunks "a" and "b" become "a\r\nb\r\n".
                            if (!TextUtils.isEmpty(result)) {
                                if (logInfo == null) {
                                    logInfo = new StringBuffer();
                                }
                                logInfo.append(result);
                                logInfo.append("\r\n");
                            }

                            // The log dialog opens on the first chunk that leaves text in the
                            // buffer and stays open. TimeCount.upload later dismisses it.
                            if (!dialogUtils.logDialog.isShowing() && !TextUtils.isEmpty(logInfo)) {
                                dialogUtils.logDialog.show();
                            }
                        }

                        @Override
                        public void onReceived() {
                            // Ends the link once the device signals that the log transfer is
                            // complete. The buffered text stays in logInfo for the pending upload.
                            disconnect();
                        }

                        @Override
                        public void onTimeout() {

                        }
                    });
        });
        btnFwInfo.setOnClickListener(view -> {
            sendGetFirmwareInfo();
        });
        btnUpgrade.setOnClickListener(v -> {
            // An upgrade needs both a live connection to the MAC in the field and a downloaded
            // firmware file; ossUtils.upTotalPack being 0 means no file was loaded.
            if (!isConnectedDevice()) {
                ToastUtil.showShortToast(getString(R.string.connect_device_first));
                return;
            }
            if (ossUtils.upTotalPack == 0) {
                ToastUtil.showShortToast(getString(R.string.no_firmware_information));
                return;
            }
            // Builds the confirmation text from the values loaded in initData. The node line is
            // added only when a description exists, and the date is formatted from its long value.
            String hintStr = "version: " + firmwareVersion + "\r\nname: " + firmwareName;
            if (!TextUtils.isEmpty(firmwareNode)) {
                hintStr += "\r\nnode: " + firmwareNode;
            }
            hintStr += "\r\ndate: " + DateTimeUtil.formatDateTime(firmwareDate, "yyyy年MM月dd日 HH:mm");
            dialogUtils.showFwUpgradeDialog(hintStr);
        });
        // Runs when the user confirms in the upgrade dialog. It sends ossUtils.fwFile in packs,
        // using the session's own device type and update key.
        dialogUtils.setOnFwUpgradeListener(() -> {
            new CarportUpgradeTask(lockSession, ossUtils.fwFile, lockSession.getDeviceType(), lockSession.getUpdateKey(), new OnProgressListener<Boolean>() {
                @Override
                public void onProgress(@NonNull Progress progress) {
                    int currentPack = progress.getFinishPack();
                    int totalPack = progress.getTotalPack();
                    // Each progress event redraws the progress dialog as finished packs over total
                    // packs, for example 12 of 40.
                    dialogUtils.showFwProgressDialog(currentPack, totalPack);
                }

                @Override
                public void onComplete(Boolean result) {
                    dialogUtils.firmwareUpgradDialog.dismiss();
                    // The dialog is dismissed whether the upgrade succeeded or not. The Boolean
                    // result only selects which hint text is shown.
                    dialogUtils.showHint(getString(result ? R.string.fw_upgrade_success_hint : R.string.upgrade_unsuccessful));
                }

                @Override
                public void onStatusChanged(int status, Throwable throwable) {

                }
            }).start();
        });
        btnDisconnect.setOnClickListener(v -> disconnect());
    }

    /**
     * 修改
     *
     * @param settings
     */
    final void modify(String settings) {
        // Sends the KEY:VALUE settings text to the device with CarportWriteTask, signed with the
        // session's device type and update key. Progress reuses the firmware progress dialog.
        new CarportWriteTask(lockSession, settings, lockSession.getDeviceType(), lockSession.getUpdateKey(), new OnProgressListener<Boolean>() {
            @Override
            public void onProgress(@NonNull Progress progress) {
                int currentPack = progress.getFinishPack();
                int totalPack = progress.getTotalPack();
                dialogUtils.showFwProgressDialog(currentPack, totalPack);
            }

            @Override
            public void onComplete(Boolean result) {

                // The toast reports the write result first, then the progress dialog is closed.
                ToastUtils.showShort(result ? R.string.modify_success : R.string.modify_fail);
                dialogUtils.firmwareUpgradDialog.dismiss();
                // Waits 1000 ms after the write completes before reading the settings back, so the
                // dialogs show what the device now holds.
                handler.postDelayed(() -> {
                    sendGetFirmwareInfo();
                }, 1000);
            }

            @Override
            public void onStatusChanged(int status, Throwable throwable) {

            }
        }).start();
    }

    /**
     * 获取固件信息
     */
    final void sendGetFirmwareInfo() {
        // Reads the device's settings string with CarportReadTask. Progress appears in tvFwInfo as
        // "done / total", and the final text replaces it.
        CarportReadTask carportReadTask = new CarportReadTask(lockSession, new OnProgressListener<String>() {
            @Override
            public void onProgress(@NonNull Progress progress) {

                int currentPack = progress.getFinishPack();
                int totalPack = progress.getTotalPack();
                tvFwInfo.setText(currentPack + " / " + totalPack);
            }

            @Override
            public void onComplete(String result) {
                tvFwInfo.setText(result);
                HashMap<String, String> map = new HashMap<>();
                // Parses comma-separated KEY:VALUE pairs. For "IP:a,PORT:80,APN:," the split gives
                // "IP:a", "PORT:80" and "APN:"; String.split drops trailing empties, so "APN:"
                // yields one part and is stored as APN="".
                String[] pairs = result.split(",");
                for (int i = 0; i < pairs.length; i++) {
                    String[] keyValue = pairs[i].split(":");
                    // A pair with more than one colon, such as "IP:a:b", splits into three parts
                    // and is skipped. A repeated key keeps its last value.
                    if (keyValue.length == 2) {
                        map.put(keyValue[0], keyValue[1]);
                    } else if (keyValue.length == 1) {
                        map.put(keyValue[0], "");
                    }
                }
                // Keys that are not present leave their value as an empty string, so the dialogs
                // are cleared for settings the device did not report.
                String ip = "";
                String port = "";
                String ipMode = "";
                String apn = "";
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    if ("IP".equals(key)) {
                        ip = value;
                    } else if ("PORT".equals(key)) {
                        port = value;
                    } else if ("IPMODE".equals(key)) {
                        ipMode = value;
                    } else if ("APN".equals(key)) {
                        apn = value;
                    }
                }
                if (dialogUtils.modifyIPDialog != null) {
                    dialogUtils.modifyIPDialog.syncIp(ip, port, ipMode);
                }
                if (dialogUtils.modifyAPNDialog != null) {
                    // Only the APN comes from the device. The user, password and auth type fields
                    // are always synced as empty strings.
                    dialogUtils.modifyAPNDialog.syncAPN(apn, "", "", "");
                }
            }

            @Override
            public void onStatusChanged(int status, Throwable throwable) {

            }
        });
        carportReadTask.start();
    }

    /**
     * 搜索二维码对应的设备
     */
    private void searchQrCode() {
        // Uses the trimmed QR code text as the key into the downloaded map. If there is no match,
        // or the map is empty because the file is not downloaded, the same not-found toast
        // appears.
        String qrCode = etQrCode.getText().toString().trim();
        HashMap<String, XmDevice> scanMap = ossUtils.getMacNumMap();
        XmDevice device = scanMap.get(qrCode);
        boolean isFound = false;
        if (device != null) {
            isFound = true;
            // On a match the MAC and device id fill their fields before connecting, so
            // isConnectedDevice later compares against this MAC.
            etScanMac.setText(device.getMac().trim());
            etQrContent.setText(device.getId());
            connect(device.getMac());
            dialogUtils.showLoadDialog();
        }
        if (!isFound) {
            Toast.makeText(this, getString(R.string.no_found_device), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 跳转二维码扫描页面
     */
    private void toScanQrActivity() {
        // Requests camera permission first. The scanner opens with request code 1002, which
        // onActivityResult checks, and a denial only shows a hint.
        PermissionUtils.permission(PermissionConstants.CAMERA)
                .callback(new PermissionUtils.SimpleCallback() {
                    @Override
                    public void onGranted() {
                        Intent intent = new Intent(CarportPlus485Activity.this, CaptureActivity.class);
                        startActivityForResult(intent, 1002);
                    }

                    @Override
                    public void onDenied() {
                        dialogUtils.showHint(CarportPlus485Activity.this.getString(R.string.no_camera_permission));
                    }
                }).request();
    }

    /**
     * 是否连接了当前设备
     *
     * @return boolean
     */
    private boolean isConnectedDevice() {
        // Returns true only when four things hold: the MAC field is non-empty, a session exists,
        // its MAC equals the field text exactly and it is connected. A field with stray spaces
        // therefore never matches.
        String mac = etScanMac.getText().toString();
        return !TextUtils.isEmpty(mac) && lockSession != null && lockSession.getMac().equals(mac) && lockSession.isConnect();
    }

    /**
     * 断开当前 连接设备
     */
    final void disconnect() {
        // Keeps the session object after disconnecting, so connect() can reconnect to the same MAC
        // without building a new session.
        if (lockSession != null) {
            lockSession.disConnect();
        }
    }

    private void connect(String mac) {
        // Handles three cases in turn. The same MAC already connected gives only a toast. The same
        // MAC disconnected reuses the existing session. Any other MAC builds a new session.
        if (TextUtils.isEmpty(mac)) {
            ToastUtils.showShort(R.string.no_found_device);
            return;
        }
        if (lockSession != null && lockSession.getMac().equals(mac) && lockSession.isConnect()) {
            ToastUtils.showShort(R.string.connected);
            return;
        }
        if (lockSession != null && lockSession.getMac().equals(mac) && !lockSession.isConnect()) {
            lockSession.connect();
            return;
        }
        // Each new session takes deviceKey, deviceType and updateKey from initData. The lock,
        // upgrade and write paths later read the type and update key back from the session.
        lockSession = new CarportSession.Builder()
                .address(mac)
                .deviceKey(deviceKey)
                .deviceType(deviceType)
                .updateKey(updateKey)
                .build();
        lockSession.setListener(new SimpleSessionListener() {
            @Override
            public void onConnecting() {
                // Also shown by several callers right after connect(), so the spinner appears
                // either way. It is cleared in onReady or onDisconnected.
                dialogUtils.showLoadDialog();
            }

            @Override
            public void onConnected() {
                tvMac.setText(String.format("%s=%s,%s", getString(R.string.select_mac), etScanMac.getText().toString(), getString(R.string.connect)));
            }

            @Override
            public void onDisconnected() {

                // Resets the screen on every disconnect: the MAC status, the power label and the
                // settings text are cleared, and the command area is hidden until the next
                // onReady.
                tvMac.setText(String.format("%s=%s,%s", getString(R.string.select_mac), "", getString(R.string.disconnect)));
                tvPower.setText(getString(R.string.power));
                tvFwInfo.setText("");

                vgItem.setVisibility(View.GONE);
                dialogUtils.hideLoadDialog();
                ToastUtils.showShort(R.string.dis_connect);
            }

            @Override
            public void onReady() {
                // The command area becomes usable only once the session is ready, not merely
                // connected.
                vgItem.setVisibility(View.VISIBLE);
                dialogUtils.hideLoadDialog();
                ToastUtils.showShort(R.string.device_connection);
                // Requests lock info with argument 1. The voltage is divided by 1000.0, so a raw
                // value of 3700 is shown as 3.7v.
                lockSession.call(CommandManager.INSTANCE.getCarportCommand().getLockInfo(1))
                        .enqueue(new SessionCallback<CarportLockInfoResult>() {

                            @Override
                            public void onSuccess(@NonNull ISessionCall<CarportLockInfoResult> iSessionCall, @NonNull IResp<CarportLockInfoResult> iResp) {

                                CarportLockInfoResult result = iResp.getResult();
                                if (result != null) {
                                    Log.d("=====", result.toString());
                                    tvPower.setText(getString(R.string.power) + ": " + (result.getVoltage() / 1000.0) + "v");
                                }
                            }

                            @Override
                            public void onFailure(@NonNull ISessionCall<CarportLockInfoResult> iSessionCall, @NonNull Throwable throwable) {

                            }

                        });
                // Reads the settings right after the lock info request, so the IP and APN dialogs
                // already hold the device values before the user opens them.
                sendGetFirmwareInfo();

            }

            @Override
            public void onDeviceNoSupport() {

            }
        });

        lockSession.connect();

    }

    private void initData() {
        // Loads the keys and firmware details from stored settings before the download starts.
        // These values are fixed for the life of this screen.
        deviceKey = ProductionSetting.getDeviceKey();

        deviceType = ProductionSetting.getDeviceTypeString();
        updateKey = ProductionSetting.getUpdateKey();
        firmwareVersion = ProductionSetting.getFWVersion();
        firmwareName = ProductionSetting.getFWName();
        firmwareDate = ProductionSetting.getFWDate();
        firmwareNode = ProductionSetting.getFWDesc();
        download();
    }

    private void download() {
        // Downloads the QR mapping and firmware data into ossUtils, with a loading dialog shown
        // while it runs.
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
            public void onError(Throwable t) {
                tvFile.setText(getString(R.string.qr_file) + getString(R.string.not_downloaded));
                dialogUtils.hideLoadDialog();
                // The error message is chosen in order: no network at all asks the user to turn on
                // data or Wi-Fi, a failed ping reports a poor network, and anything else uses the
                // generic failure text.
                String hintStr = getString(R.string.hint_download_fail);
                if (!NetworkUtils.isConnected()) {
                    hintStr = getString(R.string.please_turn_on_cellular_data_or_wifi);
                } else if (!NetworkUtils.isAvailableByPing()) {
                    hintStr = getString(R.string.the_network_environment_is_not_good);
                }
                // Confirming the dialog calls download() again. The retry repeats until a download
                // succeeds or the user leaves the dialog.
                AlertDialog alertDialog = new AlertDialog.Builder(CarportPlus485Activity.this)
                        .setPositiveButton(R.string.confirm, (dialog, which) -> download())
                        .setMessage(hintStr).create();
                alertDialog.show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reacts only to a successful return from the scanner opened with request code 1002. The
        // scanned text comes from the "extra_scan_content" extra.
        if (requestCode == 1002 && resultCode == RESULT_OK) {
            String contentStr = data.getStringExtra("extra_scan_content");
            if (TextUtils.isEmpty(contentStr)) {
                dialogUtils.showHint(getString(R.string.qr_code_empty));
                return;
            }
            // Shows both the raw scanned content and the code QRUtils extracts from it. Only the
            // extracted code is used as the lookup key.
            String qrCode = QRUtils.parseQRContent(contentStr);
            etQrContent.setText(contentStr);
            etQrCode.setText(qrCode);
            HashMap<String, XmDevice> scanMap = ossUtils.getMacNumMap();
            // An empty map means the mapping file has not been downloaded, and this case gets its
            // own hint, separate from an unknown code.
            if (scanMap.isEmpty()) {
                dialogUtils.showHint(getString(R.string.no_qr_code_file_downloaded));
                return;
            }
            XmDevice device = scanMap.get(qrCode);
            if (device != null) {
                etScanMac.setText(device.getMac());
                // The MAC field is set before this check so that isConnectedDevice compares
                // against the scanned device. A device that is already linked is not reconnected.
                if (isConnectedDevice()) {
                    ToastUtil.showShortToast(getString(R.string.connected));
                } else {
                    connect(device.getMac());
                    dialogUtils.showLoadDialog();
                }

            } else {
                dialogUtils.showHint(getString(R.string.no_associated_device_found));
            }

        }
    }

    /**
     * An inner class, so its callbacks reach this activity's dialogUtils, logInfo, ossUtils and
     * minutes and seconds fields directly.
     */
    class TimeCount extends CountDownTimer {

        /**
         * @param millisInFuture    The number of millis in the future from the call
         *                          to {@link #start()} until the countdown is done and {@link #onFinish()}
         *                          is called.
         * @param countDownInterval The interval along the way to receive
         *                          {@link #onTick(long)} callbacks.
         */

        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Splits the remaining time into whole minutes and seconds. 59,500 ms gives minutes 0 and
            // seconds 59, shown as "00:59". The first tick near 60,000 ms shows "01:00". The leading
            // "0" is always added, so only single-digit minutes display correctly.
            minutes = (millisUntilFinished / 1000) / 60;
            seconds = (millisUntilFinished / 1000) % 60;
            dialogUtils.logInfoTimeTv.setText(getString(R.string.the_remaining_time) + " 0" + minutes + ":" + (seconds < 10 ? "0" + seconds : seconds));

        }

        @Override
        public void onFinish() {
            // Runs when the countdown ends, whether or not the device has finished sending log
            // data.
            upload();
        }

        private void upload() {
            // Closes the log view and shows a spinner that stays until the upload result arrives
            // or the empty-log branch runs.
            dialogUtils.logDialog.dismiss();
            dialogUtils.showLoadDialog();
            // Uploads only when some text was collected. An empty buffer gives only a toast and
            // does not disconnect.
            if (logInfo.length() > 0) {

                LogUpgradeUtils.uploadLogFile(ossUtils, logInfo.toString(), new LogUpgradeUtils.onLogUpgradeListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onProgress(String value) {

                    }

                    @Override
                    public void onSuccess(BaseBean bean) {
                        // Treats the upload as successful only when the response data prints as
                        // "1.0". Either way the device is then disconnected and the spinner
                        // hidden.
                        if (bean.getData().toString().equals("1.0")) {
                            ToastUtil.showShortToast(getString(R.string.log_file_upload_succeeded));
                        } else {
                            ToastUtil.showShortToast(getString(R.string.log_file_upload_fail));
                        }

                        disconnect();
                        dialogUtils.hideLoadDialog();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        Log.e("=====", "日志上传失败");
                        ToastUtil.showShortToast("日志上传失败");

                        dialogUtils.hideLoadDialog();
                        // Confirming retries upload() with the same logInfo text, because the
                        // buffer is cleared only when a new log request starts.
                        AlertDialog alertDialog = new AlertDialog.Builder(CarportPlus485Activity.this)
                                .setPositiveButton(R.string.confirm, (dialog, which) -> upload())
                                .setMessage(getString(R.string.upload_fail)).create();
                        alertDialog.show();
                    }
                });
                // Logs the whole text right after the upload call, before its result arrives.
                Log.e("=====", logInfo.toString());
            } else {
                ToastUtil.showShortToast(getString(R.string.log_empty));
                dialogUtils.hideLoadDialog();
            }
        }

    }
}
