/*
 * Connects to a Bluetooth LE device and sends it encrypted control commands. A device is picked in
 * one of three ways: from a scan dialog, from a typed code, or from a scanned QR code looked up in
 * a file downloaded at start-up. Every connection uses the one shared GATT callback. After service
 * discovery the callback enables notifications, and two seconds after the descriptor write it
 * sends an unlock command. Each status notification is parsed for key state: the callback answers
 * once per connection with a key command, tracked in checkStatus, and after status 0x09 or 0x0A it
 * sends command 0x07 on every fifth notification. Every outgoing command is a header plus payload,
 * XORed from byte 5 on with a key table and closed with a checksum.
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
import android.content.Intent;
import android.os.Bundle;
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
import com.google.zxing.client.android.activity.CaptureActivity;
import com.soltavex.ble.library.model.GattAttributes;
import com.soltavex.lib.utils.PrintUtil;
import com.soltavex.production.check.R;
import com.soltavex.production.check.bean.XmDevice;
import com.soltavex.production.check.custom.MyHttpLoadingDialog;
import com.soltavex.production.check.dialog.Device;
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

public class PersonalTestActivity extends AppCompatActivity implements BaseImpl {

    private final String TAG = PersonalTestActivity.class.getSimpleName();
    private final int UPLOAD_LOG_SUCCESS = 0x21;
    private final int UPLOAD_LOG_FAIL = 0x22;
    private final int CONNECTION_BLE = 0x35;
    /**
     * Assigned once in the instance initializer block further down, before onCreate runs, and
     * passed to every connectGatt call, so all connections share one callback and its state.
     */
    private final BluetoothGattCallback mGattCallback;
    @BindView(R.id.btn_search)
    Button btnSearch;
    @BindView(R.id.btn_scan_device)
    TextView btnScanDevice;
    @BindView(R.id.btn_unlock)
    TextView btnUnlock;
    @BindView(R.id.btn_unlock_timestamp)
    TextView btnUnlockTimestamp;
    @BindView(R.id.btn_disconnect)
    TextView btnDisconnect;
    @BindView(R.id.btn_close)
    TextView btnClose;
    @BindView(R.id.btn_scan)
    TextView btnScan;
    @BindView(R.id.btn_app_btn)
    TextView btnAppBtn;
    @BindView(R.id.btn_only_app)
    TextView btnOnlyApp;

    /**
     * Base table of 16 bytes; getKeyMap combines it with inputKey into the 256-byte table used by
     * encryption, and encryptionWithOrgkey uses it directly when the device reports that it holds
     * no key.
     */
    byte[] keyOrg = new byte[]{
            0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00
    };

    /**
     * Four-byte key copied into bytes 5..8 of command 0x01 and the first argument of every
     * getKeyMap call; the command builders read exactly indexes 0..3.
     */
    byte[] inputKey = new byte[]{
            0x01, 0x02, 0x03, 0x04,//key
    };

    /**
     * Service and the two characteristics looked up in onServicesDiscovered; a device whose GATT
     * lacks this service is never stored in mBLEGatt.
     */
    private UUID uuidService = GattAttributes.UUID_SERVICE; //广播的servieuuid
    private UUID uuidWrite = GattAttributes.UUID_CHARACTERISTIC_WRITE; //写
    private UUID uuidRead = GattAttributes.UUID_CHARACTERISTIC_READ; //通知

    private String apn, ip, port, deviceKey, firmwareVersion, tempFirmwareVersion, version, firmwareName, updateKey,
            oldFirmwareVersion, firmwareNode, ipMode;
    private boolean isGetFwInfo, isModify, isClickGetLogInfo = false;
    private boolean isUpdateFirmware = false, isFirstConnect = true;
    private boolean isClickDisconnectScooter = false;
    private byte[][] upAllPack;
    private long firmwareDate;
    /**
     * Byte 11 of the latest status notification, placed back into byte 3 of command 0x01.
     */
    private byte randNum = 0x00;
    /**
     * True after a status byte of exactly 0x08, false after one with bit 3 clear, unchanged for
     * any other value.
     */
    private boolean hasMapKey = false;

    @BindView(R.id.et_qr_code)
    EditText etQrCode;
    @BindView(R.id.et_qr_content)
    EditText etQrContent;
    @BindView(R.id.et_imei)
    EditText etImei;

    @BindView(R.id.et_device_key)
    EditText etDeviceKey;
    @BindView(R.id.et_scan_mac)
    EditText etScanMac;
    @BindView(R.id.tv_mac)
    TextView tvMac;
    /**
     * 查询到的设备信息
     */
    @BindView(R.id.tv_fw_info)
    TextView tvFwInfo;
    @BindView(R.id.tv_open_info)
    TextView tvOpenInfo;

    @BindView(R.id.tx_carport_info)
    TextView txCarportInfo;

    @BindView(R.id.tv_file)
    TextView tvFile;
    @BindView(R.id.vg_item)
    LinearLayout vgItem;

    private DialogUtils dialogUtils;
    private CompositeDisposable disposablesDestroy;
    private StringBuffer logInfo = new StringBuffer();

    protected BluetoothManager mBLEManager;
    protected BluetoothAdapter mBLEAdapter;

    /**
     * Set only in onServicesDiscovered, so writeToDevice drops commands until a connection has
     * found the service; it is not cleared on disconnect.
     */
    protected BluetoothGatt mBLEGatt;
    protected BluetoothGattCharacteristic mBLEGCWrite;
    protected BluetoothGattCharacteristic mBLEGCNotify;
    /**
     * Downloads the code file and holds the code-to-device map read by searchQrCode and
     * onActivityResult.
     */
    private OssUtils ossUtils = new OssUtils();

    @BindView(R.id.btn_back)
    ImageButton btnBack;
    @BindView(R.id.tv_title)
    TextView tvTitle;
    private byte deviceType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // ButterKnife.bind must come before initView and initListener because both use the bound
        // views; the composite exists before initData starts the download.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bloom);
        CommonUtils.add(this);
        ButterKnife.bind(this);
        disposablesDestroy = new CompositeDisposable();
        initView();
        initListener();
        initData();
    }

    @Override
    protected void onResume() {
        // Runs on every resume, so the GPS prompt and the location, storage and camera permission
        // request repeat whenever the screen returns to the foreground.
        super.onResume();
        //检测gps是否开启
        GpsUtils.openGPSLocationHint(this);
        PermissionUtils.permission(PermissionConstants.LOCATION, PermissionConstants.STORAGE,
                PermissionConstants.CAMERA)
                .request();
    }

    @Override
    protected void onDestroy() {
        // Disposing here and nulling the field makes any later addRcDestroy or remove call throw
        // instead of touching a disposed container.
        if (disposablesDestroy != null) {
            remove(disposablesDestroy);
            disposablesDestroy.dispose();
            disposablesDestroy = null;
        }
        super.onDestroy();
        dialogUtils.destroy();
        closeBle();
    }

    private void initView() {
        dialogUtils = new DialogUtils(this);

        // Initial status text until a device is picked; onConnectionStateChange rewrites it on
        // disconnect.
        tvMac.setText(String.format("%s=%s," + getString(R.string.disconnect), getString(R.string.select_mac), getString(R.string.not_scanned)));
        BleUtils.openBle(this);
        mBLEManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        // The adapter is kept for getRemoteDevice in searchQrCode and as the first guard in
        // writeToDevice and setCharacteristicNotification.
        mBLEAdapter = mBLEManager.getAdapter();
        tvTitle.setText(ProductionSetting.getCustomName());

    }

    private void initListener() {
        btnBack.setOnClickListener(v -> finish());
        btnDisconnect.setOnClickListener(v -> mBLEGatt.disconnect());
        btnSearch.setOnClickListener(v -> {
            // With Bluetooth off the click only asks to turn it on; the user must press again to
            // search.
            if (!BleUtils.isEnable()) {
                BleUtils.openBle(this);
                return;
            }
            searchQrCode();
        });
        btnScanDevice.setOnClickListener(v -> {
            ScanDialog scanDialog = new ScanDialog();
            scanDialog.setOnScanListener(new ScanDialog.OnScanListener() {

                @Override
                public void onScan(Device device) {
                    // The picked device is connected without auto-connect; the loading dialog
                    // stays up until onDescriptorWrite or a disconnect hides it.
                    BluetoothDevice bluetoothDevice = device.getDevice();
                    tvMac.setText(bluetoothDevice.getAddress());
                    etScanMac.setText(bluetoothDevice.getAddress());
                    bluetoothDevice.connectGatt(PersonalTestActivity.this, false, mGattCallback);
                    dialogUtils.showLoadDialog();
                }
            });
            scanDialog.show(getSupportFragmentManager(), "ScanDialog");
        });

        btnScan.setOnClickListener(v -> {
            // Any current connection is dropped first so the scanned code starts a fresh
            // connection.
            disconnectRopeLock();
            toScanQrActivity();
        });

        btnUnlock.setOnClickListener(v -> {
            // The key table is rebuilt from inputKey and keyOrg on each click; writeToDevice
            // ignores the click if no gatt has been discovered.
            byte[] command = getUnlockCommand(getKeyMap(inputKey, keyOrg));
            writeToDevice(command);
        });

        btnUnlockTimestamp.setOnClickListener(v -> {
            // Command 0x09 carries the current time in seconds instead of a fixed payload.
            byte[] command = getCommand09(getKeyMap(inputKey, keyOrg));
            writeToDevice(command);
        });

        btnClose.setOnClickListener(v -> {
            byte[] command = getCommand06(getKeyMap(inputKey, keyOrg));
            writeToDevice(command);
        });

        //App+按钮开锁
        btnAppBtn.setOnClickListener(v -> {
            // Mode byte 0x10 selects app plus button and 0x20 app only, as listed in
            // getControlCommand.
            byte[] command = getControlCommand((byte) 0x10, getKeyMap(inputKey, keyOrg));
            writeToDevice(command);
        });

        //仅app开锁
        btnOnlyApp.setOnClickListener(v -> {
            byte[] command = getControlCommand((byte) 0x20, getKeyMap(inputKey, keyOrg));
            writeToDevice(command);
        });
    }

    private void disconnectRopeLock() {
        if (mBLEGatt != null) {
            mBLEGatt.disconnect();
        }
    }

    private void initData() {

        deviceKey = ProductionSetting.getDeviceKey();
        deviceType = ProductionSetting.getDeviceType();
        updateKey = ProductionSetting.getUpdateKey();
        firmwareVersion = ProductionSetting.getFWVersion();
        firmwareName = ProductionSetting.getFWName();
        firmwareDate = ProductionSetting.getFWDate();
        firmwareNode = ProductionSetting.getFWDesc();

        // The downloaded file fills the map behind ossUtils.getMacNumMap; onActivityResult treats
        // an empty map as not yet downloaded.
        download();
    }

    /**
     * 下载oss上的文件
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

                // The message is picked in priority order: no connection at all, then a failed
                // ping, then the FileException's own text, else the generic download failure.
                String msg = getString(R.string.hint_download_fail);
                if (!NetworkUtils.isConnected()) {
                    msg = getString(R.string.please_turn_on_cellular_data_or_wifi);
                } else if (!NetworkUtils.isAvailableByPing()) {
                    msg = getString(R.string.the_network_environment_is_not_good);
                } else if (e instanceof FileException) {
                    msg = e.getMessage();
                }
                new AlertDialog.Builder(PersonalTestActivity.this)
                        .setPositiveButton(R.string.confirm, (dialog, which) -> {
                            // Confirming restarts the whole download, so the dialog can reappear
                            // as long as the error persists.
                            download();
                        })
                        .setMessage(msg)
                        .create()
                        .show();
            }
        });
    }


    private void closeBle() {
        logInfo = null;
        if (mBLEGatt != null) {
            // Only a disconnect is requested; the gatt is closed in onConnectionStateChange when
            // the disconnected state arrives.
            mBLEGatt.disconnect();
        }
    }

    private void searchQrCode() {
        // The typed code must match a map key exactly after trimming; the entry's MAC is trimmed
        // too, because getRemoteDevice throws IllegalArgumentException for a malformed address.
        String qrCode = etQrCode.getText().toString().trim();


        HashMap<String, XmDevice> numMacMap = ossUtils.getMacNumMap();
        XmDevice xmDevice = numMacMap.get(qrCode);
        boolean isFound = false;
        // Only a matching entry starts a connection; otherwise the toast below reports that
        // nothing was found.
        if (xmDevice != null) {
            isFound = true;
            etScanMac.setText(xmDevice.getMac().trim());
            etQrContent.setText(xmDevice.getId());
            BluetoothDevice remoteDevice = mBLEAdapter.getRemoteDevice(xmDevice.getMac().trim());
            remoteDevice.connectGatt(PersonalTestActivity.this, false, mGattCallback);
            dialogUtils.showLoadDialog();
        }

        if (!isFound) {
            Toast.makeText(PersonalTestActivity.this, getString(R.string.no_found_device), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * 跳转到二维码扫描页
     */
    private void toScanQrActivity() {
        PermissionUtils.permission(PermissionConstants.CAMERA)
                .callback(new PermissionUtils.SimpleCallback() {
                    @Override
                    public void onGranted() {
                        // Request code 1002 is the one onActivityResult checks for the scan
                        // result.
                        startActivityForResult(new Intent(PersonalTestActivity.this, CaptureActivity.class), 1002);
                    }

                    @Override
                    public void onDenied() {
                        dialogUtils.showHint(getString(R.string.no_camera_permission));
                    }
                })
                .request();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1002 && resultCode == RESULT_OK) {
            // The scanner returns its text under the extra_scan_content key; an empty result stops
            // before any lookup.
            String qrContent = data.getStringExtra("extra_scan_content");
            if (TextUtils.isEmpty(qrContent)) {
                dialogUtils.showHint(getString(R.string.qr_code_empty));
                return;
            }
            // parseQRContent reduces the raw content to the code used as the map key; the raw text
            // is still shown in etQrContent.
            String qrCode = QRUtils.parseQRContent(qrContent);
            etQrContent.setText(qrContent);
            etQrCode.setText(qrCode);
            HashMap<String, XmDevice> macNumMap = ossUtils.getMacNumMap();
            if (macNumMap.isEmpty()) {
                dialogUtils.showHint(getString(R.string.no_qr_code_file_downloaded));
                return;
            }
            XmDevice xmDevice = macNumMap.get(qrCode);
            if (xmDevice != null) {
                etScanMac.setText(xmDevice.getMac());

                // searchQrCode reads the code back from etQrCode, set just above, repeats the
                // lookup and connects.
                searchQrCode();
            } else {
                dialogUtils.showHint(getString(R.string.no_associated_device_found));
            }
        }
    }

    @Override
    public boolean addRcDestroy(Disposable d) {
        // Valid only between onCreate and onDestroy, while the composite exists; whatever is added
        // here is disposed in onDestroy.
        if (disposablesDestroy == null) {
            throw new IllegalStateException("addUtilDestroy should be called between onCreate and onDestroy");
        }
        disposablesDestroy.add(d);
        return true;
    }

    @Override
    public void remove(Disposable d) {
        if (disposablesDestroy == null) {
            throw new IllegalStateException("remove should not be called after onDestroy");
        }
        disposablesDestroy.remove(d);
    }

    @Override
    public void showProgress(String msg) {
        // Loading dialog for work started through BaseImpl; dismissProgress cancels it.
        MyHttpLoadingDialog.show(this, false, msg);
    }

    @Override
    public void dismissProgress() {
        MyHttpLoadingDialog.cancel();

    }


    /**
     * Key handshake state for the current connection: 0 nothing sent, 1 key command sent, 2 device
     * reported status 0x09 or 0x0A. It is written from the GATT callback thread and reset to 0
     * when the connection drops.
     */
    int checkStatus = 0;

    private byte[] getControlCommand(byte mode, byte[] keyMap) {
        // Six bytes: header AB DE, length, a byte at index 3, command 0x05 and the mode;
        // encryption XORs the mode byte and appends a checksum, giving seven bytes on the wire.
        byte[] command = new byte[]{
                (byte) 0xAB,//起始位0
                (byte) 0xDE,//起始位1
                0x04,//长度
                (byte) 0x20,//数据类型
                0x05,//命令
                mode//0x10:app+按钮开锁  0x20：仅app
        };

        //随机码
        command[3] = (byte) (new Random().nextInt() & 0xFF);

        //略过前5位
        //加密
        return encryption(command, keyMap);
    }

    /**
     * 工作过程中，ui变更
     */
    private void process(byte[] bytes) {
        // Needs at least six bytes and runs on the main thread because it sets tvFwInfo. Example:
        // bytes[4] = 0x09 gives local key true (bit 3) and verified true (low bits 01); bytes[5] =
        // 0x04 gives app plus button mode.
        byte keyByte = bytes[4];
        byte modeByte = bytes[5];
        boolean isHasKeyLocal = false;//本地是否有key
        if ((keyByte & 0b00001000) == 0b00001000) {
            isHasKeyLocal = true;
        }
        boolean isKeyPass = false;//key是否已验证
        if ((keyByte & 0b00000011) != 0) {
            isKeyPass = true;
        }
        boolean isModeAppNButton = false;//开锁是否需要app+按钮
        if ((modeByte & 0b00000100) == 0b00000100) {
            isModeAppNButton = true;
        }

        String status = "本地是否有key: " + isHasKeyLocal + ", key是否已验证: " + isKeyPass + ", 开锁模式: " + (isModeAppNButton ? "app + 按钮" : "仅app");
        tvFwInfo.setText(status);
        Log.d(TAG, status);

    }

    protected void setCharacteristicNotification(BluetoothGattCharacteristic ch) {
        // mBLEGatt is assigned just before this is called from onServicesDiscovered, so the guard
        // only stops calls made before discovery.
        if (mBLEAdapter == null || mBLEGatt == null) {
            Log.w(TAG, "setCharacteristicNotification: BluetoothAdapter not initialized");
            return;
        }
        // Writes the enable value to the client configuration descriptor; completion arrives in
        // onDescriptorWrite, which then enables notifications locally and schedules the first
        // unlock.
        BluetoothGattDescriptor descriptor = ch.getDescriptor(GattAttributes.UUID_CLIENT_CHARACTERISTIC_CONFIG);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        mBLEGatt.writeDescriptor(descriptor);
    }

    private byte[] getUnlockCommand(byte[] keyMap) {
        // Same layout as getControlCommand with payload 0x80 in place of a mode; sent by btnUnlock
        // and automatically two seconds after notifications are set up.
        byte[] command = new byte[]{
                (byte) 0xAB,//起始位0
                (byte) 0xDE,//起始位1
                0x04,//长度
                (byte) 0x20,//数据类型
                0x05,//命令
                (byte) 0x80,
        };

        //随机码
        command[3] = (byte) (new Random().nextInt() & 0xFF);

        //略过前5位
        //加密
        return encryption(command, keyMap);
    }

    private byte[] getCommand09(byte[] keyMap) {
        // Seconds since the epoch, split big-endian into bytes 5..8: 0x12345678 becomes 12 34 56
        // 78. Index 3 keeps 0x20 here, so encryption always starts this command at keyMap[32].
        long currentTimeMillis = System.currentTimeMillis();
        long timestamp = currentTimeMillis / 1000;
        Log.i(TAG, "getCommand09: timestamp=" + timestamp);
        byte[] command = new byte[]{
                (byte) 0xAB,//起始位0
                (byte) 0xDE,//起始位1
                0x07,//长度
                (byte) 0x20,//数据类型
                0x09,//命令码
                (byte) ((timestamp >> 24) & 0xFF),
                (byte) ((timestamp >> 16) & 0xFF),
                (byte) ((timestamp >> 8) & 0xFF),
                (byte) (timestamp & 0xFF),
        };
        Log.i(TAG, "getCommand09: command=" + toHexString(command));

        return encryption(command, keyMap);
    }



    private byte[] getCommand01(byte[] keyArr) {
        // Key command with a fixed payload 01 02 03 04 and a random byte at index 3.
        byte[] command = new byte[]{
                (byte) 0xAB,//起始位0
                (byte) 0xDE,//起始位1
                0x07,//长度
                (byte) 0x20,//数据类型
                0x01,//命令
                //key
                0x01,
                0x02,
                0x03,
                0x04,
        };

        //随机码
        command[3] = (byte) (new Random().nextInt() & 0xFF);

        //略过前5位
        //加密
        return encryption(command, keyArr);

    }

    private byte[] getCommand01(byte keyByte, byte[] inputKey, byte[] keyArr) {
        // Used when the device reports status 0x08: keyByte, the device's byte 11, goes to index 3
        // and so chooses the keyMap offset in encryption; inputKey must hold at least four bytes.
        byte[] command = new byte[]{
                (byte) 0xAB,//起始位0
                (byte) 0xDE,//起始位1
                0x07,//长度
                (byte) 0x20,//数据类型
                0x01,//命令
                //key
                0x01,
                0x02,
                0x03,
                0x04,
        };

        //随机码
        command[3] = keyByte;

        //输入的key
        command[5] = inputKey[0];
        command[6] = inputKey[1];
        command[7] = inputKey[2];
        command[8] = inputKey[3];
        Log.d(TAG, "发送校验: " + PrintUtil.toHexString(command));
        //加密
        return encryption(command, keyArr);

    }
    /**
     * 预生成的key
     */
    private byte[] getCommand01WithKeyOrg(byte[] inputKey, byte[] keyArr) {
        // Encrypted with encryptionWithOrgkey, which ignores index 3 and XORs bytes 5..8 with
        // keyArr[0..3].
        byte[] command = new byte[]{
                (byte) 0xAB,//起始位0
                (byte) 0xDE,//起始位1
                0x07,//长度
                (byte) 0x20,//数据类型
                0x01,//命令
                //key
                0x01,
                0x02,
                0x03,
                0x04,
        };
        //随机码
        command[3] = (byte) (new Random().nextInt() & 0xFF);

        //输入的key
        command[5] = inputKey[0];
        command[6] = inputKey[1];
        command[7] = inputKey[2];
        command[8] = inputKey[3];
        //加密
        return encryptionWithOrgkey(command, keyArr);

    }

    /**
     * 预生成的key
     */
    private byte[] getCommand01WithKeyOrg(byte keyByte, byte[] inputKey, byte[] keyArr) {
        // Used when bit 3 of the status byte is clear; keyByte goes to index 3, but as
        // encryptionWithOrgkey always starts at offset 0 it only changes the checksum.
        byte[] command = new byte[]{
                (byte) 0xAB,//起始位0
                (byte) 0xDE,//起始位1
                0x07,//长度
                (byte) 0x20,//数据类型
                0x01,//命令
                //key
                0x01,
                0x02,
                0x03,
                0x04,
        };
        //随机码
        command[3] = keyByte;

        //输入的key
        command[5] = inputKey[0];
        command[6] = inputKey[1];
        command[7] = inputKey[2];
        command[8] = inputKey[3];
        Log.d(TAG, "写入key: " + PrintUtil.toHexString(command));

        //加密
        return encryptionWithOrgkey(command, keyArr);

    }

    private byte[] getCommand02(byte[] key, byte[] keyMap) {
        // Carries a replacement four-byte key in bytes 5..8 under command 0x02; key must hold at
        // least four bytes.
        byte[] command = new byte[]{
                (byte) 0xAB,//起始位0
                (byte) 0xDE,//起始位1
                0x07,//长度
                (byte) 0x20,//数据类型
                0x02,//修改命令
                //key
                0x01,
                0x02,
                0x03,
                0x04,
        };

        //随机码
        command[3] = (byte) (new Random().nextInt() & 0xFF);

        //key
        command[5] = key[0];
        command[6] = key[1];
        command[7] = key[2];
        command[8] = key[3];
        //加密
        return encryption(command, keyMap);

    }



    private byte[] getCommandFB(int year, int month, String brand, byte[] keyMap) {
        // Fifteen bytes of data type 0x01: year and month as two big-endian bytes each at 6..9,
        // the first four bytes of brand at 11..14; index 10 keeps its preset value.
        byte[] command = new byte[]{
                (byte) 0xAB,//起始位0
                (byte) 0xDE,//起始位1
                0x0d,//长度
                0x01,//数据类型
                (byte) 0xFB,
                //enc type
                0x00,
                //year
                0x01,
                0x02,
                //month
                0x01,
                0x02,
                0x33,
                //sn
                0x01,
                0x02,
                0x03,
                0x04,
        };

        //随机码
        command[3] = (byte) (new Random().nextInt() & 0xFF);

        //year
        command[6] = (byte) ((year >> 8) & 0xFF);
        command[7] = (byte) (year & 0xFF);
        //month
        command[8] = (byte) ((month >> 8) & 0xFF);
        command[9] = (byte) (month & 0xFF);

        //sn
        command[11] = brand.getBytes()[0];
        command[12] = brand.getBytes()[1];
        command[13] = brand.getBytes()[2];
        command[14] = brand.getBytes()[3];

        Log.i(TAG, "getCommandFB: 0xFB command=" + PrintUtil.toHexString(command));
        //加密
        return encryption(command, keyMap);


    }


    private byte[] getCommand07(byte[] keyMap) {
        // Command 0x07 with one zero payload byte; the GATT callback sends it on every fifth
        // status notification once checkStatus reaches 2.
        byte[] command = new byte[]{
                (byte) 0xAB,//起始位0
                (byte) 0xDE,//起始位1
                0x04,//长度
                (byte) 0x20,//数据类型
                0x07,//命令码
                0x00,
        };

        //随机码
        command[3] = (byte) (new Random().nextInt() & 0xFF);

        //加密
        return encryption(command, keyMap);
    }



    private byte[] getCommand06(byte[] keyMap) {
        // Command 0x06 with payload 0x30, sent by btnClose.
        byte[] command = new byte[]{
                (byte) 0xAB,//起始位0
                (byte) 0xDE,//起始位1
                0x04,//长度
                (byte) 0x20,//数据类型
                0x06,//命令码
                0x30,
        };

        //随机码
        command[3] = (byte) (new Random().nextInt() & 0xFF);

        //加密
        return encryption(command, keyMap);

    }

    private String toHexString(byte[] output) {
        // Each byte becomes two uppercase hex digits and a comma, then the last comma is replaced
        // by the closing bracket: {0xAB, 0x05} gives [AB,05].
        StringBuffer str = new StringBuffer();
        str.append("[");
        for (int i = 0; i < output.length; i++) {
            //16进制格式后的字符串
            str.append(String.format("%02X,", output[i]));
        }
        str.deleteCharAt(str.length() - 1);
        str.append("]");
        return str.toString();
    }

    /**
     *
     * @param buf   发送（加密）前的命令，未计算校验和
     * @param keyMap  本地key
     */
    private static byte[] encryptionWithOrgkey(byte[] buf, byte[] keyMap) {
        // Copies bytes 0..4 unchanged and XORs byte i from 5 on with keyMap[i - 5], without
        // wrap-around, so keyMap needs at least buf.length - 5 bytes; a nine-byte command uses
        // keyMap[0..3].
        int off = 0;
        byte[] cmdbuf = new byte[buf.length];
        for (int i = 0; i < buf.length; i++) {
            if (i >= 5) {
                cmdbuf[i] = (byte) (buf[i] ^ keyMap[off]);
                cmdbuf[i] &= 0xFF;
                off++;
            } else {
                cmdbuf[i] = buf[i];
            }
        }
        return checkSum(cmdbuf);
    }

    /**
     *
     * @param buf   发送（加密）前的命令，未计算校验和
     * @param keyMap  本地key
     */
    private static byte[] encryption(byte[] buf, byte[] keyMap) {
        // The key offset starts at the byte in index 3 and wraps to 0 at the end of keyMap.
        // Example with a 256-byte map and buf[3] = 0xFE: bytes 5, 6, 7, 8 are XORed with
        // keyMap[254], keyMap[255], keyMap[0], keyMap[1].
        int off = buf[3] & 0xFF;
        byte[] cmdbuf = new byte[buf.length];
        for (int i = 0; i < buf.length; i++) {
            if (i >= 5) {
                if (off >= keyMap.length) {
                    off = 0;
                }
                cmdbuf[i] = (byte) (buf[i] ^ keyMap[off]);
                cmdbuf[i] &= 0xFF;
                off++;
            } else {
                cmdbuf[i] = buf[i];
            }
        }
        return checkSum(cmdbuf);
    }

    /**
     * 计算校验和
     */
    private static byte[] checkSum(byte[] buf) {
        // Returns a copy one byte longer whose last byte is the sum of bytes 3 onward, wrapping
        // modulo 256 through byte arithmetic; header bytes 0..2 are left out. Example: bytes 3..5
        // of 0x10, 0x05, 0x80 sum to 0x95.
        byte[] cmdbuf = new byte[buf.length + 1];
        byte sum = 0;
        for (int i = 0; i < buf.length; i++) {
            cmdbuf[i] = buf[i];
            if (i >= 3) {
                sum += buf[i];
            }
        }
        cmdbuf[buf.length] = (byte) (sum & 0xFF);
        return cmdbuf;
    }

    private static byte[] getKeyMap(byte[] newKey, byte[] originKey) {
        // Fills the table in round, newKey byte, originKey byte order, each entry being the
        // originKey byte XOR (newKey byte + 48 + round). With 4 key bytes and 16 base bytes that
        // is 4 × 4 × 16 = 256 entries, filling it exactly; a larger product overruns it. Example:
        // newKey byte 0x01 in round 2 gives 0x01 + 48 + 2 = 0x33 as the XOR operand.
        int index = 0;
        byte[] keyMap = new byte[256];
        for (int round = 0; round < 4; round++) {
            for (byte newKeyByte : newKey) {
                for (byte originKeyByte : originKey) {
                    keyMap[index] = (byte) ((originKeyByte ^ ((byte) ((newKeyByte + 48) + round))));
                    index++;
                }
            }
        }
        return keyMap;
    }


    /**
     * 发送数据
     */
    protected void writeToDevice(byte[] bytes) {
        // Drops the command unless the adapter and a discovered gatt exist; the no-response write
        // gets no acknowledgement, and replies come back as notifications in
        // onCharacteristicChanged.
        if (mBLEAdapter == null) {
            Log.w(TAG, "writeToDevice: BluetoothAdapter not initialized");
            return;
        }
        if (mBLEGatt == null) {
            Log.w(TAG, "writeToDevice: mBLEGatt not initialized");
            return;
        }
        mBLEGCWrite.setValue(bytes);
        mBLEGCWrite.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        mBLEGatt.writeCharacteristic(mBLEGCWrite);
    }


    {
        // GATT callbacks arrive off the main thread, which is why every view update here is posted
        // with runOnUiThread.
        mGattCallback = new BluetoothGattCallback() {

            // Counts status notifications while checkStatus is 2; reset after each 0x07 command
            // but, unlike checkStatus, not on disconnect.
            int calcSum = 0;
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                // On connect only service discovery starts; the gatt becomes usable in
                // onServicesDiscovered.
                if (newState == BluetoothGatt.STATE_CONNECTED) {
                    //连接成功
                    Log.i(TAG, "onConnectionStateChange: thread=" + Thread.currentThread().getName());
                    gatt.discoverServices();
                } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                    // Resetting checkStatus lets the next connection send its key command again;
                    // closing frees the gatt, and the UI hides the command buttons.
                    checkStatus = 0;
                    //断开连接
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

                // Without the expected service nothing is stored and the loading dialog stays
                // until a disconnect.
                BluetoothGattService service = gatt.getService(uuidService);

                if (service != null) {
                    mBLEGatt = gatt;
                    mBLEGCWrite = service.getCharacteristic(uuidWrite);
                    mBLEGCNotify = service.getCharacteristic(uuidRead);
                    setCharacteristicNotification(mBLEGCNotify);

                }
            }

            /**
             * 收到数据回调
             */
            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                byte[] bytes = characteristic.getValue();
                Log.i(TAG, "onCharacteristicChanged: " + toHexString(bytes));
                // Frames start with AB DE; only length byte 0x04 frames whose byte 3 is 0xFB or
                // 0xFC return early below.
                byte type0 = bytes[0], type1 = bytes[1], type2 = bytes[2], type3;
                int bit0 = type0 & 0xFF;//起始位0
                int bit1 = type1 & 0xFF;//起始位1
                int bit3 = bytes[3] & 0xFF;//第四个字节

                //通知
                if (bit0 == 0xAB && bit1 == 0xDE && type2 == 0x04 && bit3 == 0xFB) {
                    int upgradeState = bytes[4] & 0xFF; //升级指令状态
                    Log.i(TAG, "onCharacteristicChanged:升级指令状态=" + upgradeState);
                    return;
                }

                //通知
                if (bit0 == 0xAB && bit1 == 0xDE && type2 == 0x04 && bit3 == 0xFC) {
                    byte modeByte = bytes[4];
                    byte keyByte = bytes[5];
                    return;
                }

                // Every other frame is handled as a status frame and must be at least 12 bytes,
                // since byte 11 is read.
                type3 = bytes[4];//是否具有权限的标识、是否需要app+按钮控制
                randNum = bytes[11];

                //获取是否有秘钥
                if (type3 == 0x08) {
                    // Exactly 0x08: the device holds a key, so the check is encrypted with the
                    // derived table and the device's byte; moving to checkStatus 1 makes this
                    // happen once per connection.
                    hasMapKey = true;
                    if (checkStatus == 0) {
                        byte[] keyMap = getKeyMap(inputKey, keyOrg);
                        Log.d(TAG, "keyMap: " + PrintUtil.toHexString(keyMap));
                        byte[] command = getCommand01(randNum, inputKey, keyMap);
                        Log.d(TAG, "加密后: " + PrintUtil.toHexString(command));
                        writeToDevice(command);
                        checkStatus = 1;
                    }
                } else if ((type3 & 0b00001000) == 0) {
                    // Bit 3 clear: the device holds no key, so the key is written with keyOrg
                    // directly through encryptionWithOrgkey.
                    hasMapKey = false;
                    if (checkStatus == 0) {
                        byte[] command = getCommand01WithKeyOrg(randNum, inputKey, keyOrg);
                        writeToDevice(command);
                        checkStatus = 1;
                    }
                } else if (type3 == 0x0A) {
                    // 0x09 and 0x0A both have bit 3 set and are not 0x08, so they reach these
                    // branches; other values with bit 3 set, such as 0x0B, leave checkStatus
                    // unchanged.
                    checkStatus = 2;
                } else if (type3 == 0x09) {
                    checkStatus = 2;
                }
                if (checkStatus == 2) {
                    // In state 2, status frames 5, 10, 15 and so on each trigger command 0x07.
                    calcSum++;
                    if (calcSum >= 5) {
                        byte[] keyMap = getKeyMap(inputKey, keyOrg);
                        writeToDevice(getCommand07(keyMap));
                        calcSum = 0;
                    }
                }

                // Every status frame is also decoded for display, including ones that just
                // triggered a command above.
                runOnUiThread(() -> process(bytes));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                // Reached after the descriptor write from setCharacteristicNotification completes;
                // enabling notifications locally here lets status frames reach
                // onCharacteristicChanged.
                gatt.setCharacteristicNotification(mBLEGCNotify, true);
                runOnUiThread(() -> {
                    Toast.makeText(PersonalTestActivity.this, getString(R.string.device_connection), Toast.LENGTH_SHORT).show();
                    dialogUtils.hideLoadDialog();
                    vgItem.setVisibility(View.VISIBLE);
                });
                // handler was created on the main thread with the activity, so the unlock runs
                // there two seconds later with a freshly built keyMap.
                handler.postDelayed(() -> {
                    byte[] keyMap = getKeyMap(inputKey, keyOrg);
                    byte[] command = getUnlockCommand(keyMap);
                    writeToDevice(command);

                }, 2000);

            }
        };
    }

    /**
     * Declared after the initializer block but only used inside callbacks that run after
     * construction, so it is set by the time anything is posted.
     */
    private Handler handler = new Handler();

}
