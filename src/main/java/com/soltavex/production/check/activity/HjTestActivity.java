/*
 * Runs a production test screen for one Bluetooth LE device at a time. On create it loads saved
 * settings and downloads a table that maps QR codes to devices through OssUtils. The user finds a
 * MAC address by typing a QR code, scanning one with the camera, or picking a device from a scan
 * dialog, and each of these paths ends in connect. connect keeps one HJSession in the session
 * field, reusing it when the MAC matches and otherwise replacing it, with the AES key chosen by
 * the type extra. Once the session is ready, the unlock, lock and shutdown buttons send commands
 * through it and report the outcome in toasts.
 */
package com.soltavex.production.check.activity;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.soltavex.production.check.bean.XmDevice;
import com.soltavex.production.check.dialog.ScanDialog;
import com.soltavex.production.check.utils.BleUtils;
import com.soltavex.production.check.utils.DialogUtils;
import com.soltavex.production.check.utils.GpsUtils;
import com.soltavex.production.check.utils.OssUtils;
import com.soltavex.production.check.utils.ProductionSetting;
import com.soltavex.production.check.utils.QRUtils;
import com.soltavex.production.check.utils.ToastUtil;
import com.soltavex.support.ble.core.IResp;
import com.soltavex.support.ble.core.ISessionCall;
import com.soltavex.support.ble.core.SessionCallback;
import com.soltavex.support.ble.protocol.hj.model.HJBatteryResult;
import com.soltavex.support.ble.protocol.hj.model.HJLockResult;
import com.soltavex.support.ble.protocol.hj.model.HJSetWorkModeResult;
import com.soltavex.support.ble.protocol.hj.model.HJUlockResult;
import com.soltavex.support.ble.rover.CommandManager;
import com.soltavex.support.ble.session.BaseSession;
import com.soltavex.support.ble.session.SimpleSessionListener;
import com.soltavex.support.ble.session.sub.HJSession;

import java.util.HashMap;

/**
 * Every bound view field is null until ButterKnife.bind runs in onCreate, so no method below may
 * run before that call.
 */
