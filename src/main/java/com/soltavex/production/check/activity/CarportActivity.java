/*
 * Runs a production test screen for one park lock over Bluetooth LE, with all commands going
 * through the single lockSession field. onCreate builds the dialogs, wires the buttons and starts
 * the download of the firmware and QR files into ossUtils. connect() builds a CarportSession from
 * the MAC field and the key and type settings, and its listener reports state to the views. When
 * the session is ready it reads voltage and settings. Each device button first checks
 * isConnectedDevice(), so lockSession must be connected and must match the MAC field. Log lines
 * pile up in logInfo until the TimeCount countdown uploads them through ossUtils.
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
import com.soltavex.support.ble.protocol.carport.model.CarportRemoteResult;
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
 * Park lock test screen: connects to one park lock by typed MAC and key, scan list or QR code,
 * lowers and raises it, reads and writes its settings (IP, APN), upgrades its firmware, reads and
 * uploads its log, and pairs, unpairs and lists its remote controls.
 */
public class CarportActivity extends AppCompatActivity {

    /** Remote-control operations of the park lock: pair the remote pressed now, unpair all, list. */
    private static final int RC_PAIR = 1;
    /**
     * These values go unchanged into the remoteControl command built in remoteControl(op).
     */
    private static final int RC_UNPAIR = 2;
    private static final int RC_INFO = 3;

    /**
     * ButterKnife.bind in onCreate fills every bound view field, so they are null until that call
     * has run.
     */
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
    @BindView(R.id.tv_fw_info)
    TextView tvFwInfo;
    @BindView(R.id.tv_rc_info)
    TextView tvRcInfo;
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
    @BindView(R.id.btn_pair_rc)
    TextView btnPairRc;//配对遥控器
    @BindView(R.id.btn_modify_ip)
    TextView btnModifyIp;
    @BindView(R.id.btn_modify_apn)
    TextView btnModifyApn;
    @BindView(R.id.btn_unlock)
    TextView btnUnlock;//下降车位锁
    @BindView(R.id.btn_lock)
    TextView btnLock;//上升车位锁
    @BindView(R.id.btn_fw_info)
    TextView btnFwInfo;
    @BindView(R.id.btn_upgrade)
    TextView btnUpgrade;
    @BindView(R.id.btn_log)
    TextView btnLog;
    @BindView(R.id.btn_rc_info)
    TextView btnRcInfo;//遥控器信息
    @BindView(R.id.btn_disconnect)
    TextView btnDisconnect;
    @BindView(R.id.vg_item)
    LinearLayout vgItem;
    @BindView(R.id.btn_unpair)
    TextView btnUnpair;//解除遥控器配对
    @BindView(R.id.btn_mul_upgrade)
    Button btnMulUpgrade;

    /**
     * There is one timer for the screen; each log request calls start() on it, which counts the 60
     * s down again.
     */
    TimeCount timeCount;
    /**
     * Owns the load, hint, log, progress, IP and APN dialogs. It is created in initView, listened
     * on from initListener and destroyed in onDestroy.
     */
    DialogUtils dialogUtils;
    /**
     * Stays null until the first connect(), and each connect to another MAC replaces it. Every
     * command button reads it only after isConnectedDevice() has passed.
     */
    BaseSession lockSession;

    /**
     * Holds the downloaded firmware file and its pack count, plus the QR-to-device table. These
     * are shared by upgrade, QR search, scan result and log upload.
     */
    private final OssUtils ossUtils = new OssUtils();
    /**
     * Carries the delayed settings read-back posted by modify(); onDestroy clears its queue.
     */
    private final Handler handler = new Handler();

    /**
     * Set from the saved settings in initData and overwritten by verifyKey(). It is read only when
     * connect() builds a new session.
     */
    private String deviceKey;
    private String updateKey;
    /**
     * The session type and update key are taken from the settings once and go into every session
     * built by connect().
     */
    private String deviceType;
    /**
     * The firmware name, date, version and description only fill the upgrade confirmation text.
     */
    private String firmwareName;
    private Long firmwareDate;
    private String firmwareVersion;
    private String firmwareNode;

    /**
     * Log chunks from getLog collect here, each followed by CRLF, until TimeCount uploads them.
     */
    StringBuffer logInfo = new StringBuffer();

