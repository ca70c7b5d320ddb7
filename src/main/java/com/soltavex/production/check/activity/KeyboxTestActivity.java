/*
 * Drives a production test screen for a BLE keybox lock. At start it reads the credentials from
 * ProductionSetting and downloads a table that maps QR codes to devices. The operator picks a
 * device by typing a QR code, scanning one with the camera, or choosing from a scan dialog. Each
 * of these routes puts a MAC into etScanMac and calls connect, which reuses or replaces the single
 * session field. Once the session reports ready, the command buttons send keybox commands through
 * that same session, showing a load dialog until the callback hides it. TimeCount is a 60-second
 * countdown that updates the log dialog's timer text and uploads logInfo when it ends.
 */
package com.soltavex.production.check.activity;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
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
import com.soltavex.production.check.dialog.ScanDialog;
import com.soltavex.production.check.utils.BleUtils;
import com.soltavex.production.check.utils.DialogUtils;
import com.soltavex.production.check.utils.GpsUtils;
import com.soltavex.production.check.utils.LogUpgradeUtils;
import com.soltavex.production.check.utils.OssUtils;
import com.soltavex.production.check.utils.ProductionSetting;
import com.soltavex.production.check.utils.QRUtils;
import com.soltavex.production.check.utils.ToastUtil;
import com.soltavex.support.ble.core.IResp;
import com.soltavex.support.ble.core.ISessionCall;
import com.soltavex.support.ble.core.SessionCallback;
import com.soltavex.support.ble.protocol.base.model.EmptyResult;
import com.soltavex.support.ble.protocol.keybox.model.KeyboxAlertResult;
import com.soltavex.support.ble.protocol.keybox.model.KeyboxLockInfoResult;
import com.soltavex.support.ble.protocol.keybox.model.KeyboxRandomCodeConfigResult;
import com.soltavex.support.ble.protocol.keybox.model.KeyboxSetTimestampResult;
import com.soltavex.support.ble.protocol.keybox.model.KeyboxTempPwdControlResult;
import com.soltavex.support.ble.protocol.keybox.model.KeyboxUnlockResult;
import com.soltavex.support.ble.rover.CommandManager;
import com.soltavex.support.ble.session.BaseSession;
import com.soltavex.support.ble.session.SimpleSessionListener;
import com.soltavex.support.ble.session.sub.KeyboxSession;
import com.soltavex.support.ble.utils.TOTPUtils;

import java.util.HashMap;

/**
 * The activity holds at most one BaseSession, in the session field, and every command button reads
 * that field, so each command goes to whichever keybox was last passed to connect.
 */
public class KeyboxTestActivity extends AppCompatActivity {

    @BindView(R.id.btn_back)
    ImageButton btnBack;
    @BindView(R.id.btn_mul_upgrade)
    Button btnMulUpgrade;
    @BindView(R.id.et_device_key)
    EditText etDeviceKey;
    @BindView(R.id.et_qr_code)
    EditText etQrCode;
    @BindView(R.id.btn_search)
    Button btnSearch;
    @BindView(R.id.btn_scan_device)
    TextView btnScanDevice;
    @BindView(R.id.btn_scan)
    TextView btnScan;
    @BindView(R.id.et_qr_content)
    EditText etQrContent;
    @BindView(R.id.et_scan_mac)
    EditText etScanMac;
    @BindView(R.id.btn_disconnect)
    TextView btnDisconnect;
    @BindView(R.id.tv_mac)
    TextView tvMac;
    @BindView(R.id.tv_fw_info)
    TextView tvFwInfo;
    @BindView(R.id.btn_unlock)
    TextView btnUnlock;
    @BindView(R.id.btn_lock_info)
    TextView btnLockInfo;
    @BindView(R.id.btn_close)
    TextView btnClose;
    @BindView(R.id.btn_alarm_open)
    TextView btnAlarmOpen;
    @BindView(R.id.btn_alarm_close)
    TextView btnAlarmClose;
    @BindView(R.id.btn_set_timestamp)
    TextView btnSetTimestamp;

    @BindView(R.id.et_effective_time)
    EditText etEffectiveTime;
    @BindView(R.id.btn_random_config)
    TextView btnRandomConfig;
    @BindView(R.id.btn_show_random)
    TextView btnShowRandom;

    @BindView(R.id.et_backup_pwd)
    EditText etBackupPwd;
    @BindView(R.id.btn_write_backup)
    TextView btnWriteBackup;
    @BindView(R.id.btn_query_backup)
    TextView btnQueryBackup;
    @BindView(R.id.btn_delete_backup)
    TextView btnDeleteBackup;
    @BindView(R.id.btn_clean_backup)
    TextView btnCleanBackup;