public class HjTestActivity extends AppCompatActivity {
    private static final String TAG = "HjTestActivity";
    @BindView(R.id.btn_back)
    ImageButton btnBack;
    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.tv_mac)
    TextView tvMac;
    @BindView(R.id.tv_file)
    TextView tvFile;
    @BindView(R.id.tv_power)
    TextView tvPower;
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
    @BindView(R.id.btn_shutdown)
    TextView btnShutdown;
    @BindView(R.id.btn_disconnect)
    TextView btnDisconnect;
    @BindView(R.id.vg_item)
    LinearLayout vgItem;

    /**
     * Created in initView and shared by the button listeners, the session listener and the
     * download callbacks, so it must exist before initListener and initData run.
     */
    DialogUtils dialogUtils;

    /**
     * Firmware details copied from ProductionSetting in initData.
     */
    private String firmwareName;
    private Long firmwareDate;
    private String firmwareVersion;
    private String firmwareNode;

    private String deviceKey; //设备KEY
    private String deviceType;//设备型号
    private String updateKey;//升级KEY;


    /**
     * download fills the QR-code-to-device map in this object, and searchQrCode and
     * onActivityResult read it through getMacNumMap.
     */
    private OssUtils ossUtils = new OssUtils();
    /**
     * Holds at most one link. It is null until the first connect, replaced when connect gets a
     * different MAC, kept after disconnect so the same MAC can reconnect, and closed in onDestroy.
     */
    private BaseSession session;
    /**
     * type 为 0 时使用的通讯AES密钥
     */
    private byte[] batteryAesKey = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * type 不为 0 时使用的通讯AES密钥
     */
    private byte[] bloomAesKey = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Comes from the launching intent's "type" extra and defaults to 0. When it is 0, new sessions
     * use batteryAesKey and otherwise bloomAesKey. When it is 1, onReady also sends a lock command
     * as soon as the device is ready.
     */
    private int type = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hj);
        // Must come before initView, which writes to the bound tvMac and tvTitle.
        ButterKnife.bind(this);
        type = getIntent().getIntExtra("type", 0);
        // initView creates dialogUtils, which the listeners and initData's download callbacks use,
        // so it runs first.
        initView();
        initListener();
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so the GPS hint and the location, storage and camera permission
        // request repeat each time the screen returns.
        GpsUtils.openGPSLocationHint(this);
        PermissionUtils.permission(PermissionConstants.LOCATION, PermissionConstants.STORAGE, PermissionConstants.CAMERA).request();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null session means connect never ran, so there is nothing to close.
        if (session != null) {
            session.disConnect();
        }
    }

    private void initView() {
        dialogUtils = new DialogUtils(this);
        // The disconnect text is joined into the format string before the select_mac and
        // not_scanned strings fill its two %s slots, which gives "label=not
        // scanned,disconnected"-style text.
        tvMac.setText(String.format("%s=%s,"+getString(R.string.disconnect), getString(R.string.select_mac), getString(R.string.not_scanned)));
        BleUtils.openBle(this);
        tvTitle.setText(ProductionSetting.getCustomName());

    }



    private void initListener() {
        btnBack.setOnClickListener(v -> finish());
        btnSearch.setOnClickListener(v -> {
            String mac = etScanMac.getText().toString();//获取 EditText中输入的MAC

            // With Bluetooth off, this only asks to enable it and stops, without searching.
            if (!BleUtils.isEnable()) {
                BleUtils.openBle(HjTestActivity.this);
                return;
            }
            // Searches by QR code when the MAC field is empty or names a device that is not live.
            // Only a live session for that exact MAC gives the "connected" toast instead.
            if ( TextUtils.isEmpty(mac) || !isConnectedDevice() ) {
                searchQrCode();
            } else {
                ToastUtil.showShortToast(getString(R.string.connected));
            }
        });

        //扫一扫
        btnScan.setOnClickListener(v -> {
            // Drops the link only when the MAC field names the live device, then opens the scanner
            // in every case.
            if (!TextUtils.isEmpty(etScanMac.getText().toString()) && isConnectedDevice()) {
                disconnect();//断开蓝牙
            }
            toScanQrActivity();
        });

        btnScanDevice.setOnClickListener(v -> {
            ScanDialog dialog = new ScanDialog();
            dialog.setOnScanListener(device -> {
                // Drops any current link before connecting to the picked device.
                disconnect();//断开蓝牙
                BluetoothDevice bluetoothDevice = device.getDevice();
                // Shows the bare address until onConnected rewrites tvMac with the select_mac
                // label.
                tvMac.setText(bluetoothDevice.getAddress());
                // Set before connect because isConnectedDevice and onConnected read the address
                // from this field.
                etScanMac.setText(bluetoothDevice.getAddress());
                connect(bluetoothDevice.getAddress());
                // Hidden again by onReady or onDisconnected.
                dialogUtils.showLoadDialog();
            });
            dialog.show(getSupportFragmentManager(), "ScanDialog");
        });

        btnUnlock.setOnClickListener(v -> {
            // Requires a session that connect has created. Unlock is sent with the fixed argument
            // "000000", a 3000 ms timeout and no retry.
            dialogUtils.showLoadDialog("");
            session.call(CommandManager.INSTANCE
                    .getHjCommand().unlock("000000"))
                    .timeout(3000L).retry(0)
                    .enqueue(new SessionCallback<HJUlockResult>() {
                        @Override
                        public void onSuccess(ISessionCall<HJUlockResult> call, IResp<HJUlockResult> resp) {
                            // Any response counts as success because the result is not inspected,
                            // and every failure is reported with the timeout text.
                            dialogUtils.hideLoadDialog();
                            ToastUtils.showShort(R.string.success);
                        }

                        @Override
                        public void onFailure(ISessionCall<HJUlockResult> call, Throwable t) {
                            dialogUtils.hideLoadDialog();
                            ToastUtils.showShort(R.string.timeout);
                        }
                    });
        });

        btnLock.setOnClickListener(v -> {
            dialogUtils.showLoadDialog("");
            // Uses the same 3000 ms, no-retry pattern as unlock, with lock argument 0.
            session.call(CommandManager.INSTANCE
                    .getHjCommand().lock(0))
                    .timeout(3000L).retry(0)
                    .enqueue(new SessionCallback<HJLockResult>() {
                        @Override
                        public void onSuccess(ISessionCall<HJLockResult> call, IResp<HJLockResult> resp) {
                            dialogUtils.hideLoadDialog();
                            ToastUtils.showShort(R.string.success);
                        }

                        @Override
                        public void onFailure(ISessionCall<HJLockResult> call, Throwable t) {
                            dialogUtils.hideLoadDialog();
                            ToastUtils.showShort(R.string.timeout);
                        }
                    });
        });
        btnShutdown.setOnClickListener(v -> {
            // Uses the session's default timeout and retry. Unlike lock and unlock, the result's
            // isSuccess chooses between the success and failed toasts.
            session.call(CommandManager.INSTANCE
                    .getHjCommand().setWorkMode(1))
                    .enqueue(new SessionCallback<HJSetWorkModeResult>() {
                        @Override
                        public void onSuccess(ISessionCall<HJSetWorkModeResult> call, IResp<HJSetWorkModeResult> resp) {
                            if (resp.getResult().isSuccess()) {
                                dialogUtils.hideLoadDialog();
                                ToastUtils.showShort(R.string.success);
                            } else {
                                dialogUtils.hideLoadDialog();
                                ToastUtils.showShort(R.string.failed);
                            }
                        }

                        @Override
                        public void onFailure(ISessionCall<HJSetWorkModeResult> call, Throwable t) {
                            dialogUtils.hideLoadDialog();
                            ToastUtils.showShort(R.string.timeout);
                        }
                    });
        });

        btnDisconnect.setOnClickListener(v -> {
            disconnect();
        });

    }



    /**
     * 在 OSS 映射表中按输入的二维码查找设备，找到则填入 MAC 地址并连接
     */
    private void searchQrCode() {
        // The trimmed QR code is the exact key into the map, so a code that differs by case or
        // inner spaces is not found.
        String qrCode = etQrCode.getText().toString().trim();
        boolean noFound = true;
        XmDevice device = ossUtils.getMacNumMap().get(qrCode);
        if (device != null) {
            noFound = false;
            etScanMac.setText(device.getMac().trim());
            etQrContent.setText(device.getId());
            // connect itself shows a toast and returns early when the MAC is empty or already
            // connected.
            connect(device.getMac());

            // The loading dialog appears only when a MAC exists and its session is not live yet,
            // which keeps it closed in the early-return cases.
            if (!TextUtils.isEmpty(device.getMac()) && !isConnectedDevice()) {
                dialogUtils.showLoadDialog();
            }
        }
        // Stays true only when the map has no entry for the code.
        if (noFound) {
            Toast.makeText(HjTestActivity.this, getString(R.string.no_found_device), Toast.LENGTH_SHORT).show();
        }
    }

    private void toScanQrActivity() {
        PermissionUtils.permission(PermissionConstants.CAMERA)
                .callback(new PermissionUtils.SimpleCallback() {
                    @Override
                    public void onGranted() {
                        // Request code 1002 is the one onActivityResult checks for.
                        startActivityForResult(new Intent(HjTestActivity.this, CaptureActivity.class), 1002);
                    }

                    @Override
                    public void onDenied() {
                        dialogUtils.showHint(getString(R.string.no_camera_permission));
                    }
                }).request();
    }

    /**
     * 判断是否已经连接输入的Mac地址
     *
     * @return boolean 连接返回 true 未连接返回 false
     */
    private boolean isConnectedDevice() {

        String mac = etScanMac.getText().toString();
        if (!TextUtils.isEmpty(mac)) {
            // Needs a non-empty field, an existing session, an exact string match with
            // session.getMac() (case and spaces count) and a live link. For example, a field
            // holding "aa:bb" does not match a session for "AA:BB".
            if (session != null && session.getMac().equals(mac) && session.isConnect()) {
                return true;
            }
        }

        return false;
    }

    /**
     * 断开 蓝牙
     */
    private void disconnect() {
        if (session != null) {
            // Leaves session assigned, so a later connect to the same MAC takes the reuse branch
            // and calls session.connect() on the same object and listener.
            session.disConnect();
        }
    }

    /**
     * 连接设备
     *
     * @param address Mac地址
     */
    private void connect(String address) {
        // Three cases follow. For example, if the session for A is live, connect(A) only shows a
        // toast. If the session for A has dropped, connect(A) reconnects that same session.
        // connect(B) closes A and builds a new session for B.
        if (TextUtils.isEmpty(address)) {
            ToastUtils.showShort(R.string.no_found_device);
            return;
        }
        if (session != null && session.getMac().equals(address) && session.isConnect()) {
            ToastUtils.showShort(R.string.connected);
            return;
        }
        if (session != null && session.getMac().equals(address) && !session.isConnect()) {
            session.connect();
            return;
        }
        disconnect();

        // The key is chosen only when a session is built, so changing type later does not affect
        // an existing session.
        session = new HJSession.Builder()
                .address(address)
                .aesKey(type == 0 ? batteryAesKey : bloomAesKey)
                .build();

        session.setListener(new SimpleSessionListener() {
            @Override
            public void onConnecting() {
                dialogUtils.showLoadDialog();
            }

            @Override
            public void onConnected() {
                // Reads the address from etScanMac, which is why callers fill that field before
                // connecting.
                tvMac.setText(String.format("%s=%s," + getString(R.string.connect), getString(R.string.select_mac), etScanMac.getText().toString()));
            }

            @Override
            public void onDisconnected() {

                // Clears the address, power and firmware text and hides vgItem until the next
                // onReady.
                tvMac.setText(String.format("%s=%s," + getString(R.string.disconnect), getString(R.string.select_mac), ""));
                tvPower.setText(getString(R.string.power));
                tvFwInfo.setText("");
                vgItem.setVisibility(View.GONE);
                dialogUtils.hideLoadDialog();
                ToastUtils.showShort(R.string.dis_connect);
            }

            @Override
            public void onReady() {
                vgItem.setVisibility(View.VISIBLE);
                dialogUtils.hideLoadDialog();
                ToastUtils.showShort(R.string.device_connection);

                // When type is 1, the device is locked on connect. lockReply(0) is sent
                // synchronously with execute before the result is read, and a status of 0 means
                // the lock closed.
                if(type == 1){
                    session.call(CommandManager.INSTANCE.getHjCommand().lock(0))
                            .subscribe((call, resp) -> {
                                session.call(CommandManager.INSTANCE.getHjCommand().lockReply(0)).execute();
                                HJLockResult result = resp.getResult();
                                if(result != null && result.getStatus() == 0){
                                    ToastUtils.showShort("关锁成功");
                                }else{
                                    ToastUtils.showShort("关锁失败");
                                }
                            });
                }

                // Asks for the battery with argument 1 and shows the power as a percentage, so a
                // power of 85 becomes "power: 85%". On failure, tvPower keeps the text that
                // onDisconnected or the layout set.
                session.call(CommandManager.INSTANCE.getHjCommand().getBattery(1))
                        .enqueue(new SessionCallback<HJBatteryResult>() {
                            @Override
                            public void onSuccess(ISessionCall<HJBatteryResult> call, IResp<HJBatteryResult> resp) {
                                HJBatteryResult result = resp.getResult();
                                if (result != null) {
                                    tvPower.setText("power: " + result.getPower() + "%");
                                }
                            }
                            @Override
                            public void onFailure(ISessionCall<HJBatteryResult> call, Throwable t) {
                            }
                        });
            }

            @Override
            public void onDeviceNoSupport() {

            }

        });

        // Started only after setListener so that onConnecting and the later callbacks reach this
        // listener.
        session.connect();

    }

    //初始化参数
    private void initData() {
        // Settings are read before download, which starts fetching the QR table.
        deviceKey = ProductionSetting.getDeviceKey();
        deviceType = ProductionSetting.getDeviceTypeString();
        updateKey = ProductionSetting.getUpdateKey();
        firmwareVersion = ProductionSetting.getFWVersion();
        firmwareName = ProductionSetting.getFWName();
        firmwareDate = ProductionSetting.getFWDate() ;
        firmwareNode = ProductionSetting.getFWDesc();
        download();
    }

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
            public void onError(Throwable throwable) {
                // The download-fail text is the default. The "no network" text replaces it when
                // offline, and the "poor network" text replaces it when connected but the ping
                // fails.
                tvFile.setText(getString(R.string.qr_file) + getString(R.string.not_downloaded));
                dialogUtils.hideLoadDialog();
                String message = getString(R.string.hint_download_fail);
                if (!NetworkUtils.isConnected()) {
                    message = getString(R.string.please_turn_on_cellular_data_or_wifi);
                } else if (!NetworkUtils.isAvailableByPing()) {
                    message = getString(R.string.the_network_environment_is_not_good);
                }
                // Confirm calls download again, so each failure offers another retry with no
                // limit.
                new AlertDialog.Builder(HjTestActivity.this)
                        .setPositiveButton(R.string.confirm, (dialog, which) -> {
                            HjTestActivity.this.download();//再次下载
                        })
                        .setMessage(message)
                        .create().show();

            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Acts only on the scanner's request code and an OK result, so a cancelled scan does
        // nothing.
        if (requestCode == 1002) {
            if (resultCode == RESULT_OK) {
                // The scanner returns its text under the "extra_scan_content" key.
                String qrResult = data.getStringExtra("extra_scan_content");
                if (TextUtils.isEmpty(qrResult)) {
                    dialogUtils.showHint(getString(R.string.qr_code_empty));
                    return;
                }

                // The raw scan stays in etQrContent, and the parsed code goes into etQrCode and
                // becomes the map key.
                String qrCode = QRUtils.parseQRContent(qrResult);
                etQrContent.setText(qrResult);
                etQrCode.setText(qrCode);
                HashMap<String, XmDevice> macNumMap = ossUtils.getMacNumMap();
                // An empty map means no table has loaded, which gets its own hint instead of "not
                // found".
                if (macNumMap.isEmpty()) {
                    dialogUtils.showHint(getString(R.string.no_qr_code_file_downloaded));
                    return;
                }
                XmDevice device = macNumMap.get(qrCode);
                if (device != null) {
                    // Set before isConnectedDevice so the check compares against the newly scanned
                    // MAC.
                    etScanMac.setText(device.getMac());
                    if (isConnectedDevice()) {
                        ToastUtil.showShortToast(getString(R.string.connected));
                    } else {
                        connect(device.getMac());//连接
                        dialogUtils.showLoadDialog();
                    }

                } else {
                    dialogUtils.showHint(getString(R.string.no_associated_device_found));
                }
            }
        }
    }

}
