/*
 * Runs a Bluetooth LE test screen for a lock device: it first downloads a device file through
 * OssUtils, then turns a typed or camera-scanned code into a MAC address, connects GATT and
 * enables notifications on the custom service. Status notifications drive a small handshake kept
 * in checkStatus, which replies with a command-01 key frame, and buttons send encrypted control
 * frames through writeToDevice. mBLEGatt and the two characteristics are set in
 * onServicesDiscovered and read by every write. Each outgoing frame keeps bytes 0–4 plain, XORs
 * bytes from index 5 with a 256-byte table from getKeyMap starting at the offset in byte 3, then
 * appends a checksum.
 */
package com.soltavex.production.check.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import com.google.zxing.client.android.activity.CaptureActivity;
import com.soltavex.ble.library.model.GattAttributes;
import com.soltavex.lib.utils.PrintUtil;
import com.soltavex.production.check.R;
import com.soltavex.production.check.bean.XmDevice;
import com.soltavex.production.check.custom.MyHttpLoadingDialog;
import com.soltavex.production.check.dialog.ScanDialog;
import com.soltavex.production.check.exception.FileException;
import com.soltavex.production.check.network.BaseImpl;
import com.soltavex.production.check.utils.BleUtils;
import com.soltavex.production.check.utils.CommonUtils;
import com.soltavex.production.check.utils.DialogUtils;
import com.soltavex.production.check.utils.GpsUtils;
import com.soltavex.production.check.utils.OssUtils;
import com.soltavex.production.check.utils.ProductionSetting;
import com.soltavex.production.check.utils.QRUtils;
import com.soltavex.production.check.utils.ToastUtil;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.HashMap;
import java.util.Random;
import java.util.UUID;

/**
 * Implements BaseImpl, so RxJava disposables and the HTTP progress dialog are tied to this
 * activity's lifetime.
 */
public class BloomTestActivity extends AppCompatActivity implements BaseImpl {

    @BindView(R.id.tx_carport_info)
    TextView txCarportInfo;
    @BindView(R.id.et_qr_code)
    EditText etQrCode;
    @BindView(R.id.et_device_key)
    EditText etDeviceKey;
    @BindView(R.id.et_imei)
    EditText etImei;
    @BindView(R.id.et_qr_content)
    EditText etQrContent;
    @BindView(R.id.tv_fw_info)
    TextView tvFwInfo;
    @BindView(R.id.tv_open_info)
    TextView tvOpenInfo;
    @BindView(R.id.tv_file)
    TextView tvFile;
    private final String TAG = BloomTestActivity.class.getSimpleName();
    private final int UPLOAD_LOG_SUCCESS = 0x21;
    private final int UPLOAD_LOG_FAIL = 0x22;
    private final int CONNECTION_BLE = 0x35;
    @BindView(R.id.vg_item)
    LinearLayout vgItem;
    private String oldFirmwareVersion;
    private String tempFirmwareVersion;
    private StringBuffer logInfo = new StringBuffer();
    private boolean isClickGetLogInfo = false;
    @BindView(R.id.tv_mac)
    TextView tvMac;
    @BindView(R.id.btn_scan_device)
    TextView btnScanDevice;
    @BindView(R.id.btn_scan)
    TextView btnScan;
    @BindView(R.id.btn_unlock)
    TextView btnUnlock;
    @BindView(R.id.btn_unlock_timestamp)
    TextView btnUnlockTimestamp;
    @BindView(R.id.btn_close)
    TextView btnClose;
    @BindView(R.id.btn_app_btn)
    TextView btnAppBtn;
    @BindView(R.id.btn_only_app)
    TextView btnOnlyApp;
    private DialogUtils dialogUtils;
    private boolean isUpdateFirmware = false;
    private boolean isFirstConnect = true;
    private boolean isClickDisconnectScooter = false;
    private boolean isGetFwInfo;
    private boolean isModify;
    private OssUtils ossUtils = new OssUtils();
    private String deviceKey;
    private String ipMode, ip, port, apn;
    private byte deviceType;
    private String updateKey;
    private String version;
    private String firmwareVersion, firmwareName, firmwareNode;
    private long firmwareDate;
    private byte[][] upAllPack;
    // 原始密钥
    byte[] keyOrg = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    /**
     * Four bytes used twice: as the key copied into bytes 5–8 of command 01, and as the seed for
     * getKeyMap, so changing them changes the keystream of every frame.
     */
    byte[] inputKey = {0x01, 0x02, 0x03, 0x04};
    /**
     * The connection is only adopted when the device exposes this service; the write and notify
     * characteristics below are looked up inside it.
     */
    private UUID uuidService = UUID.fromString("6e400001-e6ac-a7e7-b1b3-e699bae80062");
    private UUID uuidWrite = UUID.fromString("6e400002-e6ac-a7e7-b1b3-e699bae80062");
    private UUID uuidRead = UUID.fromString("6e400003-e6ac-a7e7-b1b3-e699bae80062");
    /**
     * Holds byte 11 of the latest notification, which is copied into byte 3 of command 01 so that
     * the encryption offset follows the value the device sent.
     */
    private byte randNum = (byte) 0x00;
    /**
     * Set to true when the status byte equals exactly 8 and to false when bit 3 is clear; the
     * other status values leave it as it was.
     */
    private boolean hasMapKey = false;