    @BindView(R.id.vg_item)
    LinearLayout vgItem;
    @BindView(R.id.et_imei)
    EditText etImei;

    @BindView(R.id.tx_carport_info)
    TextView txCarportInfo;

    @BindView(R.id.tv_file)
    TextView tvFile;
    @BindView(R.id.tv_open_info)
    TextView tvOpenInfo;
    @BindView(R.id.tv_title)
    TextView tvTitle;

    /**
     * deviceKey, deviceType and updateKey are copied from ProductionSetting once, in initData, and
     * given to every KeyboxSession that connect builds. A settings change made while this screen
     * is open takes effect only after the activity is created again.
     */
    private String deviceKey;
    private String deviceType;
    private String updateKey;
    private String firmwareVersion;
    private String firmwareName;
    private Long firmwareDate;
    private String firmwareNode;
    /**
     * Holds the QR-code-to-device table that download fills and that both searchQrCode and
     * onActivityResult look up; TimeCount.upload passes this same instance to the log upload.
     */
    private OssUtils ossUtils = new OssUtils();
    /**
     * Text that TimeCount.upload sends when the countdown finishes; when it is empty, upload shows
     * the log_empty toast and uploads nothing.
     */
    private StringBuffer logInfo = new StringBuffer();
    /**
     * Created in initView with a 60 s span and a 1 s tick; its ticks write to the log dialog's
     * timer text and its finish starts the upload.
     */
    private TimeCount timeCount;
    /**
     * Shared by every handler and callback to show and hide the load dialog and hint dialogs; it
     * is created in initView, so initView has to run before any listener or download callback
     * fires.
     */
    DialogUtils dialogUtils;
    /**
     * Null until connect first builds a KeyboxSession. It is replaced only when connect gets a MAC
     * that differs from the current session's, and it is disconnected in onDestroy.
     */
    BaseSession session;
    /**
     * minutes and seconds are rewritten on every TimeCount tick from the remaining time and read
     * only inside that same tick.
     */
    private long minutes;
    private long seconds;

    /**
     * The order matters: ButterKnife must bind the views before initView writes to tvMac, and
     * initView must create dialogUtils before initData starts the download, whose callbacks show
     * and hide dialogs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_box_lock);
        ButterKnife.bind(this);
        initView();
        initListener();
        initData();
    }


    @Override
    protected void onResume() {
        // This runs on every return to the screen, not only at creation, so the GPS hint and the
        // permission request are issued again each time the activity resumes.
        super.onResume();
        //定位权限没有打开会导致当前app搜索不到Ble设备
        GpsUtils.openGPSLocationHint(this);
        //请求定位、存储、相机权限
        PermissionUtils.permission(
                PermissionConstants.LOCATION,
                PermissionConstants.STORAGE,
                PermissionConstants.CAMERA)
                .request();
    }

    @Override
    protected void onDestroy() {
        // Drops the BLE link so the keybox does not stay connected after the screen closes; the
        // null check covers the case where connect never ran.
        super.onDestroy();
        if (session != null) {
            session.disConnect();
        }
    }

    /**
     * Builds the tvMac label by appending the disconnect text to "%s=%s,", so it reads as
     * "<select_mac>=<not_scanned>,<disconnect>"; onConnected and onDisconnected later rebuild the
     * label in the same shape. This method also requests Bluetooth and creates the countdown
     * without starting it.
     */
    private void initView() {
        dialogUtils = new DialogUtils(this);
        //显示默认蓝牙地址
        tvMac.setText(String.format("%s=%s," + getString(R.string.disconnect),
                getString(R.string.select_mac), getString(R.string.not_scanned)));
        //打开蓝牙
        BleUtils.openBle(this);
        //显示默认标题
        tvTitle.setText(ProductionSetting.getCustomName());


        //期限为1分钟，每次增减的时间为1秒
        timeCount = new TimeCount(60000, 1000);

    }