    /**
     * Written only by TimeCount.onTick to format the remaining time.
     */
    private long minutes;
    private long seconds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_carport);
        ButterKnife.bind(this);

        // initView creates dialogUtils, which initListener registers on; initData starts the
        // download that shows the load dialog.
        initView();
        initListener();
        initData();
    }

    @Override
    protected void onResume() {
        // Runs on each return to the screen, including the return from the QR capture screen, so
        // the GPS hint and the permission request repeat each time.
        super.onResume();
        GpsUtils.openGPSLocationHint(this);
        PermissionUtils.permission(PermissionConstants.LOCATION,
                PermissionConstants.STORAGE,
                PermissionConstants.CAMERA
        ).request();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a pending settings read-back, so it cannot run against views that are gone.
        handler.removeCallbacksAndMessages(null);
        // Cancelling stops onFinish from dismissing dialogs and uploading after the screen is
        // destroyed.
        timeCount.cancel();
        // The link is closed before the dialogs are destroyed, because the session listener still
        // uses dialogUtils.
        disconnect();
        dialogUtils.destroy();
    }

    private void initView() {
        dialogUtils = new DialogUtils(this);
        // The disconnect label is concatenated into the format string, so only the two %s take
        // arguments, giving "select_mac=not_scanned," followed by that label.
        tvMac.setText(String.format("%s=%s," + getString(R.string.disconnect), getString(R.string.select_mac), getString(R.string.not_scanned)));
        BleUtils.openBle(this);
        tvTitle.setText(ProductionSetting.getCustomName());
        // 60 s of log collection, in 1 s ticks shown in the log dialog; then the log is uploaded.
        timeCount = new TimeCount(60L * 1000L, 1000);
    }

    private void initData() {
        // Both the key field and deviceKey start from the same setting, so searching works without
        // typing a key.
        etDeviceKey.setText(ProductionSetting.getDeviceKey());
        deviceKey = ProductionSetting.getDeviceKey();
        deviceType = ProductionSetting.getDeviceTypeString();
        updateKey = ProductionSetting.getUpdateKey();
        firmwareVersion = ProductionSetting.getFWVersion();
        firmwareName = ProductionSetting.getFWName();
        firmwareDate = ProductionSetting.getFWDate();
        firmwareNode = ProductionSetting.getFWDesc();

        // The download starts at once; the firmware pack count and the QR table stay empty until
        // it succeeds.
        download();
    }

    /**
     * Countdown shown while the lock's log streams in; when it ends, the log dialog closes and
     * the collected log is uploaded.
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Worked example: the first tick near 60000 ms gives minutes 1 and seconds 0, shown as
            // "01:00". At 9000 ms it gives minutes 0 and seconds 9, shown as "00:09".
            minutes = millisUntilFinished / 1000 / 60;
            seconds = millisUntilFinished / 1000 % 60;
            // The " 0" prefix fits single-digit minutes, which holds because the timer never runs
            // past 60 s.
            dialogUtils.logInfoTimeTv.setText(getString(R.string.the_remaining_time) + " 0" + minutes + ":" + (seconds < 10 ? "0" + seconds : seconds));
        }

        @Override
        public void onFinish() {
            // The countdown ending, not the end of the log stream, is what triggers the upload.
            upload();
        }

        /**
         * The retry dialog calls this again with the same log. Nothing is uploaded when no log
         * line has arrived.
         */
        private void upload() {
            // The log dialog closes before the empty check, so it also closes when no line has
            // arrived.
            dialogUtils.logDialog.dismiss();
            if (logInfo.length() > 0) {
                // The whole buffer is sent as one string, with lines joined by CRLF.
                LogUpgradeUtils.uploadLogFile(ossUtils, logInfo.toString(), new LogUpgradeUtils.onLogUpgradeListener() {
                    @Override
                    public void onStart() {
                        dialogUtils.showLoadDialog(getString(R.string.start_uploading_log));
                    }

                    @Override
                    public void onSuccess(BaseBean bean) {
                        // The server answers data 1 (printed "1.0") for a log it has recorded.
                        if (bean.getData().toString().equals("1.0")) {
                            ToastUtil.showShortToast(getString(R.string.log_file_upload_succeeded));
                            // Only a recorded upload empties the buffer. After a rejection or an
                            // error the lines stay, and a retry or the next log request sends them
                            // again.
                            logInfo = new StringBuffer();
                        } else {
                            ToastUtil.showShortToast(getString(R.string.log_file_upload_fail));
                        }
                        dialogUtils.hideLoadDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // An error hides the load dialog and offers a retry instead of dropping
                        // the collected log.
                        Log.e("=====", "日志上传失败");
                        dialogUtils.hideLoadDialog();
                        new AlertDialog.Builder(CarportActivity.this)
                                .setPositiveButton(R.string.confirm, (dialog, which) -> upload())
                                .setMessage(getString(R.string.upload_fail)).create().show();
                    }

                    @Override
                    public void onProgress(String progress) {
                    }
                });
            } else {
                ToastUtil.showShortToast(getString(R.string.log_empty));
            }
        }
    }

    private void initListener() {
        // The back button only finishes the screen; onDestroy then closes the link.
        btnBack.setOnClickListener(v -> finish());
        // Batch upgrades run on their own screen.
        btnMulUpgrade.setOnClickListener(v -> startActivity(new Intent(this, CarportMulUpgradeActivity.class)));

        // A typed MAC connects with the typed key; with no MAC, the typed QR code is looked up in
        // the QR file.
        btnSearch.setOnClickListener(v -> {
            // verifyKey also stores the typed key in deviceKey, which connect() needs, so it runs
            // before any connect.
            if (!verifyKey()) {
                return;
            }
            // When Bluetooth is off, this only asks to enable it; the user must press search
            // again.
            if (!BleUtils.isEnable()) {
                BleUtils.openBle(this);
                return;
            }
            // A session already linked to the MAC in the field is not rebuilt.
            if (isConnectedDevice()) {
                ToastUtil.showShortToast(getString(R.string.connected));
                return;
            }
            String mac = etScanMac.getText().toString().trim();
            if (TextUtils.isEmpty(mac)) {
                // With an empty MAC field, the QR code field chooses the device through the
                // downloaded table.
                searchQrCode();
            } else {
                connect(mac);
            }
        });
        // Only the link is closed; lockSession stays, and its onDisconnected callback resets the
        // views.
        btnDisconnect.setOnClickListener(v -> disconnect());

        btnScan.setOnClickListener(v -> {
            if (!verifyKey()) {
                return;
            }
            // A live connection is dropped before scanning for another device.
            if (isConnectedDevice()) {
                disconnect();
            }
            // The QR capture screen returns to onActivityResult with request code 1002.
            toScanQrActivity();
        });
        btnScanDevice.setOnClickListener(v -> {
            if (!verifyKey()) {
                return;
            }
            // The dialog lists the devices it scans; the listener receives the one picked.
            ScanDialog scanDialog = new ScanDialog();
            scanDialog.setOnScanListener(device -> {
                // The current link is dropped before connecting to the device picked in the list.
                disconnect();
                BluetoothDevice bluetoothDevice = device.getDevice();
                // The MAC goes into the field before connect, so isConnectedDevice() later matches
                // the field against the session's MAC.
                etScanMac.setText(bluetoothDevice.getAddress());
                connect(bluetoothDevice.getAddress());
            });
            scanDialog.show(getSupportFragmentManager(), "ScanDialog");
        });

        btnUnlock.setOnClickListener(v -> {
            if (!isConnectedDevice()) {
                ToastUtil.showShortToast(getString(R.string.connect_device_first));
                return;
            }
            // carportDown takes the time in seconds since the epoch.
            long timestamp = System.currentTimeMillis() / 1000;
            // The same call can report several responses through onReceiving; onReceived and
            // onTimeout end it.
            lockSession.call(CommandManager.INSTANCE.getCarportCommand().carportDown(1, 0, timestamp, 0))
                    .asyncCall(new AsyncCallback<CarportUnlockResult>() {
                        @Override
                        public void onStarted(boolean started) {
                            // The empty load dialog stays up until onReceived or onTimeout hides
                            // it.
                            dialogUtils.showLoadDialog("");
                        }

                        @Override
                        public void onReceiving(ISessionCall<CarportUnlockResult> iSessionCall,
                                                IResp<CarportUnlockResult> sessionResp) {
                            // A response with no result or no success flag is ignored, and the
                            // call keeps waiting.
                            CarportUnlockResult result = sessionResp.getResult();
                            if (null != result && result.isSuccess()) {
                                // The first success ends the call; the lowering is then
                                // acknowledged on the same session.
                                iSessionCall.cancel();
                                tvOpenInfo.setText(getString(R.string.unlocked_successfully));
                                //下降应答
                                lockSession.call(CommandManager.INSTANCE.getCarportCommand().downReply(2)).execute();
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
                            // A timeout also marks the status line, so the operator sees the
                            // lowering did not finish.
                            tvOpenInfo.setText(getString(R.string.unlock_timeout));
                            ToastUtils.showShort(R.string.timeout);
                        }
                    });
        });
        // Raising follows the same checks and flow as lowering, but with its own result type and
        // reply.
        btnLock.setOnClickListener(v -> {
            if (!isConnectedDevice()) {
                ToastUtil.showShortToast(getString(R.string.connect_device_first));
                return;
            }
            // Raising waits up to 15 s: a blocked arm never reports success.
            lockSession.call(CommandManager.INSTANCE.getCarportCommand().carportUp(1))
                    .asyncTimeout(15 * 1000)
                    .asyncCall(new AsyncCallback<CarportLockResult>() {
                        @Override
                        public void onStarted(boolean started) {
                            dialogUtils.showLoadDialog("");
                        }

                        @Override
                        public void onReceiving(ISessionCall<CarportLockResult> iSessionCall, IResp<CarportLockResult> sessionResp) {
                            CarportLockResult result = sessionResp.getResult();
                            if (null != result && result.isSuccess()) {
                                // Cancelling on the first success stops any later responses from
                                // sending the reply again.
                                iSessionCall.cancel();
                                tvOpenInfo.setText(getString(R.string.locked_successfully));
                                //上升应答
                                lockSession.call(CommandManager.INSTANCE.getCarportCommand().upReply(2)).execute();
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
                            // On timeout, both the status line and a toast show the timeout.
                            tvOpenInfo.setText(getString(R.string.timeout));
                            ToastUtils.showShort(R.string.timeout);
                        }
                    });
        });

        // The log request is the only command here that streams many responses into shared state.
        btnLog.setOnClickListener(v -> {
            if (!isConnectedDevice()) {
                ToastUtil.showShortToast(getString(R.string.connect_device_first));
                return;
            }
            // The log arrives one line a response; the 60 s countdown started here uploads it.
            lockSession.call(CommandManager.INSTANCE.getCarportCommand().getLog(lockSession.getDeviceType()))
                    .asyncTimeout(60 * 1000)
                    .asyncCall(new AsyncCallback<String>() {
                        @Override
                        public void onStarted(boolean started) {
                            // The countdown starts when the call starts, not at the first line, so
                            // the 60 s call timeout and the upload timer cover the same window.
                            timeCount.start();
                        }

                        @Override
                        public void onReceiving(ISessionCall<String> iSessionCall, IResp<String> sessionResp) {
                            String result = sessionResp.getResult();
                            Log.e("=====", "日志接收 => " + result);
                            // Empty responses add nothing, so they never open the log dialog.
                            if (!TextUtils.isEmpty(result)) {
                                logInfo.append(result);
                                logInfo.append("\r\n");
                            }
                            // The log dialog opens on the first non-empty line; later lines find
                            // it already showing.
                            if (!dialogUtils.logDialog.isShowing() && !TextUtils.isEmpty(logInfo)) {
                                dialogUtils.logDialog.show();
                            }
                        }

                        @Override
                        public void onReceived() {
                            // The whole log is in: the link is dropped, the countdown still uploads.
                            disconnect();
                        }

                        @Override
                        public void onTimeout() {
                        }
                    });
        });

        btnFwInfo.setOnClickListener(v -> {
            if (!isConnectedDevice()) {
                ToastUtil.showShortToast(getString(R.string.connect_device_first));
                return;
            }
            // The read task fills tvFwInfo and syncs the IP and APN dialogs.
            sendGetFirmwareInfo();
        });
        btnUpgrade.setOnClickListener(v -> {
            if (!isConnectedDevice()) {
                ToastUtil.showShortToast(getString(R.string.connect_device_first));
                return;
            }
            // No packs: no firmware file was downloaded.
            if (ossUtils.upTotalPack == 0) {
                ToastUtil.showShortToast(getString(R.string.no_firmware_information));
                return;
            }
            // The confirmation text has version and name lines, a description line only when one
            // is set, and the date in the year-month-day hour:minute pattern.
            String tips = "version: " + firmwareVersion + "\r\nname: " + firmwareName;
            if (!TextUtils.isEmpty(firmwareNode))
                tips += "\r\nnode: " + firmwareNode;
            tips += "\r\ndate: " + DateTimeUtil.formatDateTime(firmwareDate, "yyyy年MM月dd日 HH:mm");
            // Confirming this dialog runs the upgrade listener registered below.
            dialogUtils.showFwUpgradeDialog(tips);
        });

        // Runs when the upgrade is confirmed: the downloaded file, with the session's type and
        // update key.
        dialogUtils.setOnFwUpgradeListener(() -> new CarportUpgradeTask(lockSession, ossUtils.fwFile,
                lockSession.getDeviceType(), lockSession.getUpdateKey(), new OnProgressListener<Boolean>() {
            @Override
            public void onProgress(Progress progress) {
                // Each progress step redraws the pack dialog, for example 30 of 120 packs.
                dialogUtils.showFwProgressDialog(progress.getFinishPack(), progress.getTotalPack());
            }

            @Override
            public void onStatusChanged(int status, Throwable throwable) {
                // Only a status change that carries an error closes the dialog; other status
                // changes are ignored.
                if (throwable != null) {
                    dialogUtils.firmwareUpgradDialog.dismiss();
                    dialogUtils.showHint(getString(R.string.upgrade_unsuccessful) + ": " + throwable.getMessage());
                }
            }

            @Override
            public void onComplete(Boolean success) {
                // The dialog closes whether or not the upgrade succeeded; the hint tells which.
                dialogUtils.firmwareUpgradDialog.dismiss();
                dialogUtils.showHint(getString(success ? R.string.fw_upgrade_success_hint : R.string.upgrade_unsuccessful));
                // The settings read back show the version the lock runs now.
                sendGetFirmwareInfo();
            }
        }).start());

        // The listener is set again on each click, replacing the last one, before the dialog is
        // shown.
        btnModifyIp.setOnClickListener(v -> {
            dialogUtils.modifyIPDialog.setOnModifyIPListener(new ModifyIPDialog.OnModifyIPListener() {
                @Override
                public void onRefresh() {
                    // A refresh reads the lock again, and the read calls syncIp on this dialog.
                    sendGetFirmwareInfo();
                }

                @Override
                public void onModify(String ip, String port, String ipmode) {
                    // This builds the same comma-separated "KEY:value," form that
                    // sendGetFirmwareInfo parses: "IP:<ip>,PORT:<port>,IPMODE:<mode>," with a
                    // trailing comma.
                    modify("IP:" + ip + ",PORT:" + port + ",IPMODE:" + ipmode + ",");
                }
            });
            dialogUtils.modifyIPDialog.show(getSupportFragmentManager(), "ModifyIPDialog");
        });
        btnModifyApn.setOnClickListener(v -> {
            dialogUtils.modifyAPNDialog.setOnModifyAPNListener(new ModifyAPNDialog.OnModifyAPNListener() {
                @Override
                public void onRefresh() {
                    sendGetFirmwareInfo();
                }

                @Override
                public void onModify(String apn, String usr, String pwd, String authType) {
                    // The park lock takes only the APN; the dialog's account fields are off.
                    modify("APN:" + apn + ",");
                }
            });
            // The account fields are turned off before showing, so only the APN can be entered.
            dialogUtils.modifyAPNDialog.isModifyAccount(false);
            dialogUtils.modifyAPNDialog.show(getSupportFragmentManager(), "ModifyAPNDialog");
        });

        // All three remote buttons share remoteControl and differ only in the operation code.
        btnPairRc.setOnClickListener(v -> remoteControl(RC_PAIR));
        btnUnpair.setOnClickListener(v -> remoteControl(RC_UNPAIR));
        btnRcInfo.setOnClickListener(v -> remoteControl(RC_INFO));
    }

    /**
     * Pairs the remote pressed on the lock during pairing, unpairs all its remotes or lists them;
     * tvRcInfo shows the remotes paired after the operation.
     */
    final void remoteControl(int op) {
        // Like the other commands, this needs a session connected to the MAC in the field.
        if (!isConnectedDevice()) {
            ToastUtil.showShortToast(getString(R.string.connect_device_first));
            return;
        }
        // enqueue expects a single answer, which either hides the load dialog on success or shows
        // a timeout on failure.
        dialogUtils.showLoadDialog("");
        lockSession.call(CommandManager.INSTANCE.getCarportCommand().remoteControl(op))
                .enqueue(new SessionCallback<CarportRemoteResult>() {
                    @Override
                    public void onSuccess(ISessionCall<CarportRemoteResult> iSessionCall,
                                          IResp<CarportRemoteResult> sessionResp) {
                        dialogUtils.hideLoadDialog();
                        CarportRemoteResult result = sessionResp.getResult();
                        if (null != result) {
                            // The remote list is joined with ", " and shown whether or not the
                            // operation succeeded.
                            tvRcInfo.setText(getString(R.string.label_remote_info) + ": " + TextUtils.join(", ", result.getRemotes()));
                            // The toast reflects the result's success flag; the remote list above
                            // is set either way.
                            ToastUtils.showShort(result.isSuccess() ? R.string.success : R.string.failed);
                        }
                    }

                    @Override
                    public void onFailure(ISessionCall<CarportRemoteResult> iSessionCall, Throwable throwable) {
                        dialogUtils.hideLoadDialog();
                        // Every failure is shown as a timeout, whatever the throwable says.
                        ToastUtils.showShort(R.string.timeout);
                    }
                });
    }

    /**
     * Writes a settings string to the lock in packs, reusing the firmware progress dialog; callers
     * supply "KEY:value," pairs.
     */
    final void modify(String settings) {
        new CarportWriteTask(lockSession, settings, lockSession.getDeviceType(), lockSession.getUpdateKey(), new OnProgressListener<Boolean>() {
            @Override
            public void onProgress(Progress progress) {
                dialogUtils.showFwProgressDialog(progress.getFinishPack(), progress.getTotalPack());
            }

            @Override
            public void onComplete(Boolean success) {
                ToastUtils.showShort(success ? R.string.modify_success : R.string.modify_fail);
                // The same progress dialog as the upgrade is closed once the write completes.
                dialogUtils.firmwareUpgradDialog.dismiss();
                // Read back 1 s later, so the dialogs and tvFwInfo show what the lock now holds.
                handler.postDelayed(() -> sendGetFirmwareInfo(), 1000);
            }

            @Override
            public void onStatusChanged(int status, Throwable throwable) {
                if (throwable != null) {
                    // A failing status closes the dialog and reports failure right away, without
                    // the delayed read-back.
                    dialogUtils.firmwareUpgradDialog.dismiss();
                    ToastUtils.showShort(R.string.modify_fail);
                }
            }
        }).start();
    }

    /**
     * Reads the lock's settings string into tvFwInfo ("finished / total" packs while reading),
     * then syncs the IP and APN dialogs with it.
     */
    final void sendGetFirmwareInfo() {
        // The read runs in packs on lockSession, and its progress replaces the tvFwInfo text until
        // the result arrives.
        new CarportReadTask(lockSession, new OnProgressListener<String>() {
            @Override
            public void onProgress(Progress progress) {
                // Example: three of ten packs read shows "3 / 10".
                tvFwInfo.setText(progress.getFinishPack() + " / " + progress.getTotalPack());
            }

            @Override
            public void onComplete(String result) {
                tvFwInfo.setText(result);

                // Worked example: "IP:a,PORT:b,APN:," splits at commas into IP:a, PORT:b and APN:
                // (Java drops the trailing empty piece). "APN:" splits at the colon into the
                // single piece APN, so APN maps to "".
                Map<String, String> infoMap = new HashMap<>();
                for (String value : result.split(",")) {
                    String[] keyValue = value.split(":");
                    // A value that itself holds a colon gives more than two pieces and is left out
                    // of the map.
                    if (keyValue.length == 2) {
                        infoMap.put(keyValue[0], keyValue[1]);
                    } else if (keyValue.length == 1) {
                        infoMap.put(keyValue[0], "");
                    }
                }
                // Keys missing from the lock's reply become empty strings, so the dialogs are
                // never synced with null.
                String ip = infoMap.containsKey("IP") ? infoMap.get("IP") : "";
                String port = infoMap.containsKey("PORT") ? infoMap.get("PORT") : "";
                String ipMode = infoMap.containsKey("IPMODE") ? infoMap.get("IPMODE") : "";
                String apn = infoMap.containsKey("APN") ? infoMap.get("APN") : "";
                dialogUtils.modifyIPDialog.syncIp(ip, port, ipMode);
                // Only the APN comes from the lock; the user, password and auth fields are synced
                // as empty.
                dialogUtils.modifyAPNDialog.syncAPN(apn, "", "", "");
            }

            @Override
            public void onStatusChanged(int status, Throwable throwable) {
            }
        }).start();
    }

    /**
     * Looks the typed QR code up in the downloaded QR table and connects to its MAC.
     */
    private void searchQrCode() {
        // The trimmed code must equal a key of the downloaded table exactly.
        String qrCode = etQrCode.getText().toString().trim();
        // The table is empty until the download succeeds, so every lookup fails before that.
        XmDevice xmDevice = ossUtils.getMacNumMap().get(qrCode);
        if (xmDevice != null) {
            // The table's MAC is trimmed both here and for the connect call, so the field and the
            // session compare equal.
            etScanMac.setText(xmDevice.getMac().trim());
            // The device id goes into the QR content field, so it matches what a camera scan would
            // show.
            etQrContent.setText(xmDevice.getId());
            connect(xmDevice.getMac().trim());
        } else {
            ToastUtil.showShortToast(getString(R.string.no_found_device));
        }
    }

    private void toScanQrActivity() {
        PermissionUtils.permission(PermissionConstants.CAMERA)
                .callback(new PermissionUtils.SimpleCallback() {
                    @Override
                    public void onGranted() {
                        // Request code 1002 is the one onActivityResult checks for.
                        startActivityForResult(new Intent(CarportActivity.this, CaptureActivity.class), 1002);
                    }

                    @Override
                    public void onDenied() {
                        dialogUtils.showHint(getString(R.string.no_camera_permission));
                    }
                })
                .request();
    }

    /**
     * The key field must not be empty; the sessions built from now on use what it holds.
     */
    private boolean verifyKey() {
        // Only a non-empty trimmed key is accepted; whitespace alone counts as empty.
        String key = etDeviceKey.getText().toString().trim();
        if (TextUtils.isEmpty(key)) {
            ToastUtil.showShortToast(getString(R.string.device_key_empty));
            return false;
        }
        // The accepted key affects only the next session that connect() builds, not the current
        // one.
        deviceKey = key;
        return true;
    }

    /**
     * True only when the MAC field names the session's device and that session is connected.
     */
    private boolean isConnectedDevice() {
        String mac = etScanMac.getText().toString().trim();
        // The MAC compare ignores case, so a lower-case typed MAC still matches the session.
        return !TextUtils.isEmpty(mac) && lockSession != null
                && lockSession.getMac().equalsIgnoreCase(mac) && lockSession.isConnect();
    }

    final void disconnect() {
        if (lockSession != null) {
            // Nothing happens when no session was ever built; lockSession is kept for later
            // checks.
            lockSession.disConnect();
        }
    }

    /**
     * The same MAC already connected only shows a toast; otherwise a new session with the current
     * key replaces lockSession.
     */
    private void connect(String mac) {
        // An empty MAC, for example from the QR table, stops here with a not-found toast.
        if (TextUtils.isEmpty(mac)) {
            ToastUtils.showShort(R.string.no_found_device);
            return;
        }
        // This is the same test as isConnectedDevice but on the given MAC, for callers such as the
        // scan dialog that bypass the field check.
        if (lockSession != null && lockSession.getMac().equalsIgnoreCase(mac) && lockSession.isConnect()) {
            ToastUtils.showShort(R.string.connected);
            return;
        }
        // The old link is closed before lockSession is replaced, so only one session stays open.
        disconnect();

        // The session takes the key, type and update key held right now; later changes need a new
        // connect.
        lockSession = new CarportSession.Builder()
                .address(mac)
                .deviceKey(deviceKey)
                .deviceType(deviceType)
                .updateKey(updateKey)
                .build();

        // The listener must be set before connect(), so onConnecting and the later callbacks are
        // not missed.
        lockSession.setListener(new SimpleSessionListener() {
            @Override
            public void onConnecting() {
                dialogUtils.showLoadDialog();
            }

            @Override
            public void onConnected() {
                // The MAC shown is the one passed to connect, captured by this callback.
                tvMac.setText(String.format("%s=%s," + getString(R.string.connect), getString(R.string.select_mac), mac));
            }

            @Override
            public void onDisconnected() {
                // A drop clears the MAC, power, settings and remote views and hides the command
                // area, so stale values never stay on screen.
                tvMac.setText(String.format("%s=%s," + getString(R.string.disconnect), getString(R.string.select_mac), ""));
                tvPower.setText(getString(R.string.power));
                tvFwInfo.setText("");
                tvRcInfo.setText("");
                // Hiding vgItem leaves only the connect controls usable until onReady shows it
                // again.
                vgItem.setVisibility(View.GONE);
                dialogUtils.hideLoadDialog();
                ToastUtils.showShort(R.string.dis_connect);
            }

            @Override
            public void onDeviceNoFound() {
                dialogUtils.hideLoadDialog();
                dialogUtils.showHint(getString(R.string.no_device_scanned));
            }

            @Override
            public void onDeviceNoSupport() {
                dialogUtils.hideLoadDialog();
                dialogUtils.showHint(getString(R.string.device_not_support));
            }

            @Override
            public void onReady() {
                // The command area appears only once the session reports ready, not merely
                // connected.
                vgItem.setVisibility(View.VISIBLE);
                dialogUtils.hideLoadDialog();
                ToastUtils.showShort(R.string.device_connection);

                // The lock's voltage first, then its settings.
                lockSession.call(CommandManager.INSTANCE.getCarportCommand().getLockInfo(1))
                        .enqueue(new SessionCallback<CarportLockInfoResult>() {
                            // Only a successful reply changes the power label; failures leave the
                            // plain label from onDisconnected.
                            @Override
                            public void onSuccess(ISessionCall<CarportLockInfoResult> iSessionCall,
                                                  IResp<CarportLockInfoResult> sessionResp) {
                                CarportLockInfoResult result = sessionResp.getResult();
                                if (null != result) {
                                    // millivolts shown in volts, e.g. 12300 as "12.3v"
                                    tvPower.setText(getString(R.string.power) + ": " + result.getVoltage() / 1000.0 + "v");
                                }
                            }

                            @Override
                            public void onFailure(ISessionCall<CarportLockInfoResult> iSessionCall, Throwable throwable) {
                            }
                        });
                // The settings read starts right after the voltage call is queued; it does not
                // wait for the voltage reply.
                sendGetFirmwareInfo();
            }
        });

        // Connecting runs asynchronously; progress and the result come back only through the
        // listener above.
        lockSession.connect();
    }

    /**
     * Downloads the firmware and QR files; on failure the hint says why (no network, poor
     * network, else a download error) and confirming it retries.
     */
    private void download() {
        // On success the download fills ossUtils' firmware file, pack count and QR table, which
        // upgrade and lookups read later.
        ossUtils.downloadFile(new OssUtils.OnOssFileDownloadListener() {
            @Override
            public void onStart() {
                dialogUtils.showLoadDialog(getString(R.string.download));
            }

            @Override
            public void onSuccess() {
                dialogUtils.hideLoadDialog();
                ToastUtil.showShortToast(getString(R.string.download_success));
                // The label marks the QR file as downloaded, which also means QR lookups can now
                // succeed.
                tvFile.setText(getString(R.string.qr_file) + getString(R.string.downloaded));
            }

            @Override
            public void onError(Throwable e) {
                tvFile.setText(getString(R.string.qr_file) + getString(R.string.not_downloaded));
                dialogUtils.hideLoadDialog();
                String tips = getString(R.string.hint_download_fail);
                // Without any network the hint asks for data or Wi-Fi; a connection that fails a
                // ping gets the poor-network hint.
                if (!NetworkUtils.isConnected()) {
                    tips = getString(R.string.please_turn_on_cellular_data_or_wifi);
                } else if (!NetworkUtils.isAvailableByPing()) {
                    tips = getString(R.string.the_network_environment_is_not_good);
                }
                // Confirming runs download() again, so a failed start can be retried without
                // leaving the screen.
                new AlertDialog.Builder(CarportActivity.this)
                        .setPositiveButton(R.string.confirm, (dialog, which) -> download())
                        .setMessage(tips).create().show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful capture for request 1002 is handled; a cancelled scan does nothing.
        if (requestCode == 1002 && resultCode == RESULT_OK) {
            // The capture screen returns its text under this extra key; an empty result stops
            // here.
            String code = data.getStringExtra("extra_scan_content");
            if (TextUtils.isEmpty(code)) {
                dialogUtils.showHint(getString(R.string.qr_code_empty));
                return;
            }
            // The raw scan goes to etQrContent, the parsed code to etQrCode, the table's key.
            String snCode = QRUtils.parseQRContent(code);
            etQrContent.setText(code);
            etQrCode.setText(snCode);

            HashMap<String, XmDevice> macNumMap = ossUtils.getMacNumMap();
            // An empty table means the QR file was never downloaded; the scanned fields stay
            // filled for a later search.
            if (macNumMap.isEmpty()) {
                dialogUtils.showHint(getString(R.string.no_qr_code_file_downloaded));
                return;
            }
            XmDevice xmDevice = macNumMap.get(snCode);
            if (xmDevice != null) {
                // The MAC goes into the field before isConnectedDevice() checks it, so an existing
                // link to this device is kept.
                etScanMac.setText(xmDevice.getMac());
                if (isConnectedDevice()) {
                    ToastUtil.showShortToast(getString(R.string.connected));
                } else {
                    connect(xmDevice.getMac());
                }
            } else {
                // The scan parsed, but its code has no entry in the downloaded table.
                dialogUtils.showHint(getString(R.string.no_associated_device_found));
            }
        }
    }
}