    @BindView(R.id.btn_disconnect)
    TextView btnDisconnect;
    @BindView(R.id.et_scan_mac)
    EditText etScanMac;
    @BindView(R.id.btn_search)
    Button btnSearch;
    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.btn_back)
    ImageButton btnBack;

    protected BluetoothManager mBLEManager;
    protected BluetoothAdapter mBLEAdapter;
    /**
     * Set only in onServicesDiscovered after the service is found; until then writeToDevice and
     * setCharacteristicNotification log a warning and return.
     */
    protected BluetoothGatt mBLEGatt = null;
    protected BluetoothGattCharacteristic mBLEGCWrite;
    protected BluetoothGattCharacteristic mBLEGCNotify;

    /**
     * Exists from onCreate until onDestroy; addRcDestroy and remove throw IllegalStateException
     * while it is null.
     */
    private CompositeDisposable disposablesDestroy;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bloom);
        CommonUtils.add(this);
        // 绑定到butterknife
        ButterKnife.bind(this);
        disposablesDestroy = new CompositeDisposable();
        // initView creates dialogUtils and mBLEAdapter, which the download callbacks started by
        // initData and the click handlers use.
        initView();
        initListener();
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the GPS hint and the location, storage and camera permission
        // requests reappear until they are granted; Android BLE scanning depends on location
        // access.
        GpsUtils.openGPSLocationHint(this);
        PermissionUtils.permission(PermissionConstants.LOCATION,
                PermissionConstants.STORAGE, PermissionConstants.CAMERA).request();
    }

    //Activity 销毁
    @Override
    protected void onDestroy() {
        // Disposing stops pending Rx work, and nulling the field makes later addRcDestroy calls
        // fail instead of adding to a disposed container.
        if (disposablesDestroy != null) {
            remove(disposablesDestroy);
            disposablesDestroy.dispose();
            disposablesDestroy = null;
        }
        super.onDestroy();
        dialogUtils.destroy();
        // Only asks for a disconnect; the GATT object is closed in onConnectionStateChange once
        // the disconnected state arrives.
        closeBle();
    }

    private void initView() {
        dialogUtils = new DialogUtils(this);
        tvMac.setText(String.format("%s=%s," + getString(R.string.disconnect), getString(R.string.select_mac), getString(R.string.not_scanned)));
        BleUtils.openBle(BloomTestActivity.this);
        mBLEManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBLEAdapter = mBLEManager.getAdapter();
        tvTitle.setText(ProductionSetting.getCustomName());
    }

    private void initListener() {
        btnBack.setOnClickListener((view) -> finish());
        // The disconnect leads to the STATE_DISCONNECTED callback, which resets checkStatus,
        // closes the GATT and hides the command panel.
        btnDisconnect.setOnClickListener((v) -> mBLEGatt.disconnect());
        btnSearch.setOnClickListener((v) -> {
            if (!BleUtils.isEnable()) {
                BleUtils.openBle(BloomTestActivity.this);
                return;
            }
            // 搜索
            searchQrCode();
        });
        btnScanDevice.setOnClickListener((v) -> {
            ScanDialog scanDialog = new ScanDialog();
            // Picking a device shows its address and connects at once (autoConnect false); the
            // loading dialog stays until onDescriptorWrite or a disconnect hides it.
            scanDialog.setOnScanListener((device) -> {
                BluetoothDevice bluetoothDevice = device.getDevice();
                tvMac.setText(bluetoothDevice.getAddress());
                etScanMac.setText(bluetoothDevice.getAddress());
                mBLEAdapter.getRemoteDevice(bluetoothDevice.getAddress()).connectGatt(this, false, mGattCallback);
                dialogUtils.showLoadDialog();
            });
            scanDialog.show(getSupportFragmentManager(), "ScanDialog");
        });
        btnScan.setOnClickListener((v) -> {
            // Drops the current link before the QR scan so the device found from the scan can take
            // its place.
            disconnectRopeLock();
            toScanQrActivity();
        });
        btnUnlock.setOnClickListener((v) -> {
            // Every command button rebuilds the same 256-byte table from inputKey and keyOrg
            // before building and encrypting its frame.
            byte[] keyMap = getKeyMap(inputKey, keyOrg);
            byte[] command = getUnlockCommand(keyMap);
            writeToDevice(command);
        });
        btnUnlockTimestamp.setOnClickListener((v) -> {
            byte[] keyMap = getKeyMap(inputKey, keyOrg);
            byte[] command = getCommand09(keyMap);
            writeToDevice(command);
        });
        btnClose.setOnClickListener((v) -> {
            byte[] keyMap = getKeyMap(inputKey, keyOrg);
            byte[] command = getCommand06(keyMap);
            writeToDevice(command);
        });
        btnAppBtn.setOnClickListener((v) -> {
            byte[] keyMap = getKeyMap(inputKey, keyOrg);
            //App & Button
            byte[] command = getControlCommand((byte) 0x10, keyMap);
            writeToDevice(command);
        });
        btnOnlyApp.setOnClickListener((v) -> {
            byte[] keyMap = getKeyMap(inputKey, keyOrg);
            //仅App
            byte[] command = getControlCommand((byte) 0x20, keyMap);
            writeToDevice(command);
        });
    }

    private void disconnectRopeLock() {
        if (mBLEGatt != null) mBLEGatt.disconnect();
    }

    private void initData() {
        //服务器参数
        deviceKey = ProductionSetting.getDeviceKey();
        deviceType = ProductionSetting.getDeviceType();
        updateKey = ProductionSetting.getUpdateKey();
        firmwareVersion = ProductionSetting.getFWVersion();
        firmwareName = ProductionSetting.getFWName();
        firmwareDate = ProductionSetting.getFWDate();
        firmwareNode = ProductionSetting.getFWDesc();

        //下载二维码文件
        download();
    }

    /**
     * Shows a loading dialog for the whole download; on success the label marks the QR file as
     * downloaded, which searchQrCode and onActivityResult need because they read the map that
     * OssUtils fills.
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
                String message = getString(R.string.hint_download_fail);
                // The message is chosen in order: no connection, then a failed ping, then the
                // FileException text, otherwise the generic failure text.
                if (!NetworkUtils.isConnected()) {
                    message = getString(R.string.please_turn_on_cellular_data_or_wifi);
                } else if (!NetworkUtils.isAvailableByPing()) {
                    message = getString(R.string.the_network_environment_is_not_good);
                } else if (e instanceof FileException) {
                    message = e.getMessage();
                }
                // The confirm button calls download again, so the user can retry over and over
                // until it works.
                new AlertDialog.Builder(BloomTestActivity.this)
                        .setPositiveButton(R.string.confirm, (dialog, which) -> BloomTestActivity.this.download())
                        .setMessage(message)
                        .create().show();
            }
        });
    }

    private void closeBle() {
        logInfo = null;
        if (mBLEGatt != null) {
            mBLEGatt.disconnect();
        }
    }

    //    根据设备编号搜索连接
    private void searchQrCode() {
        // Looks up the trimmed code typed by the user; a hit fills the MAC and code fields and
        // starts a direct GATT connection, and a miss shows a toast.
        String content = etQrCode.getText().toString().trim();
        boolean isGetCar = false;
        XmDevice xmDevice = ossUtils.getMacNumMap().get(content);
        if (xmDevice != null) {
            isGetCar = true;
            etScanMac.setText(xmDevice.getMac().trim());
            etQrContent.setText(xmDevice.getId());
            // The MAC is trimmed because getRemoteDevice throws IllegalArgumentException for an
            // address that is not well formed.
            BluetoothDevice device = mBLEAdapter.getRemoteDevice(xmDevice.getMac().trim());
            device.connectGatt(this, false, mGattCallback);
            dialogUtils.showLoadDialog();
        } else {
            isGetCar = false;
        }
        if (!isGetCar) {
            Toast.makeText(this, getString(R.string.no_found_device), Toast.LENGTH_SHORT).show();
        }
    }

    private void toScanQrActivity() {
        PermissionUtils.permission(PermissionConstants.CAMERA).callback(new PermissionUtils.SimpleCallback() {
            @Override
            public void onGranted() {
                startActivityForResult(new Intent(BloomTestActivity.this, CaptureActivity.class), 1002);
            }

            @Override
            public void onDenied() {
                dialogUtils.showHint(getString(R.string.no_camera_permission));
            }
        }).request();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1002 is the request code used by toScanQrActivity, and other results are ignored.
        if (requestCode == 1002 && resultCode == RESULT_OK) {
            String qrContent = data.getStringExtra("extra_scan_content");
            if (TextUtils.isEmpty(qrContent)) {
                dialogUtils.showHint(getString(R.string.qr_code_empty));
                return;
            }
            // The raw scan text goes into etQrContent, and the code parsed from it goes into
            // etQrCode, which searchQrCode reads back.
            String qrCode = QRUtils.parseQRContent(qrContent);
            etQrContent.setText(qrContent);
            etQrCode.setText(qrCode);

            HashMap<String, XmDevice> macNumMap = ossUtils.getMacNumMap();
            // An empty map means the device file has not been loaded yet, so no lookup is
            // attempted.
            if (macNumMap.isEmpty()) {
                dialogUtils.showHint(getString(R.string.no_qr_code_file_downloaded));
                return;
            }
            XmDevice xmDevice = macNumMap.get(qrCode);
            if (xmDevice != null) {
                etScanMac.setText(xmDevice.getMac());
                // searchQrCode repeats the lookup with the same code from etQrCode and then
                // connects.
                searchQrCode();
            } else {
                dialogUtils.showHint(getString(R.string.no_associated_device_found));
            }
        }
    }

    @Override
    public boolean addRcDestroy(Disposable disposable) {
        if (disposablesDestroy != null) {
            disposablesDestroy.add(disposable);
        } else {
            throw new IllegalStateException("addUtilDestroy should be called between onCreate and onDestroy");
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
    public void showProgress(String message) {
        MyHttpLoadingDialog.show(this, false, message);
    }

    @Override
    public void dismissProgress() {
        MyHttpLoadingDialog.cancel();
    }


    /**
     * Handshake step: 0 means nothing sent, 1 means command 01 was sent, and 2 means the device
     * reported status 9 or 10. It is reset to 0 on disconnect, so each new connection runs the
     * handshake again.
     */
    int checkStatus = 0;
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        // Counts notifications received while checkStatus is 2, so that command 07 goes out on
        // every fifth one.
        int calcSum = 0;

        // GATT callbacks arrive on a Binder thread, not the main thread, which is why every view
        // update in this callback goes through runOnUiThread.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "onConnectionStateChange: thread=" + Thread.currentThread().getName());
                // Service discovery starts right after connecting; onServicesDiscovered continues
                // the setup.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                checkStatus = 0;
                // Closing frees the GATT client; a new connectGatt call is needed to talk to the
                // device again.
                gatt.close();
                runOnUiThread(() -> {
                    tvMac.setText(String.format("%s=%s," + getString(R.string.disconnect), getString(R.string.select_mac), ""));
                    dialogUtils.hideLoadDialog();
                    vgItem.setVisibility(View.GONE);
                });
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService bgService = gatt.getService(uuidService);
            if (bgService != null) {
                mBLEGatt = gatt;
                mBLEGCWrite = bgService.getCharacteristic(uuidWrite);
                mBLEGCNotify = bgService.getCharacteristic(uuidRead);
                // Runs after mBLEGatt is assigned, because setCharacteristicNotification returns
                // early while it is null.
                setCharacteristicNotification(mBLEGCNotify);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] receive = characteristic.getValue();
            Log.i(TAG, "onCharacteristicChanged: " + toHexString(receive));

            // Notifications are read from index 0 up to index 11 with no length check, so the code
            // assumes the device always sends at least 12 bytes.
            int k0 = receive[0] & 0xff;
            int k1 = receive[1] & 0xff;
            int k2 = receive[2] & 0xff;
            int k3 = receive[3] & 0xff;

            // Frames whose first four bytes match these two patterns are only logged or read, then
            // returned from early, so they never touch the handshake or the status text.
            if (k0 == 0xab && k1 == 0xde && k2 == 0x04 && k3 == 0xfb) {
                int state = receive[4] & 0xff;
                Log.i(TAG, "onCharacteristicChanged:升级指令状态=" + state);
                return;
            }

            if (k0 == 0xab && k1 == 0xde && k2 == 0x04 && k3 == 0xfc) {
                byte status1 = receive[4];
                byte status2 = receive[5];
                return;
            }

            byte status = receive[4];
            randNum = receive[11];
            // Example: status 0x08 sends command 01 encrypted with the key table, while 0x00 or
            // any value with bit 3 clear sends it through encryptionWithOrgkey. 0x09 and 0x0A move
            // to step 2, and other values with bit 3 set, such as 0x0B, change nothing. The reply
            // goes out only while checkStatus is 0.
            if (status == 8) {
                hasMapKey = true;
                if (checkStatus == 0) {
                    byte[] keyMap = getKeyMap(inputKey, keyOrg);
                    // randNum becomes byte 3 of the frame, which is also the starting index into
                    // keyMap inside encryption.
                    byte[] command01 = getCommand01(randNum, inputKey, keyMap);
                    Log.d(TAG, "加密后: " + PrintUtil.toHexString(command01));
                    writeToDevice(command01);
                    checkStatus = 1;
                }
            } else if ((status & 8) == 0) {
                hasMapKey = false;
                if (checkStatus == 0) {
                    byte[] command01 = getCommand01WithKeyOrg(randNum, inputKey, keyOrg);
                    writeToDevice(command01);
                    checkStatus = 1;
                }
            } else if (status == 10) {
                checkStatus = 2;
            } else if (status == 9) {
                checkStatus = 2;
            }
            // With checkStatus at 2, the fifth, tenth and later multiples of five notifications
            // each send command 07.
            if (checkStatus == 2) {
                calcSum++;
                if (calcSum >= 5) {
                    byte[] keyMap = getKeyMap(inputKey, keyOrg);
                    writeToDevice(getCommand07(keyMap));
                    calcSum = 0;
                }
            }
            // The status text is refreshed for every notification that passes the early returns.
            runOnUiThread(() -> process(receive));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Runs after the CCC descriptor write has finished: it turns on local delivery of
            // notifications, then shows the command panel and hides the loading dialog.
            gatt.setCharacteristicNotification(mBLEGCNotify, true);
            runOnUiThread(() -> {
                Toast.makeText(BloomTestActivity.this, getString(R.string.device_connection), Toast.LENGTH_SHORT).show();
                dialogUtils.hideLoadDialog();
                vgItem.setVisibility(View.VISIBLE);
            });
        }
    };

    /**
     * Decodes status bits. Example: byte 4 = 0x09 gives a local key (bit 3) and a verified key
     * (low bits 01); byte 5 = 0x04 gives app + button mode, and 0x00 gives app-only mode.
     */
    private void process(byte[] receive) {
        boolean hasLocalKey = (receive[4] & 0b1000) == 0b1000; //d 本地是否有key 1表示有key
        boolean isKeyVerified = (receive[4] & 0b11) != 0b00; //w1 key是否已验证
        boolean isAppAndButtonMode = (receive[5] & 0b100) == 0b100; //开锁模式; 1 表示 app + 按钮
        String status;
        if (hasLocalKey) {
            status = "本地是否有key: " + true;
        } else {
            status = "本地是否有key: " + false;
        }
        if (isKeyVerified) {
            status += ", key是否已验证: " + true;
        } else {
            status += ", key是否已验证: " + false;
        }
        if (isAppAndButtonMode) {
            status += ", 开锁模式: " + "app + 按钮";
        } else {
            status += ", 开锁模式: " + "仅app";
        }
        tvFwInfo.setText(status);
        Log.d(TAG, status);
    }

    /**
     * Writes ENABLE_NOTIFICATION_VALUE to the characteristic's client configuration descriptor;
     * the result comes back later in onDescriptorWrite.
     */
    protected void setCharacteristicNotification(BluetoothGattCharacteristic characteristic) {
        if (null == mBLEAdapter || null == mBLEGatt) {
            Log.w(TAG, "setCharacteristicNotification: BluetoothAdapter not initialized");
            return;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(GattAttributes.UUID_CLIENT_CHARACTERISTIC_CONFIG);
        byte[] value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
        descriptor.setValue(value);
        mBLEGatt.writeDescriptor(descriptor);
    }

    protected void writeToDevice(byte[] value) {
        if (null == mBLEAdapter) {
            Log.w(TAG, "writeToDevice: BluetoothAdapter not initialized");
            return;
        }
        if (null == mBLEGatt) {
            Log.w(TAG, "writeToDevice: mBLEGatt not initialized");
            return;
        }
        // Uses a write without response, and the boolean returned by writeCharacteristic is not
        // checked, so a write dropped while another GATT operation is running fails silently.
        mBLEGCWrite.setValue(value);
        mBLEGCWrite.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        mBLEGatt.writeCharacteristic(mBLEGCWrite);
    }

    /**
     * Byte 3 gets a random value, so identical unlock requests produce different ciphertext and
     * checksums.
     */
    private byte[] getUnlockCommand(byte[] keyMap) {
        byte[] src = {(byte) 0xab, (byte) 0xde, 0x04, 0x20, 0x05, (byte) 0x80};
        src[3] = (byte) (new Random().nextInt() & 0xff);
        return encryption(src, keyMap);
    }

    private byte[] getCommand09(byte[] keyMap) {
        // The time in seconds fills bytes 5–8 in big-endian order, for example 0x01020304 becomes
        // 01 02 03 04 before encryption.
        long timeStamp = System.currentTimeMillis() / 1000;
        Log.i(TAG, "getCommand09: timestamp=" + timeStamp);
        byte[] src = {
                (byte) 0xab, (byte) 0xde, 0x07, 0x20, 0x09,
                (byte) ((timeStamp >> 24) & 0xff),
                (byte) ((timeStamp >> 16) & 0xff),
                (byte) ((timeStamp >> 8) & 0xff),
                (byte) (timeStamp & 0xff)
        };
        Log.i(TAG, "getCommand09: command=" + toHexString(src));
        return encryption(src, keyMap);
    }

    /**
     * Same command byte as the unlock frame; only byte 5 carries the mode value passed in.
     */
    private byte[] getControlCommand(byte mode, byte[] keyMap) {
        // 0x10 app & button, 0x20 仅app
        byte[] src = {(byte) 0xab, (byte) 0xde, 0x04, 0x20, 0x05, mode};
        src[3] = (byte) (new Random().nextInt() & 0xff);
        return encryption(src, keyMap);
    }

    private byte[] getCommand01(byte[] keyMap) {
        // Fixed key bytes 01 02 03 04 with a random byte 3, encrypted with the key table.
        byte[] src = {(byte) 0xab, (byte) 0xde, 0x07, 0x20, 0x01, 0x01, 0x02, 0x03, 0x04};
        src[3] = (byte) (new Random().nextInt() & 0xff);
        return encryption(src, keyMap);
    }

    private byte[] getCommand01(byte dynamicValue, byte[] key, byte[] keyMap) {
        // Byte 3 comes from the device's value and bytes 5–8 from key; the default payload bytes
        // are always overwritten.
        byte[] src = {(byte) 0xab, (byte) 0xde, 0x07, 0x20, 0x01, 0x01, 0x1d, 0x32, 0x7c};
        src[3] = dynamicValue;
        src[5] = key[0];
        src[6] = key[1];
        src[7] = key[2];
        src[8] = key[3];

        Log.d(TAG, "发送校验: " + PrintUtil.toHexString(src));
        return encryption(src, keyMap);
    }

    // 验证旧密钥码
    private byte[] getCommand01WithKeyOrg(byte[] key, byte[] keyMap) {
        // Copies key into bytes 5–8 with a random byte 3, but encrypts from keyMap index 0 instead
        // of from the byte-3 offset.
        byte[] src = {(byte) 0xab, (byte) 0xde, 0x07, 0x20, 0x01, 0x01, 0x02, 0x03, 0x04};
        src[3] = (byte) (new Random().nextInt() & 0xff);
        src[5] = key[0];
        src[6] = key[1];
        src[7] = key[2];
        src[8] = key[3];
        return encryptionWithOrgkey(src, keyMap);
    }

    private byte[] getCommand01WithKeyOrg(byte dynamicValue, byte[] key, byte[] keyMap) {
        // Used when the device reports no key: byte 3 follows the device's value, yet
        // encryptionWithOrgkey ignores it and starts at keyMap[0].
        byte[] src = {(byte) 0xab, (byte) 0xde, 0x07, 0x20, 0x01, 0x01, 0x02, 0x03, 0x04};
        src[3] = dynamicValue;
        src[5] = key[0];
        src[6] = key[1];
        src[7] = key[2];
        src[8] = key[3];
        Log.d(TAG, "写入key: " + PrintUtil.toHexString(src));
        return encryptionWithOrgkey(src, keyMap);
    }

    // 密钥码写入
    private byte[] getCommand02(byte[] key, byte[] keyMap) {
        // Same layout as command 01 with command byte 02; key supplies bytes 5–8 and byte 3 is
        // random.
        byte[] src = {(byte) 0xab, (byte) 0xde, 0x07, 0x20, 0x02, 0x01, 0x02, 0x03, 0x04};
        src[3] = (byte) (new Random().nextInt() & 0xff);
        src[5] = key[0];
        src[6] = key[1];
        src[7] = key[2];
        src[8] = key[3];
        return encryption(src, keyMap);
    }

    private byte[] getCommandFB(int voltage, int mileage, String licensePlate, byte[] keyMap) {
        // Voltage and mileage are stored as big-endian 16-bit values, for example voltage 3700 =
        // 0x0E74 gives bytes 0E 74. licensePlate must encode to at least four bytes in the
        // platform charset, or the array reads throw.
        byte[] src = {(byte) 0xAB, (byte) 0xDE, 0x0D, 0x01, (byte) 0xFB, 0x00, 0x01, 0x02, 0x01,
                0x02, 0x33, 0x01, 0x02, 0x03, 0x04};
        src[3] = (byte) (new Random().nextInt() & 0xff);
        src[6] = (byte) ((voltage >> 8) & 0xff);
        src[7] = (byte) (voltage & 0xff);
        src[8] = (byte) ((mileage >> 8) & 0xff);
        src[9] = (byte) (mileage & 0xff);
        src[11] = licensePlate.getBytes()[0];
        src[12] = licensePlate.getBytes()[1];
        src[13] = licensePlate.getBytes()[2];
        src[14] = licensePlate.getBytes()[3];
        Log.i(TAG, "getCommandFB: 0xFB command=" + PrintUtil.toHexString(src));
        return encryption(src, keyMap);
    }

    private byte[] getCommand07(byte[] keyMap) {
        // Sent automatically from the handshake, on every fifth notification in step 2.
        byte[] src = {(byte) 0xab, (byte) 0xde, 0x04, 0x20, 0x07, 0x00};
        src[3] = (byte) (new Random().nextInt() & 0xff);
        return encryption(src, keyMap);
    }

    private byte[] getCommand06(byte[] keyMap) {
        // Close command for the close button, with a random byte 3 like the other button frames.
        byte[] src = {(byte) 0xab, (byte) 0xde, 0x04, 0x20, 0x06, 0x30};
        src[3] = (byte) (new Random().nextInt() & 0xff);
        return encryption(src, keyMap);
    }

    private String toHexString(byte[] arr) {
        // Formats bytes as uppercase hex inside brackets, for example {0xAB, 0x01} becomes
        // "[AB,01]", after removing the comma that follows the last byte.
        StringBuffer s = new StringBuffer();
        s.append("[");
        for (int i = 0; i < arr.length; i++) {
            s.append(String.format("%02X,", arr[i]));
        }
        s.deleteCharAt(s.length() - 1);
        s.append("]");
        return s.toString();
    }

    // ------------- 加解密 ------------------- //

    // 加密：直接使用原始密钥，从索引0开始
    private static byte[] encryptionWithOrgkey(byte[] src, byte[] keyMap) {
        // Bytes 0–4 are copied as they are, and byte i ≥ 5 is XORed with keyMap[i − 5], with no
        // wrap-around, so frames longer than keyMap.length + 5 would overrun the table.
        byte[] out = new byte[src.length];
        int index = 0;
        for (int i = 0; i < src.length; i++) {
            if (i >= 5) {
                out[i] = (byte) ((src[i] ^ keyMap[index]) & 0xff);
                index += 1;
            } else {
                out[i] = src[i];
            }
        }
        return checkSum(out);
    }

    // 加密：依赖填充位
    private static byte[] encryption(byte[] src, byte[] keyMap) {
        byte[] out = new byte[src.length];
        // The offset starts at the unsigned value of byte 3 and wraps at the table length.
        // Example: byte 3 = 0xFE XORs byte 5 with keyMap[254], byte 6 with keyMap[255] and byte 7
        // with keyMap[0].
        int index = src[3] & 0xff;
        for (int i = 0; i < src.length; i++) {
            if (i >= 5) {
                if (index >= keyMap.length) index = 0;
                out[i] = (byte) ((src[i] ^ keyMap[index]) & 0xff);
                index += 1;
            } else {
                out[i] = src[i];
            }
        }
        return checkSum(out);
    }

    // 生成校验和
    private static byte[] checkSum(byte[] src) {
        // Returns a copy one byte longer whose last byte is the low 8 bits of the sum of bytes 3
        // onward. Example: 0x20, 0x05, 0x80 sum to 32 + 5 − 128 = −91, stored as 0xA5.
        byte[] out = new byte[src.length + 1];
        int sum = 0;
        for (int i = 0; i < src.length; i++) {
            out[i] = src[i];
            if (i >= 3) sum += src[i];
        }
        out[src.length] = (byte) (sum & 0xff);
        return out;
    }

    private static byte[] getKeyMap(byte[] inputKey, byte[] orgKey) {
        // Fills the table as index = i·64 + j·16 + k with (inputKey[j] + 0x30 + i) XOR orgKey[k];
        // 4 rounds × 4 input bytes × 16 original bytes fill exactly 256 entries, and longer keys
        // would overflow the array.
        byte[] out = new byte[256];
        int index = 0;
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < inputKey.length; j++) {
                for (int k = 0; k < orgKey.length; k++) {
                    out[index] = (byte) ((((inputKey[j] + 0x30 + i) ^ orgKey[k])) & 0xFF);
                    index++;
                }
            }
        }
        return out;
    }


}