    /**
     * Wires every button. The command buttons call session directly, so a device has to be
     * connected through connect before any of them is pressed.
     */
    private void initListener() {
        btnBack.setOnClickListener(v -> finish());
        btnMulUpgrade.setOnClickListener(v -> startActivity(new Intent(this, KeyboxMulUpgradeActivity.class)));

        //搜索二维码去匹配广播
        btnSearch.setOnClickListener(v -> {
            // When Bluetooth is off, a click only asks to turn it on, and the operator has to
            // click again to search. With an empty MAC field the connected check is skipped, so a
            // search always runs.
            String mac = etScanMac.getText().toString();
            if (!BleUtils.isEnable()) {
                BleUtils.openBle(this);
            } else {
                if (!TextUtils.isEmpty(mac) && isConnectedDevice()) {
                    ToastUtil.showShortToast(getString(R.string.connected));
                } else {
                    searchQrCode();
                }
            }
        });
        //启动二维码扫描
        btnScan.setOnClickListener(v -> {
            // Drops the link to the device whose MAC is in the field before scanning, so the
            // scanned code can lead to a fresh connection. The field itself is left as it is until
            // a scan result overwrites it.
            String mac = etScanMac.getText().toString();
            if (!TextUtils.isEmpty(mac) && isConnectedDevice()) {
                disconnect();
            }

            toScanQrActivity();
        });
        //扫描Ble设备
        btnScanDevice.setOnClickListener(v -> {
            // Picking a device disconnects the current session first. Its address then goes into
            // both tvMac and etScanMac, and etScanMac is the value that isConnectedDevice and
            // onConnected read later.
            ScanDialog scanDialog = new ScanDialog();
            scanDialog.setOnScanListener(device -> {
                disconnect();
                BluetoothDevice bluetoothDevice = device.getDevice();
                tvMac.setText(bluetoothDevice.getAddress());
                etScanMac.setText(bluetoothDevice.getAddress());
                connect(bluetoothDevice.getAddress());
                dialogUtils.showLoadDialog();
            });
            scanDialog.show(getSupportFragmentManager(), "ScanDialog");
        });

        //开锁
        btnUnlock.setOnClickListener(v -> {
                    // The timestamp is Unix time in seconds, made by integer division: for example
                    // 1234567890123 ms becomes 1234567890. Only this command sets an explicit 5000
                    // ms timeout; any failure, timeout or not, shows the timeout toast.
                    dialogUtils.showLoadDialog("");
                    long timestamp = System.currentTimeMillis() / 1000;
                    session.call(CommandManager.INSTANCE.getKeyboxCommand().unlock(1,
                                    0, timestamp, 0))
                            .timeout(5000)
                            .enqueue(new SessionCallback<KeyboxUnlockResult>() {
                                @Override
                                public void onSuccess(@NonNull ISessionCall<KeyboxUnlockResult> sessionCall,
                                                      @NonNull IResp<KeyboxUnlockResult> iResp) {
                                    dialogUtils.hideLoadDialog();
                                    ToastUtils.showShort(R.string.success);
                                    // After the success toast, unlockReply(2) is sent with execute
                                    // instead of enqueue, and its result is not read.
                                    session.call(CommandManager.INSTANCE.getKeyboxCommand().unlockReply(2)).execute();
                                }

                                @Override
                                public void onFailure(@NonNull ISessionCall<KeyboxUnlockResult> sessionCall, @NonNull Throwable throwable) {
                                    dialogUtils.hideLoadDialog();
                                    ToastUtils.showShort(R.string.timeout);
                                }
                            });

                }
        );
        // Sends shutdown(0, 1) with empty callbacks: no load dialog is shown, and neither success
        // nor failure gives the operator any feedback.
        btnClose.setOnClickListener(v -> session.call(CommandManager.INSTANCE.getKeyboxCommand().shutdown(0, 1))
                .enqueue(new SessionCallback<EmptyResult>() {
                    @Override
                    public void onSuccess(@NonNull ISessionCall<EmptyResult> sessionCall, @NonNull IResp<EmptyResult> iResp) {
                    }

                    @Override
                    public void onFailure(@NonNull ISessionCall<EmptyResult> sessionCall, @NonNull Throwable throwable) {
                    }

                }));
        //开启报警开关
        btnAlarmOpen.setOnClickListener(v -> {
            // The open and close alarm handlers differ only in the argument to setAlert, 1 here
            // and 0 below. Both hide the load dialog in each callback, so it never stays open
            // after a reply or failure.
            dialogUtils.showLoadDialog("");
            session.call(CommandManager.INSTANCE.getKeyboxCommand().setAlert(1))
                    .enqueue(new SessionCallback<KeyboxAlertResult>() {
                        @Override
                        public void onSuccess(@NonNull ISessionCall<KeyboxAlertResult> sessionCall,
                                              @NonNull IResp<KeyboxAlertResult> iResp) {
                            dialogUtils.hideLoadDialog();
                            ToastUtils.showShort(R.string.success);
                        }

                        @Override
                        public void onFailure(@NonNull ISessionCall<KeyboxAlertResult> sessionCall,
                                              @NonNull Throwable throwable) {
                            dialogUtils.hideLoadDialog();
                            ToastUtils.showShort(R.string.timeout);
                        }
                    });

        });
        //关闭报警开关
        btnAlarmClose.setOnClickListener(v -> {
            dialogUtils.showLoadDialog("");
            session.call(CommandManager.INSTANCE.getKeyboxCommand().setAlert(0))
                    .enqueue(new SessionCallback<KeyboxAlertResult>() {
                        @Override
                        public void onSuccess(@NonNull ISessionCall<KeyboxAlertResult> sessionCall,
                                              @NonNull IResp<KeyboxAlertResult> iResp) {
                            dialogUtils.hideLoadDialog();
                            ToastUtils.showShort(R.string.success);
                        }

                        @Override
                        public void onFailure(@NonNull ISessionCall<KeyboxAlertResult> sessionCall,
                                              @NonNull Throwable throwable) {
                            dialogUtils.hideLoadDialog();
                            ToastUtils.showShort(R.string.timeout);
                        }
                    });
        });
        //获取锁状态信息
        btnLockInfo.setOnClickListener(v -> {
            dialogUtils.showLoadDialog("");
            // The result's toString is shown as-is in a hint dialog, so the text the operator sees
            // is produced by KeyboxLockInfoResult.
            session.call(CommandManager.INSTANCE.getKeyboxCommand().getLockInfo(1))
                    .enqueue(new SessionCallback<KeyboxLockInfoResult>() {
                        @Override
                        public void onSuccess(@NonNull ISessionCall<KeyboxLockInfoResult> sessionCall,
                                              @NonNull IResp<KeyboxLockInfoResult> iResp) {
                            dialogUtils.hideLoadDialog();
                            ToastUtils.showShort(R.string.success);
                            dialogUtils.showHint(iResp.getResult().toString());
                        }

                        @Override
                        public void onFailure(@NonNull ISessionCall<KeyboxLockInfoResult> sessionCall,
                                              @NonNull Throwable throwable) {
                            dialogUtils.hideLoadDialog();
                            ToastUtils.showShort(R.string.timeout);
                        }
                    });
        });
        //设置时间戳
        btnSetTimestamp.setOnClickListener(v -> {
            dialogUtils.showLoadDialog("");
            // Sends the same seconds value that onReady sends automatically after connecting, so
            // the operator can push the phone's clock to the device again.
            long timestamp = System.currentTimeMillis() / 1000;
            session.call(CommandManager.INSTANCE.getKeyboxCommand().setTimestamp(timestamp))
                    .enqueue(new SessionCallback<KeyboxSetTimestampResult>() {
                        @Override
                        public void onSuccess(@NonNull ISessionCall<KeyboxSetTimestampResult> sessionCall,
                                              @NonNull IResp<KeyboxSetTimestampResult> iResp) {
                            dialogUtils.hideLoadDialog();
                            ToastUtils.showShort(R.string.success);
                        }

                        @Override
                        public void onFailure(@NonNull ISessionCall<KeyboxSetTimestampResult> sessionCall,
                                              @NonNull Throwable throwable) {
                            dialogUtils.hideLoadDialog();
                            ToastUtils.showShort(R.string.timeout);
                        }
                    });
        });

        // Sends length 7 together with the parsed effective time. btnShowRandom passes the same 7
        // and the same field to TOTPUtils, so the code it shows uses the settings written here.
        btnRandomConfig.setOnClickListener(v -> {
            dialogUtils.showLoadDialog("");
            // The effective-time field must hold a decimal integer in int range. It is parsed
            // before the command is built; anything else closes the load dialog and sends nothing.
            Integer effectiveTime = wholeNumber(etEffectiveTime, R.string.operation_failed);
            if (effectiveTime == null) {
                return;
            }
            //密码长度，密码有效期时间
            session.call(CommandManager.INSTANCE.getKeyboxCommand().randomPwdConfig(7, effectiveTime))
                    .enqueue(new SessionCallback<KeyboxRandomCodeConfigResult>() {
                        @Override
                        public void onSuccess(@NonNull ISessionCall<KeyboxRandomCodeConfigResult> sessionCall,
                                              @NonNull IResp<KeyboxRandomCodeConfigResult> iResp) {
                            dialogUtils.hideLoadDialog();
                            ToastUtils.showShort(R.string.success);
                        }

                        @Override
                        public void onFailure(@NonNull ISessionCall<KeyboxRandomCodeConfigResult> sessionCall,
                                              @NonNull Throwable throwable) {
                            dialogUtils.hideLoadDialog();
                            ToastUtils.showShort(R.string.timeout);
                        }
                    });
        });
        // No device command is sent, because the code is computed locally by TOTPUtils from the
        // current Unix seconds, the effective time and length 7; this handler therefore does not
        // use session.
        btnShowRandom.setOnClickListener(v -> {
            Integer effectiveTime = wholeNumber(etEffectiveTime, R.string.operation_failed);
            if (effectiveTime == null) {
                return;
            }
            //密码有效期时间，密码长度
            String endKey = TOTPUtils.getOpenKey(System.currentTimeMillis() / 1000,
                    effectiveTime, 7);
            dialogUtils.showHint(endKey);
        });

        // tempPwdControl takes mode 1 here, 3 for delete, 2 for query and 4 for clean; clean is
        // the only one that ignores the password field and passes 0 instead.
        btnWriteBackup.setOnClickListener(v -> {
            dialogUtils.showLoadDialog("");
            // The backup password field must hold a decimal integer in int range (else nothing is
            // sent). The same value goes to the device and, on query, back into the hint.
            Integer backupKey = wholeNumber(etBackupPwd, R.string.input_pwd);
            if (backupKey == null) {
                return;
            }
            session.call(CommandManager.INSTANCE.getKeyboxCommand()
                    .tempPwdControl(1, backupKey))
                    .enqueue(new SessionCallback<KeyboxTempPwdControlResult>() {
                        @Override
                        public void onSuccess(@NonNull ISessionCall<KeyboxTempPwdControlResult> sessionCall,
                                              @NonNull IResp<KeyboxTempPwdControlResult> iResp) {
                            dialogUtils.hideLoadDialog();
                            ToastUtils.showShort(R.string.success);
                            // Success is judged only by the call completing; the result object is
                            // logged but not inspected.
                            Log.d("=====", iResp.getResult().toString());
                        }

                        @Override
                        public void onFailure(@NonNull ISessionCall<KeyboxTempPwdControlResult> sessionCall,
                                              @NonNull Throwable throwable) {
                            dialogUtils.hideLoadDialog();
                            ToastUtils.showShort(R.string.timeout);
                        }
                    });
        });
        // Needs no password input, so it never parses etBackupPwd and always sends 0 as the second
        // argument.
        btnCleanBackup.setOnClickListener(v -> {
            dialogUtils.showLoadDialog("");
            session.call(CommandManager.INSTANCE.getKeyboxCommand()
                    .tempPwdControl(4, 0))
                    .enqueue(new SessionCallback<KeyboxTempPwdControlResult>() {
                        @Override
                        public void onSuccess(@NonNull ISessionCall<KeyboxTempPwdControlResult> sessionCall,
                                              @NonNull IResp<KeyboxTempPwdControlResult> iResp) {
                            dialogUtils.hideLoadDialog();
                            ToastUtils.showShort(R.string.success);
                            Log.d("=====", iResp.getResult().toString());
                        }

                        @Override
                        public void onFailure(@NonNull ISessionCall<KeyboxTempPwdControlResult> sessionCall,
                                              @NonNull Throwable throwable) {
                            dialogUtils.hideLoadDialog();
                            ToastUtils.showShort(R.string.timeout);
                        }
                    });
        });
        // Parses the password field in the same way as write and query; an invalid entry closes
        // the load dialog inside wholeNumber before anything is sent.
        btnDeleteBackup.setOnClickListener(v -> {
            dialogUtils.showLoadDialog("");
            Integer backupKey = wholeNumber(etBackupPwd, R.string.input_pwd);
            if (backupKey == null) {
                return;
            }
            session.call(CommandManager.INSTANCE.getKeyboxCommand()
                    .tempPwdControl(3, backupKey))
                    .enqueue(new SessionCallback<KeyboxTempPwdControlResult>() {
                        @Override
                        public void onSuccess(@NonNull ISessionCall<KeyboxTempPwdControlResult> sessionCall,
                                              @NonNull IResp<KeyboxTempPwdControlResult> iResp) {
                            dialogUtils.hideLoadDialog();
                            ToastUtils.showShort(R.string.success);
                            Log.d("=====", iResp.getResult().toString());
                        }

                        @Override
                        public void onFailure(@NonNull ISessionCall<KeyboxTempPwdControlResult> sessionCall,
                                              @NonNull Throwable throwable) {
                            dialogUtils.hideLoadDialog();
                            ToastUtils.showShort(R.string.timeout);
                        }
                    });
        });
        // The hint repeats the number typed into the field, not a value read back from the device;
        // the reply only decides, through getTotalPwdNum, whether any backup password exists.
        btnQueryBackup.setOnClickListener(v -> {
            dialogUtils.showLoadDialog("");
            Integer backupKey = wholeNumber(etBackupPwd, R.string.input_pwd);
            if (backupKey == null) {
                return;
            }
            session.call(CommandManager.INSTANCE.getKeyboxCommand()
                    .tempPwdControl(2, backupKey))
                    .enqueue(new SessionCallback<KeyboxTempPwdControlResult>() {
                        @Override
                        public void onSuccess(@NonNull ISessionCall<KeyboxTempPwdControlResult> sessionCall,
                                              @NonNull IResp<KeyboxTempPwdControlResult> iResp) {
                            dialogUtils.hideLoadDialog();
                            Log.d("=====", iResp.getResult().toString());
                            // For example, typing 123456 with a total of 2 shows "password:
                            // 123456", while a total of 0 shows the no_backup_password toast
                            // instead.
                            if (iResp.getResult().getTotalPwdNum() > 0) {
                                dialogUtils.showHint("password: " + backupKey);
                            } else {
                                ToastUtils.showShort(R.string.no_backup_password);
                            }

                        }

                        @Override
                        public void onFailure(@NonNull ISessionCall<KeyboxTempPwdControlResult> sessionCall,
                                              @NonNull Throwable throwable) {
                            dialogUtils.hideLoadDialog();
                            ToastUtils.showShort(R.string.timeout);
                        }
                    });
        });

        //disconnect，手动断开蓝牙
        btnDisconnect.setOnClickListener(v -> disconnect());
    }


