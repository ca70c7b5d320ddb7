/*
 * Runs a production check of a Bluetooth LE carport lock. The operator turns a scanned or typed
 * code into a MAC, connects, and then raises or lowers the door, reads and rewrites its IP and APN
 * settings, upgrades its firmware, or collects and uploads its log. onCreate binds the views,
 * builds the dialogs and starts the ossUtils download, whose map later turns a code into a MAC.
 * Every device action goes through the single lockSession field, which connect creates or reuses
 * and whose onReady reads the voltage and settings. Settings travel as a comma-separated KEY:value
 * string that modify writes and sendGetFirmwareInfo reads back and parses.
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
import com.soltavex.support.ble.protocol.carport.model.CarportLockInfoResult;
import com.soltavex.support.ble.protocol.carport.model.CarportLockResult;
import com.soltavex.support.ble.protocol.carport.model.CarportUnlockResult;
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
 * The bound view fields are null until ButterKnife.bind runs in onCreate, so every method that
 * touches them depends on onCreate having run first.
 */
public class CarportPlusActivity extends AppCompatActivity {

    @BindView(R.id.btn_back)
    ImageButton btnBack;
    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.et_scan_mac)
    EditText etScanMac;
    @BindView(R.id.btn_search)
    Button btnSearch;
    @BindView(R.id.tv_file)
    TextView tvFile;
    @BindView(R.id.et_qr_code)
    EditText etQrCode;
    @BindView(R.id.btn_scan)
    TextView btnScan;
    @BindView(R.id.tv_mac)
    TextView tvMac;
    @BindView(R.id.btn_scan_device)
    TextView btnScanDevice;
    @BindView(R.id.tv_power)
    TextView tvPower;
    @BindView(R.id.tx_carport_info)
    TextView txCarportInfo;

    @BindView(R.id.tv_fw_info)
    TextView tvFwInfo;//固件信息
    @BindView(R.id.btn_fw_info)
    TextView btnFwInfo;//查看固件编号
    @BindView(R.id.btn_upgrade)
    TextView btnUpgrade;//升级固件
    @BindView(R.id.et_qr_content)
    EditText etQrContent;//二维码
    @BindView(R.id.et_imei)
    EditText etImei;//imei
    @BindView(R.id.btn_disconnect)
    TextView btnDisconnect;
    @BindView(R.id.btn_lock)
    TextView btnLock;//上升车库门
    @BindView(R.id.btn_unlock)
    TextView btnUnlock;//下降车库门
    @BindView(R.id.btn_log)
    TextView btnLog;//获取info获取启动日志
    @BindView(R.id.et_device_key)
    EditText etDeviceKey;//修改车库门开关密码
    @BindView(R.id.btn_modify_ip)
    TextView btnModifyIp;//修改IP
    @BindView(R.id.btn_modify_apn)
    TextView btnModifyApn;//修改APN
    @BindView(R.id.vg_item)
    LinearLayout vgItem;//item
    /**
     * A 60 s countdown created in initView and started by the log button. Its finish uploads the
     * collected log, and onDestroy cancels it, so initView must have run before the activity is
     * destroyed.
     */
    TimeCount timeCount;
    @BindView(R.id.tv_open_info)
    TextView tvOpenInfo;

    /**
     * Holds the downloaded code-to-device map used for lookups, plus fwFile and upTotalPack, which
     * the upgrade flow reads. upTotalPack equal to 0 is taken to mean no firmware is available.
     */
    private OssUtils ossUtils = new OssUtils();

    /**
     * deviceKey, deviceType and updateKey are loaded from ProductionSetting in initData and handed
     * to each new CarportSession that connect builds.
     */
    private String deviceKey;
    private String updateKey;
    DialogUtils dialogUtils;

    /**
     * Firmware metadata from ProductionSetting, used only to build the text of the upgrade
     * confirmation dialog.
     */
    private String firmwareName;
    private String deviceType;
    private Long firmwareDate;
    private String firmwareVersion;
    private String firmwareNode;

    /**
     * The one device link that all the command buttons, modify and sendGetFirmwareInfo call
     * directly. connect replaces it only when a different MAC is requested.
     */
    BaseSession lockSession;
    private BaseSession keySession;

    /**
     * Created while the activity is being constructed, so posted work runs on that thread. modify
     * uses it to delay the settings re-read.
     */
    private Handler handler = new Handler();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_carport_plus);
        // Must come before initView and initListener, because both dereference bound views.
        ButterKnife.bind(this);

        // The order matters: initView creates dialogUtils, initListener registers on dialogUtils,
        // and initData's download shows dialogUtils loaders.
        initView();
        initListener();
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, so the GPS hint and the permission request
        // repeat each time the screen resumes.
        GpsUtils.openGPSLocationHint(this);
        PermissionUtils.permission(PermissionConstants.LOCATION,
                PermissionConstants.STORAGE,
                PermissionConstants.CAMERA
        ).request();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any open BLE links and the log countdown when the screen is destroyed.
        timeCount.cancel();
        if (lockSession!=null) lockSession.disConnect();
        if (keySession!=null) keySession.disConnect();
    }

    private void initView() {
        dialogUtils = new DialogUtils(this);
        // Gives "<select_mac>=<not_scanned>,<disconnect>", the same pattern that onConnected and
        // onDisconnected later rewrite.
        tvMac.setText(String.format("%s=%s," + getString(R.string.disconnect), getString(R.string.select_mac), getString(R.string.not_scanned)));
        BleUtils.openBle(this);
        tvTitle.setText(ProductionSetting.getCustomName());
        // 60L * 1000L = 60,000 ms in total, with one tick every 1,000 ms. This matches the 60 s
        // timeout on the log request.
        timeCount = new TimeCount(60L * 1000L, 1000);
    }

    /**
     * Accumulates the log chunks across onReceiving calls. The log button clears it when a request
     * starts, and TimeCount.upload reads it.
     */
    StringBuffer logInfo = new StringBuffer();

    /**
     * Updates the remaining-time text in the log dialog once a second and uploads logInfo when
     * time runs out. As an inner class it reaches the activity's dialogs, fields and strings
     * directly.
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Splits the remaining time into minutes and seconds, e.g. 45,000 ms gives minutes 0 and
            // seconds 45, shown as "00:45". The fixed " 0" before the minutes relies on them staying a
            // single digit, which holds for the 60 s timer (at most "01:00").
            minutes = millisUntilFinished / 1000 / 60;
            seconds = millisUntilFinished / 1000 % 60;
            dialogUtils.logInfoTimeTv.setText(getString(R.string.the_remaining_time) + " 0" + minutes + ":" + (seconds < 10 ? "0" + seconds : seconds));
        }

        @Override
        public void onFinish() {
            // The upload starts when the 60 s run out, whether or not the device has stopped
            // sending.
            upload();
        }

        /**
         * Closes the log dialog and shows a loader. An empty log only produces a toast. A failed
         * request offers a dialog whose confirm calls upload again with the same logInfo.
         */
        private void upload() {
            dialogUtils.logDialog.dismiss();
            dialogUtils.showLoadDialog();
            if (logInfo.length() > 0) {
                LogUpgradeUtils.uploadLogFile(ossUtils, logInfo.toString(), new LogUpgradeUtils.onLogUpgradeListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(BaseBean bean) {
                        // Success is recognised only when the data's string form is exactly "1.0".
                        // Any other value is reported as a failed upload, but this branch still
                        // disconnects.
                        if (bean.getData().toString().equals("1.0")) {
                            ToastUtil.showShortToast(getString(R.string.log_file_upload_succeeded));
                        } else {
                            ToastUtil.showShortToast(getString(R.string.log_file_upload_fail));
                        }
                        // The device link is dropped only on this path. On onError the session
                        // stays as it is while the operator retries.
                        disconnect();
                        dialogUtils.hideLoadDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("=====", "日志上传失败");
                        ToastUtil.showShortToast("日志上传失败");
                        dialogUtils.hideLoadDialog();
                        AlertDialog alertDialog = new AlertDialog.Builder(CarportPlusActivity.this)
                                .setPositiveButton(R.string.confirm, (dialog, which) -> upload())
                                .setMessage(getString(R.string.upload_fail)).create();
                        alertDialog.show();
                    }

                    @Override
                    public void onProgress(String progress) {

                    }
                });
                Log.e("=====", logInfo.toString());
            } else {
                ToastUtil.showShortToast(getString(R.string.log_empty));
                dialogUtils.hideLoadDialog();
            }
        }
    }

    private void initListener() {
        btnBack.setOnClickListener(v -> finish());
        // If Bluetooth is off, the button only asks to turn it on and returns, so the operator has
        // to press again. A non-empty MAC that is already connected is only reported.
        btnSearch.setOnClickListener(v -> {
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
        btnDisconnect.setOnClickListener(v -> {
            disconnect();
        });
        btnUnlock.setOnClickListener(v -> {
            // The timestamp is in whole seconds since the epoch, for example 1,700,000,000,123 ms
            // becomes 1,700,000,000, and it is passed to carportDown with the fixed arguments.
            long timestamp = System.currentTimeMillis() / 1000;
            // No asyncTimeout is set on this call, unlike the 15 s timeout on the lock button.
            lockSession.call(CommandManager.INSTANCE.getCarportCommand().carportDown(1,0,timestamp,0))
                    .asyncCall(new AsyncCallback<CarportUnlockResult>() {
                        @Override
                        public void onStarted(boolean started) {
                            dialogUtils.showLoadDialog("");
                        }

                        @Override
                        public void onReceiving(ISessionCall<CarportUnlockResult> iSessionCall,
                                                IResp<CarportUnlockResult> sessionResp) {
                            CarportUnlockResult result = sessionResp.getResult();
                            // On the first successful result this call is cancelled and the down
                            // acknowledgement is sent with execute, which registers no callback
                            // for it.
                            if (null != result) {
                                if (result.isSuccess()) {
                                    iSessionCall.cancel();

                                    //下降应答
                                    lockSession
                                            .call(CommandManager.INSTANCE.getCarportCommand().downReply(2))
                                            .execute();

                                }
                            }
                        }

                        // onReceived hides the loader and reports success. It does not look at the
                        // result, so the same toast appears whichever path ended the call.
                        @Override
                        public void onReceived() {
                            dialogUtils.hideLoadDialog();
                            ToastUtils.showShort(R.string.success);
                        }

                        @Override
                        public void onTimeout() {
                            dialogUtils.hideLoadDialog();
                            ToastUtils.showShort(R.string.timeout);
                        }
                    });


        });
        btnLock.setOnClickListener(v -> {
            // 15 * 1000 = 15,000 ms before onTimeout hides the loader and shows the timeout toast.
            lockSession.call(CommandManager.INSTANCE.getCarportCommand().carportUp(1))
                    .asyncTimeout(15*1000)
                    .asyncCall(new AsyncCallback<CarportLockResult>() {

                        @Override
                        public void onStarted(boolean started) {
                            dialogUtils.showLoadDialog("");
                        }

                        @Override
                        public void onReceiving(ISessionCall<CarportLockResult> iSessionCall, IResp<CarportLockResult> sessionResp) {
                            // Mirrors the unlock flow: a successful result cancels this call and
                            // sends the up acknowledgement without a callback.
                            CarportLockResult result = sessionResp.getResult();
                            if (null != result) {
                                if (result.isSuccess()) {

                                    iSessionCall.cancel();

                                    //上升应答
                                    lockSession
                                            .call(CommandManager.INSTANCE.getCarportCommand().upReply(2))
                                            .execute();

                                }
                            }
                        }

                        @Override
                        public void onReceived() {
                            dialogUtils.hideLoadDialog();
                            ToastUtils.showShort(R.string.success);
                        }

                        @Override
                        public void onTimeout() {
                            dialogUtils.hideLoadDialog();
                            ToastUtils.showShort(R.string.timeout);
                        }
                    });
        });
        btnLog.setOnClickListener(v -> {
            // The request uses the session's device type and a 60 * 1000 ms timeout, the same
            // length as the TimeCount window that uploads the log.
            lockSession.call(CommandManager.INSTANCE.getCarportCommand().getLog(lockSession.getDeviceType()))
                    .asyncTimeout(60*1000)
                    .asyncCall(new AsyncCallback<String>() {
                        @Override
                        public void onStarted(boolean started) {
                            // Clearing the buffer before the countdown restarts keeps a previous
                            // run's log out of this upload.
                            logInfo.setLength(0);
                            timeCount.start();
                        }

                        @Override
                        public void onReceiving(ISessionCall<String> iSessionCall, IResp<String> sessionResp) {
                            String result = sessionResp.getResult();
                            Log.e("=====", "日志接收 => " + result);
                            // Each non-empty chunk is appended followed by CRLF, so three chunks
                            // become three lines. Empty or null chunks are skipped.
                            if (!TextUtils.isEmpty(result)) {
                                if (logInfo == null) {
                                    logInfo = new StringBuffer();
                                }
                                logInfo.append(result);
                                logInfo.append("\r\n");
                            }
                            // The log dialog opens on the first chunk that makes the log non-empty
                            // and is not reopened while it is already showing.
                            if (!dialogUtils.logDialog.isShowing() && !TextUtils.isEmpty(logInfo)) {
                                dialogUtils.logDialog.show();
                            }
                        }

                        @Override
                        public void onReceived() {
                            // Ends the link once the device finishes sending. The countdown keeps
                            // running and still triggers the upload when it finishes.
                            disconnect();
                        }

                        @Override
                        public void onTimeout() {
                        }
                    });
        });
        btnFwInfo.setOnClickListener(v -> {
            sendGetFirmwareInfo();
        });
        btnUpgrade.setOnClickListener(v -> {
            // An upgrade needs both a live link to the MAC in the field and a downloaded firmware,
            // that is, a non-zero upTotalPack.
            if (!isConnectedDevice()) {
                ToastUtil.showShortToast(getString(R.string.connect_device_first));
                return;
            }

            if (ossUtils.upTotalPack == 0) {
                ToastUtil.showShortToast(getString(R.string.no_firmware_information));
                return;
            }

            // For example the text is "version: V\r\nname: N\r\nnode: D\r\ndate: …", where the
            // node line appears only when the description is non-empty.
            String tips = "version: " + firmwareVersion + "\r\nname: " + firmwareName;
            if (!TextUtils.isEmpty(firmwareNode))
                tips += "\r\nnode: " + firmwareNode;
            tips += "\r\ndate: " + DateTimeUtil.formatDateTime(firmwareDate, "yyyy年MM月dd日 HH:mm");
            dialogUtils.showFwUpgradeDialog(tips);
        });


        // Runs when the operator confirms the upgrade dialog. It streams ossUtils.fwFile over
        // lockSession, using the session's own device type and update key. Each progress step
        // redraws the progress dialog as finished over total packs.
        dialogUtils.setOnFwUpgradeListener(() -> {

            new CarportUpgradeTask(lockSession, ossUtils.fwFile,lockSession.getDeviceType(),lockSession.getUpdateKey(), new OnProgressListener<Boolean>() {
                @Override
                public void onProgress(Progress progress) {
                    dialogUtils.showFwProgressDialog(progress.getFinishPack(), progress.getTotalPack());
                    Log.i("123456","000000000000000000000000000000");
                }

                @Override
                public void onStatusChanged(int status, Throwable throwable) {
                    Log.i("123456","000000000000000000000000000000");
                }

                @Override
                public void onComplete(Boolean success) {
                    Log.i("123456","000000000000000000000000000000");
                    dialogUtils.firmwareUpgradDialog.dismiss();
                    // Closes the progress dialog and shows either the success hint or the failure
                    // hint, depending on the result.
                    dialogUtils.showHint(getString(success ? R.string.fw_upgrade_success_hint : R.string.upgrade_unsuccessful));
                }
            }).start();
        });

        btnModifyIp.setOnClickListener(v -> {
            // The listener is set again on each click, before the dialog is shown, so the dialog
            // always calls back into the current lockSession through modify.
            dialogUtils.modifyIPDialog.setOnModifyIPListener(new ModifyIPDialog.OnModifyIPListener(){
                @Override
                public void onRefresh() {
                    sendGetFirmwareInfo();
                }

                @Override
                public void onModify( String ip,  String port,String ipmode) {
                    modify("IP:"+ip+",PORT:"+port+",IPMODE:"+ipmode+",");
                }
            });
            dialogUtils.modifyIPDialog.show(getSupportFragmentManager(), "ModifyIPDialog");
        });

        btnModifyApn.setOnClickListener(v -> {
            dialogUtils.modifyAPNDialog.setOnModifyAPNListener(new ModifyAPNDialog.OnModifyAPNListener(){
                @Override
                public void onRefresh() {
                    sendGetFirmwareInfo();
                }

                @Override
                public void onModify( String apn,
                                      String usr, String pwd,String authType) {
                    // Only the APN is written. The user, password and auth type from the dialog
                    // are not part of the settings string, and the dialog is opened with account
                    // editing off.
                    modify("APN:"+apn+",");
                }
            });
            dialogUtils.modifyAPNDialog.isModifyAccount(false);
            dialogUtils.modifyAPNDialog.show(getSupportFragmentManager(), "ModifyAPNDialog");
        });

        btnScan.setOnClickListener(v -> {
            // If the typed MAC is already connected, the link is dropped first, so a freshly
            // scanned code starts from a disconnected state.
            String mac = etScanMac.getText().toString();
            if (!TextUtils.isEmpty(mac) && isConnectedDevice()) {
                disconnect();
            }
            toScanQrActivity();
        });
        btnScanDevice.setOnClickListener(v -> {
            // Picking a device from the BLE scan drops the current link, copies the address into
            // both MAC views and connects to it, with a loader shown until connect's callbacks
            // hide it.
            ScanDialog scanDialog = new ScanDialog();
            scanDialog.setOnScanListener(new ScanDialog.OnScanListener() {
                @Override
                public void onScan(Device device) {
                    disconnect();

                    BluetoothDevice bluetoothDevice = device.getDevice();
                    tvMac.setText(bluetoothDevice.getAddress());
                    etScanMac.setText(bluetoothDevice.getAddress());
                    connect(bluetoothDevice.getAddress());
                    dialogUtils.showLoadDialog();
                }
            });
            scanDialog.show(getSupportFragmentManager(), "ScanDialog");

        });
    }

    /**
     * Writes a KEY:value settings string over lockSession, using the session's device type and
     * update key, and reuses the firmware progress dialog for pack progress. About 1,000 ms after
     * completion it reads the settings back, so the info text and both dialogs show what the
     * device now holds.
     */
    final void modify(String settings){
        CarportWriteTask carportWriteTask = new CarportWriteTask(lockSession,settings,lockSession.getDeviceType(),lockSession.getUpdateKey(), new OnProgressListener<Boolean>() {
            @Override
            public void onProgress(Progress progress) {
                dialogUtils.showFwProgressDialog(progress.getFinishPack(), progress.getTotalPack());
            }

            @Override
            public void onComplete(Boolean success) {
                ToastUtils.showShort(success ? R.string.modify_success : R.string.modify_fail);
                dialogUtils.firmwareUpgradDialog.dismiss();
                handler.postDelayed(() -> sendGetFirmwareInfo(), 1000);
            }

            @Override
            public void onStatusChanged(int status, Throwable throwable) {

            }
        });
        carportWriteTask.start();

    }

    /**
     * Reads the device's settings string over lockSession, showing "finished / total" packs while
     * it runs. The finished text is shown raw, then parsed into IP, PORT, IPMODE and APN for the
     * modify dialogs.
     */
    final void sendGetFirmwareInfo() {
        CarportReadTask carportReadTask = new CarportReadTask(lockSession, new OnProgressListener<String>() {
            @Override
            public void onProgress(Progress progress) {
                tvFwInfo.setText(progress.getFinishPack() + " / " + progress.getTotalPack());
            }

            @Override
            public void onComplete(String result) {
                tvFwInfo.setText(result);

                Map<String,String> infoMap = new HashMap<>();
                String items[] = result.split(",");
                for(String value:items){
                    String keyValue[] = value.split(":");
                    if(keyValue != null && keyValue.length == 2){
                        infoMap.put(keyValue[0],keyValue[1]);
                    }else if(keyValue!=null && keyValue.length == 1){
                        infoMap.put(keyValue[0],"");
                    }
                }

                // Any key missing from the result stays "", so the dialogs are synced with empty
                // fields rather than left holding stale values.
                String ip ="";
                String port ="";
                String ipMode ="";
                String apn ="";
                for(Map.Entry<String,String> entry:infoMap.entrySet()){
                    String key = entry.getKey();
                    String value = entry.getValue();
                    if("IP".equals(key)){
                        ip = value;
                    }else if("PORT".equals(key)){
                        port = value;
                    }else if("IPMODE".equals(key)){
                        ipMode = value;
                    }else if("APN".equals(key)){
                        apn = value;
                    }
                }

                if (dialogUtils.modifyIPDialog!=null)
                dialogUtils.modifyIPDialog.syncIp(ip,port,ipMode);

                if(dialogUtils.modifyAPNDialog!=null)
                dialogUtils.modifyAPNDialog.syncAPN(apn,"","","");
            }

            @Override
            public void onStatusChanged(int status, Throwable throwable) {

            }
        });
        carportReadTask.start();

    }

    private void searchQrCode() {
        // The trimmed code is looked up in the downloaded map, and a hit fills the MAC and ID
        // fields and connects. An empty map, for example before the download succeeds, falls
        // through to the not-found toast.
        String qrCode = etQrCode.getText().toString().trim();

        boolean isFound = false;
        HashMap<String, XmDevice> macNumMap = ossUtils.getMacNumMap();
        XmDevice xmDevice = macNumMap.get(qrCode);
        if (xmDevice != null) {
            isFound = true;
            etScanMac.setText(xmDevice.getMac().trim());
            etQrContent.setText(xmDevice.getId());
            connect(xmDevice.getMac());
            dialogUtils.showLoadDialog();
        }

        if (!isFound) {
            Toast.makeText(this, getString(R.string.no_found_device), Toast.LENGTH_SHORT).show();
        }
    }

    private void toScanQrActivity() {
        // Opens the scanner only after camera permission is granted. Request code 1002 is what
        // onActivityResult checks for.
        PermissionUtils.permission(PermissionConstants.CAMERA)
                .callback(new PermissionUtils.SimpleCallback() {
                    @Override
                    public void onGranted() {
                        Intent intent = new Intent(CarportPlusActivity.this, CaptureActivity.class);
                        startActivityForResult(intent, 1002);
                    }

                    @Override
                    public void onDenied() {
                        dialogUtils.showHint(getString(R.string.no_camera_permission));
                    }
                })
                .request();
    }

    /**
     * True only when the MAC field is non-empty, equals the session's MAC and the session reports
     * a live link.
     */
    private boolean isConnectedDevice() {
        String mac = etScanMac.getText().toString();
        if (!TextUtils.isEmpty(mac)) {
            if (lockSession != null) {
                if (lockSession.getMac().equals(mac) && lockSession.isConnect()) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Keeps the lockSession object, so a later connect to the same MAC reconnects this session
     * instead of building a new one.
     */
    final void disconnect() {
        if (lockSession != null) {
            lockSession.disConnect();
        }
    }

    /**
     * Resolves to one of four cases: an empty MAC only shows a toast, the same MAC already linked
     * only shows a toast, the same MAC unlinked reconnects the existing session with its listener,
     * and any other MAC builds a fresh session from the stored keys and type.
     */
    private void connect(String mac) {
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

        lockSession = new CarportSession.Builder()
                .address(mac)
                .deviceKey(deviceKey)
                .deviceType(deviceType)
                .updateKey(updateKey)
                .build();

        // The listener is set before connect, so the first connecting and connected events reach
        // it.
        lockSession.setListener(new SimpleSessionListener() {

            @Override
            public void onConnecting() {
                dialogUtils.showLoadDialog();
            }

            @Override
            public void onConnected() {
                // The label shows the MAC field's text, not the session's own address.
                tvMac.setText(String.format("%s=%s," + getString(R.string.connect), getString(R.string.select_mac), etScanMac.getText().toString()));
            }

            @Override
            public void onDisconnected() {
                // Resets the MAC label, power, settings text and action panel, so nothing from the
                // previous device remains on screen after a drop.
                tvMac.setText(String.format("%s=%s," + getString(R.string.disconnect), getString(R.string.select_mac), ""));
                tvPower.setText(getString(R.string.power));
                tvFwInfo.setText("");
                vgItem.setVisibility(View.GONE);
                dialogUtils.hideLoadDialog();
                ToastUtils.showShort(R.string.dis_connect);
            }

            @Override
            public void onReady() {
                // Only when the session is ready do the action controls appear. The lock info and
                // the settings are then queried back to back.
                vgItem.setVisibility(View.VISIBLE);
                dialogUtils.hideLoadDialog();
                ToastUtils.showShort(R.string.device_connection);

                lockSession.call(CommandManager.INSTANCE.getCarportCommand().getLockInfo(1))
                        .enqueue(new SessionCallback<CarportLockInfoResult>() {
                            @Override
                            public void onSuccess(ISessionCall<CarportLockInfoResult> iSessionCall,
                                                  IResp<CarportLockInfoResult> sessionResp) {
                                CarportLockInfoResult result = sessionResp.getResult();
                                if (null != result) {
                                    Log.d("=====",result.toString());
                                    // The voltage is divided by 1000.0, so a reading of 3700 shows
                                    // as "<power>: 3.7v".
                                    tvPower.setText(getString(R.string.power) + ": " + result.getVoltage()/1000.0 + "v");
                                }
                            }

                            @Override
                            public void onFailure(ISessionCall<CarportLockInfoResult> iSessionCall,
                                                  Throwable throwable) {

                            }
                        });

                sendGetFirmwareInfo();
            }

            @Override
            public void onDeviceNoSupport() {

            }

        });

        lockSession.connect();
    }

    private void initData() {
        // Loads the session keys, device type and firmware metadata, then starts the download that
        // fills ossUtils.
        deviceKey = ProductionSetting.getDeviceKey();
        deviceType = ProductionSetting.getDeviceTypeString();
        updateKey = ProductionSetting.getUpdateKey();
        firmwareVersion = ProductionSetting.getFWVersion();
        firmwareName = ProductionSetting.getFWName();
        firmwareDate = ProductionSetting.getFWDate();
        firmwareNode = ProductionSetting.getFWDesc();


        download();
    }

    /**
     * The error message is chosen in order: no network at all, then a network that fails a ping,
     * otherwise the generic download failure. The confirm button calls download again.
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

                String tips = getString(R.string.hint_download_fail);

                if (!NetworkUtils.isConnected()) {
                    tips = getString(R.string.please_turn_on_cellular_data_or_wifi);
                } else if (!NetworkUtils.isAvailableByPing()) {
                    tips = getString(R.string.the_network_environment_is_not_good);
                }

                AlertDialog alertDialog = new AlertDialog.Builder(CarportPlusActivity.this)
                        .setPositiveButton(R.string.confirm, (dialog, which) -> download())
                        .setMessage(tips).create();
                alertDialog.show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1002 matches the request started in toScanQrActivity, and only a successful result is
        // handled. Both the raw scan and the parsed SN code are shown before the lookup.
        if (requestCode == 1002 && resultCode == RESULT_OK) {
            String code = data.getStringExtra("extra_scan_content");
            if (TextUtils.isEmpty(code)) {
                dialogUtils.showHint(getString(R.string.qr_code_empty));
                return;
            }

            String snCode = QRUtils.parseQRContent(code);
            etQrContent.setText(code);
            etQrCode.setText(snCode);

            HashMap<String, XmDevice> macNumMap = ossUtils.getMacNumMap();
            // An empty map means the code file has not been loaded, which is reported separately
            // from a code that is simply not in the file.
            if (macNumMap.isEmpty()) {
                dialogUtils.showHint(getString(R.string.no_qr_code_file_downloaded));
                return;
            }

            XmDevice xmDevice = macNumMap.get(snCode);
            if (xmDevice != null) {
                etScanMac.setText(xmDevice.getMac());
                if (isConnectedDevice()) {
                    ToastUtil.showShortToast(getString(R.string.connected));
                } else {
                    connect(xmDevice.getMac());
                    dialogUtils.showLoadDialog();
                }
            } else {
                dialogUtils.showHint(getString(R.string.no_associated_device_found));
            }
        }
    }


    /**
     * minutes and seconds are written and read only by TimeCount.onTick.
     */
    private long minutes;
    private long seconds;


}