    //根据二维码从已下载的对应表中获取需要连接蓝牙的mac地址
    private void searchQrCode() {
        // Looks up the trimmed QR field as an exact key in the downloaded table. A hit fills the
        // MAC and content fields, starts the connection and shows the load dialog; a miss only
        // shows the not-found toast.
        boolean isFound = false;
        String qrCode = etQrCode.getText().toString().trim();
        XmDevice xmDevice = ossUtils.getMacNumMap().get(qrCode);
        if (xmDevice != null) {
            isFound = true;

            etScanMac.setText(xmDevice.getMac().trim());
            etQrContent.setText(xmDevice.getId());
            //connect after get mac
            connect(xmDevice.getMac());
            dialogUtils.showLoadDialog();
        }

        if (!isFound) {
            Toast.makeText(this, getString(R.string.no_found_device), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Requests only the camera permission here. If it is granted, CaptureActivity starts with
     * request code 1002, the value onActivityResult checks for; if it is denied, a hint is shown
     * and no scan starts.
     */
    private void toScanQrActivity() {
        PermissionUtils.permission(PermissionConstants.CAMERA).callback(new PermissionUtils.SimpleCallback() {
            @Override
            public void onGranted() {
                startActivityForResult(new Intent(KeyboxTestActivity.this, CaptureActivity.class), 1002);
            }

            @Override
            public void onDenied() {
                dialogUtils.showHint(getString(R.string.no_camera_permission));
            }
        }).request();
    }

    /**
     * True only when the field's MAC is not empty, exactly equals the session's MAC
     * (String.equals, so letter case matters) and that session reports connected. A different MAC
     * in the field gives false even while another device is connected.
     */
    private boolean isConnectedDevice() {
        String mac = etScanMac.getText().toString();
        if (!TextUtils.isEmpty(mac)) {
            if (session != null && session.getMac().equals(mac) && session.isConnect()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Disconnects but keeps the session object, so a later connect to the same MAC takes the
     * reconnect branch and calls session.connect() instead of building a new session.
     */
    private void disconnect() {
        if (session != null) {
            session.disConnect();
        }
    }

    /**
     * Handles three cases. If the same MAC is already connected, it shows a toast and returns. If
     * it is the same MAC but disconnected, it reconnects the existing session. For any other MAC
     * it builds a new KeyboxSession with the credentials from initData, attaches the listener and
     * connects.
     */
    private void connect(String mac) {
        // An empty MAC, such as a table entry with a blank mac, stops here with the not-found
        // toast and leaves session unchanged.
        if (TextUtils.isEmpty(mac)) {
            ToastUtils.showShort(R.string.no_found_device);
            return;
        }

        // 判断是否连接
        if (session != null && session.getMac().equals(mac) && session.isConnect()) {
            ToastUtils.showShort(R.string.connected);
            return;
        }

        //同一地址未连接时重新连接
        if (session != null && session.getMac().equals(mac) && !session.isConnect()) {
            session.connect();
            return;
        }

        session = new KeyboxSession.Builder()
                .address(mac)
                .deviceKey(deviceKey)
                .deviceType(deviceType)
                .updateKey(updateKey)
                .build();
        // The listener is the only place the UI follows the link state. vgItem is shown only in
        // onReady and hidden in onDisconnected, and onDisconnected also clears the firmware text
        // and closes the load dialog.
        session.setListener(new SimpleSessionListener() {
            @Override
            public void onConnected() {
                // The label uses etScanMac's current text rather than session.getMac(), so it
                // shows whatever the field holds when the connection completes.
                tvMac.setText(String.format("%s=%s," + getString(R.string.connect),
                        getString(R.string.select_mac), etScanMac.getText().toString()));
            }

            @Override
            public void onConnecting() {
                dialogUtils.showLoadDialog();
            }

            @Override
            public void onDisconnected() {
                tvMac.setText(String.format("%s=%s," + getString(R.string.disconnect),
                        getString(R.string.select_mac), ""));
                tvFwInfo.setText("");
                vgItem.setVisibility(View.GONE);
                dialogUtils.hideLoadDialog();
                ToastUtils.showShort(R.string.dis_connect);

            }

            @Override
            public void onDeviceNoSupport() {
                dialogUtils.showHint(getString(R.string.device_not_support));
            }

            @Override
            public void onReady() {
                //Ble service init success
                vgItem.setVisibility(View.VISIBLE);
                dialogUtils.hideLoadDialog();
                ToastUtils.showShort(R.string.device_connection);

                // Right after the link is ready, the device clock is set to the phone's Unix
                // seconds; a successful result is only logged and a failure is ignored.
                long timestamp = System.currentTimeMillis() / 1000;
                session.call(CommandManager.INSTANCE.getKeyboxCommand().setTimestamp(timestamp))
                        .enqueue(new SessionCallback<KeyboxSetTimestampResult>() {
                            @Override
                            public void onSuccess(@NonNull ISessionCall<KeyboxSetTimestampResult> sessionCall,
                                                  @NonNull IResp<KeyboxSetTimestampResult> iResp) {
                                Log.d("=====", iResp.getResult().toString());
                            }

                            @Override
                            public void onFailure(@NonNull ISessionCall<KeyboxSetTimestampResult> sessionCall,
                                                  @NonNull Throwable throwable) {
                            }
                        });

                // Uses subscribe rather than enqueue, and whenever this callback runs it answers
                // with lockReply(2) through execute and shows the locked toast.
                session.call(CommandManager.INSTANCE.getKeyboxCommand().lock())
                        .subscribe((sessionCall, iResp) -> {
                            session.call(CommandManager.INSTANCE.getKeyboxCommand().lockReply(2)).execute();
                            ToastUtils.showShort(R.string.locked_successfully);
                        });

            }
        });
        // The listener is attached before this call, so the connection progress and ready events
        // that follow reach the callbacks above.
        session.connect();
    }

    //数据初始化
    private void initData() {
        // Loads the settings before the download starts; connect relies on deviceKey, deviceType
        // and updateKey being set here.
        deviceKey = ProductionSetting.getDeviceKey();
        deviceType = ProductionSetting.getDeviceTypeString();
        updateKey = ProductionSetting.getUpdateKey();
        firmwareVersion = ProductionSetting.getFWVersion();
        firmwareName = ProductionSetting.getFWName();
        firmwareDate = ProductionSetting.getFWDate();
        firmwareNode = ProductionSetting.getFWDesc();

        //初始化后开始下载文件
        download();
    }

    //下载二维码文件
    private void download() {
        // On error the message is picked in order: no network connection first, then a failed
        // ping, otherwise the generic failure text. Pressing confirm calls download again, so each
        // confirm starts a new attempt with the same listener.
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
            public void onError(Throwable error) {
                tvFile.setText(getString(R.string.qr_file) + getString(R.string.not_downloaded));
                dialogUtils.hideLoadDialog();
                String msg = getString(R.string.hint_download_fail);
                if (!NetworkUtils.isConnected()) {
                    msg = getString(R.string.please_turn_on_cellular_data_or_wifi);
                } else if (!NetworkUtils.isAvailableByPing()) {
                    msg = getString(R.string.the_network_environment_is_not_good);
                }
                new androidx.appcompat.app.AlertDialog.Builder(KeyboxTestActivity.this)
                        .setPositiveButton(R.string.confirm, (dialog, which) -> {
                            download();
                        })
                        .setMessage(msg)
                        .create().show();
            }
        });
    }

    //二维码扫描回调处理
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 1002 with RESULT_OK is handled, so a cancelled scan does nothing. The raw
        // text goes into etQrContent and the parsed code into etQrCode, which lets searchQrCode
        // redo the lookup later from the parsed code.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1002 && resultCode == RESULT_OK) {
            String extraScanContent = data.getStringExtra("extra_scan_content");
            if (TextUtils.isEmpty(extraScanContent)) {
                dialogUtils.showHint(getString(R.string.qr_code_empty));
            } else {
                String qrCode = QRUtils.parseQRContent(extraScanContent);
                etQrContent.setText(extraScanContent);
                etQrCode.setText(qrCode);

                HashMap<String, XmDevice> map = ossUtils.getMacNumMap();
                // An empty table is reported as a file that was not downloaded, which is separate
                // from the no_associated_device_found hint for a code missing from a loaded table.
                if (map.isEmpty()) {
                    dialogUtils.showHint(getString(R.string.no_qr_code_file_downloaded));
                } else {
                    XmDevice xmDevice = map.get(qrCode);
                    if (xmDevice != null) {
                        // The field is set before isConnectedDevice runs because that check reads
                        // it, so the scanned device's MAC is the one compared with the current
                        // session.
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
        }
    }

    /**
     * This is an inner class rather than a static one because it reads and writes the activity's
     * minutes, seconds, logInfo, dialogUtils and ossUtils.
     */
    class TimeCount extends CountDownTimer {

        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long remaining) {
            // Remaining milliseconds are converted to minutes and seconds. For example, remaining =
            // 59000 gives 59 s, so minutes = 0 and seconds = 59, and the text reads "00:59". The
            // leading "0" is hard-coded, so this format only holds while minutes stay below 10,
            // which is true for the 60 s timer.
            remaining = remaining / 1000;
            minutes = remaining / 60;
            seconds = remaining % 60;
            // logInfoTimeTv belongs to the log dialog inside DialogUtils, so the tick writes
            // straight into that dialog. The ternary pads seconds below 10, so 5 becomes "05" and
            // 42 stays "42".
            dialogUtils.logInfoTimeTv.setText(getString(R.string.the_remaining_time) + " 0" + minutes + ":"
                    + (seconds < 10 ? "0" + seconds : seconds));
        }

        @Override
        public void onFinish() {
            // The end of the countdown starts the upload with no operator action, 60 s after the
            // timer is started.
            upload();

        }

        /**
         * Dismisses the log dialog and shows the load dialog before checking logInfo. Only the
         * exact string "1.0" from getData counts as success; any other value shows the failure
         * toast. The session is disconnected in both cases.
         */
        private void upload() {
            dialogUtils.logDialog.dismiss();
            dialogUtils.showLoadDialog();
            if (logInfo.length() > 0) {
                LogUpgradeUtils.uploadLogFile(ossUtils, logInfo.toString(),
                        new LogUpgradeUtils.onLogUpgradeListener() {
                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onProgress(String file) {

                            }

                            @Override
                            public void onSuccess(BaseBean baseBean) {
                                if (baseBean.getData().toString().equals("1.0")) {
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
                                dialogUtils.hideLoadDialog();
                                // Confirming the failure dialog calls upload again, which
                                // dismisses the log dialog again and resends the same logInfo
                                // text.
                                new androidx.appcompat.app.AlertDialog.Builder(KeyboxTestActivity.this)
                                        .setPositiveButton(R.string.confirm, (dialog, which) -> upload())
                                        .setMessage(getString(R.string.upload_fail))
                                        .create().show();
                            }
                        });
                // Runs as soon as uploadLogFile returns, not when the upload callbacks fire, so
                // the log appears whatever the upload's outcome.
                Log.e("=====", logInfo.toString());
            } else {
                ToastUtil.showShortToast(getString(R.string.log_empty));
            }
        }
    }

    /**
     * The field's whole number, or null when it holds none: the load dialog is then closed and the
     * message shown, so that nothing is sent.
     */
    private Integer wholeNumber(EditText field, int message) {
        try {
            // Integer.valueOf accepts only an optional sign followed by decimal digits within int
            // range. For example "42" gives 42 and "-7" gives -7, while "", " 42", "4.5" or
            // "2147483648" throw and lead to null.
            return Integer.valueOf(field.getText().toString());
        } catch (NumberFormatException e) {
            dialogUtils.hideLoadDialog();
            ToastUtils.showShort(message);
            return null;
        }
    }
}
