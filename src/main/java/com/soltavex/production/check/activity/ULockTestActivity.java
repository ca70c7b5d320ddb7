/*
 * Drives a factory test screen for a lock device over BLE. The device is found by looking up a QR
 * code in a device map that ossUtils downloads, or by picking it from a scan dialog. Once
 * connected, the flow runs from the key request to status polling and then to the command buttons
 * for unlock, reset, firmware info and upgrade, IP and APN edits, log capture and vehicle data.
 * Most commands go out through bikeServiceProxy, and the device's replies come back through the
 * OnBLEListener set in initService, which updates the shared flags, dialogs and views. The single
 * main-thread handler schedules every delayed step: status polling, vehicle-info polling, log
 * upload results and the reconnect after an upgrade.
 */
package com.soltavex.production.check.activity;

import android.Manifest;
import android.annotation.SuppressLint;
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
 * 马蹄锁检测
 */

public class ULockTestActivity extends BaseActivity
{

	@BindView(R.id.btn_back)
	ImageButton btnBack;
	@BindView(R.id.btn_search)
	Button btnSearch;
	@BindView(R.id.btn_scan_device)
	TextView btnScanDevice;
	@BindView(R.id.et_qr_code)
	EditText etQrCode;
	@BindView(R.id.et_qr_content)
	EditText etQrContent;
	@BindView(R.id.btn_scan)
	TextView btnScan;
	@BindView(R.id.tv_mac)
	TextView tvMac;
	@BindView(R.id.et_imei)
	EditText etImei;
	@BindView(R.id.vg_item)
	LinearLayout vgItem;

	@BindView(R.id.btn_unlock)
	TextView btnUnlock;

	@BindView(R.id.btn_reset)
	TextView btnReset;

	@BindView(R.id.btn_fw_info)
	TextView btnFwInfo;
	@BindView(R.id.btn_upgrade)
	TextView btnUpgrade;
	@BindView(R.id.btn_log)
	TextView btnLog;
	@BindView(R.id.btn_close)
	TextView btnClose;
	@BindView(R.id.btn_modify_ip)
	TextView btnModifyIp;
	@BindView(R.id.et_device_key)
	EditText etDeviceKey;
	@BindView(R.id.tv_power)
	TextView tvPower;
	@BindView(R.id.btn_modify_apn)
	TextView btnModifyApn;
	@BindView(R.id.btn_get_electric_car_information)
	TextView btnGetElectricCarInformation;
	@BindView(R.id.btn_disconnect)
	TextView btnDisconnect;
	@BindView(R.id.btn_external_control)
	TextView btnExternalControl;
	@BindView(R.id.btn_light_off_tv)
	TextView btnLightOff;
	@BindView(R.id.btn_light_on_tv)
	TextView btnLightOn;
	private OssService mOssService;
	private String lockFileUrl;
	private String qrFileUrl;
	private DialogUtils dialogUtils;
	BLEBikeServiceProxy bikeServiceProxy;
	private String lockFileName;
	private String lockQrFileName;
	private String lockFilePath;
	private String lockQrFilePath;

	private ProgressDialog unlockDialog;

	private final int UPLOAD_LOG_SUCCESS = 33;
	private final int UPLOAD_LOG_FAIL = 34;
	/**
	 * 升级后延时重新连接设备
	 */
	private final int CONNECTION_BLE = 53;
	/**
	 * Collects log text only while isClickGetLogInfo is set, one received chunk per line. closeBle
	 * sets it to null, and onLog creates a new buffer when the next chunk arrives.
	 */
	private StringBuffer logInfo = new StringBuffer();
	// 点击获取日志后才记录接收到的日志
	private boolean isClickGetLogInfo = false;
	/**
	 * Holds the packs from DataUtils.unPack for the most recent IP or APN change. onLockInfoModify
	 * sends one of them each time the device asks for an index.
	 */
	private byte[][] modifyPacks;


	private String deviceKey;
	/**
	 * Tracks the lock state. It is set from onLockOpen when the result is 0 and from every
	 * onGetLockStatus report, and cleared by onLockClose and onDisconnect. The unlock and reset
	 * buttons refuse to send anything while it is true.
	 */
	private boolean isUnlock;
	/**
	 * Only the disconnect button sets this. onDisconnect uses it to show its toast for a
	 * user-requested disconnect, then clears it.
	 */
	private boolean isClickDisconnectScooter = false;
	/**
	 * True from the key request in onBLEWriteNotify until onGetKey arrives. If onGetDataTimeout
	 * fires inside that window, the key step has failed and the link is dropped.
	 */
	private boolean isGetKey;
	/**
	 * Read once from ProductionSetting and passed along with the firmware-info, upgrade and
	 * config-modify commands.
	 */
	private byte deviceType;
	private String updateKey;
	private OssUtils ossUtils = new OssUtils();
	private String tempDeviceType;
	private String version;
	private String user;
	/**
	 * Shared by the log upload callbacks, the reconnect after an upgrade and the vehicle-info
	 * poll. The search and scan buttons clear all of its pending work with
	 * removeCallbacksAndMessages(null), which also stops getPowerRunnable.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

				case UPLOAD_LOG_SUCCESS: {
					dismissProgress();
					break;
				}

				case UPLOAD_LOG_FAIL: {
					ToastUtil.showShortToast(getString(R.string.log_file_upload_fail));
					dismissProgress();
					break;
				}

				// Posted 10 s after the last firmware pack has been handled. The reconnect goes
				// through searchQrCode, so it depends on the QR code still being in etQrCode.
				case CONNECTION_BLE: {
					dismissProgress();
					searchQrCode();
					break;
				}

				// A 1 s poll that reschedules itself, started by showElectricCarInformation. Each
				// reply reaches getElectricCarInformation in the listener, which refreshes the
				// dialog. The poll stops when the dialog's confirm button, onDestroy or a search
				// or scan removes the message.
				case HANDLER_ELECTRIC_CAR_INFORMATION: {
					bikeServiceProxy.getElectricCarInformation();
					handler.sendEmptyMessageDelayed(HANDLER_ELECTRIC_CAR_INFORMATION, 1000);
					break;
				}
				default:

					break;
			}
		}
	};
	private String ip;
	private String port;
	private String ipMode;
	private String apn;
	private String pw;
	private String apnMode;
	private String firmwareVersion;
	private String firmwareNode;
	private String firmwareName;
	private long firmwareDate;
	private String filePath;
	private String fileName;
	private String bucket;
	private String customerId;


	private final static int HANDLER_ELECTRIC_CAR_INFORMATION = 100;
	private long seconds;
	private long minutes;

	@BindView(R.id.et_scan_mac)
	EditText etScanMac;
	private TimeCount timeCount;
	@BindView(R.id.tx_carport_info)
	TextView txCarportInfo;
	@BindView(R.id.tv_file)
	TextView tvFile;
	@BindView(R.id.tx_fw_info)
	TextView txFwInfo;
	@BindView(R.id.tv_open_info)
	TextView tvOpenInfo;

	private String TAG = getClass().getSimpleName();
	private AlertDialog.Builder builder = null;
	private AlertDialog infoDialog = null;
	private static final int REQUEST_CODE_PERMISSION_CAMERA = 1005;
	@BindView(R.id.tv_title)
	TextView tvTitle;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_horse_lock);
		ButterKnife.bind(this);
		initView();
		initListener();
		initData();
		initService();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so both the location-service prompt and the permission check
		// repeat each time the screen returns to the foreground.
		if (!CommonUtils.isOpenLocService(this)) {
			//GPS 还没有打开
			GpsUtils.openGPSLocationHint(this);
		}
		//判断 app 是否有定位和读写权限
		getPermission();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The countdown is cancelled first so its onFinish cannot start a log upload during
		// teardown. The pending vehicle-info poll and the status runnable are removed at the end.
		timeCount.cancel();
		bikeServiceProxy.stop(this);
		closeBle();
		dismissInfoDialog();
		handler.removeMessages(HANDLER_ELECTRIC_CAR_INFORMATION);
		handler.removeCallbacks(getPowerRunnable);
	}

	private void initView() {

		// Not cancelable, so it stays up until onLockOpen, onGetDataTimeout or onDisconnect
		// dismisses it. Its isShowing state also stops a second open command from being sent while
		// one is pending.
		unlockDialog = new ProgressDialog(this);
		unlockDialog.setMessage(getString(R.string.unlocking));
		unlockDialog.setCancelable(false);

		dialogUtils = new DialogUtils(this);
		// The status text has the shape "<select_mac>=<value>,<state>". onGetKey and onDisconnect
		// rewrite tvMac in the same shape.
		tvMac.setText(String.format("%s=%s," + getString(R.string.disconnect), getString(R.string.select_mac), getString(R.string.not_scanned)));
		// 打开蓝牙
		BleUtils.openBle(this);
		// A 240 s countdown that ticks once per second. It starts when the first log chunk
		// arrives, and when it finishes it uploads what has been collected.
		timeCount = new TimeCount(240000, 1000);
		tvTitle.setText(ProductionSetting.getCustomName());
	}

	private void initListener() {


		btnBack.setOnClickListener(v -> {
			finish();

		});

		btnSearch.setOnClickListener(v -> {
			String scanMac = etScanMac.getText().toString();
			if (!BleUtils.isEnable()) {
				BleUtils.openBle(this);
				return;
			}
			// Nothing is sent if the MAC field already names the connected device. Otherwise all
			// pending handler work is cleared and the QR code is looked up again.
			if (!TextUtils.isEmpty(scanMac) && bikeServiceProxy.isConnectedDevice(scanMac)) {
				ToastUtil.showShortToast(getString(R.string.connected));
				return;
			}
			// Clearing here stops the status and vehicle-info polls so they do not keep firing
			// against the previous link.
			handler.removeCallbacksAndMessages(null);
			searchQrCode();
		});
		btnScanDevice.setOnClickListener(v -> {
			ScanDialog dialog = new ScanDialog();
			// Both MAC fields are filled before connecting. The later connection checks read
			// etScanMac, so they now refer to the picked device.
			dialog.setOnScanListener((device) -> {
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
			dialog.show(getSupportFragmentManager(), "ScanDialog");
		});

		btnScan.setOnClickListener(v -> {
			String scanMac = etScanMac.getText().toString();
			// Drops the current link before opening the scanner, so the scanned code starts a
			// fresh connection in onActivityResult.
			if (!TextUtils.isEmpty(scanMac) && bikeServiceProxy.isConnectedDevice(scanMac)) {
				bikeServiceProxy.disconnect();
			}
			handler.removeCallbacksAndMessages(null);
			toScanQrActivity();
		});

		btnModifyIp.setOnClickListener(v -> {
			// The listener is set again on every click. Refresh re-reads the firmware info, and
			// onGetFWInfoSuccess then pushes the parsed values back into the dialog.
			dialogUtils.modifyIPDialog.setOnModifyIPListener(new ModifyIPDialog.OnModifyIPListener()
			{
				@Override
				public void onRefresh() {
					bikeServiceProxy.getFwInfo();
				}

				@Override
				public void onModify(String serverIP, String serverPort, String ipMode) {
					modifyIp(serverIP, serverPort, ipMode);
				}
			});
			dialogUtils.modifyIPDialog.show(getSupportFragmentManager(), "ModifyIPDialog");
		});

		btnModifyApn.setOnClickListener(v -> {
			dialogUtils.modifyAPNDialog.setOnModifyAPNListener(new ModifyAPNDialog.OnModifyAPNListener()
			{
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


		// 开锁
		btnUnlock.setOnClickListener(v -> {
			if (isUnlock) {
				ToastUtil.showShortToast(getString(R.string.unlocked));
				return;
			}
			try {
				if (!unlockDialog.isShowing()) {
					unlockDialog.show();
					// The open command carries the current Unix time in seconds; for example,
					// 1000500 ms becomes 1000.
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
					// Sends -1 through the same open command in place of a timestamp, and the same
					// dialog waits for the reply.
					bikeServiceProxy.setOpenLock(-1);
				}
			} catch (Exception e) {
				e.printStackTrace();
				ToastUtil.showShortToast(e.getMessage());
			}
		});

		btnFwInfo.setOnClickListener(v -> {
			bikeServiceProxy.getFwInfo();
		});

		btnUpgrade.setOnClickListener(v -> {
			String scanMac = etScanMac.getText().toString();
			// Every connection check in the listeners compares against the MAC field, not against
			// whatever address is actually linked.
			if (!bikeServiceProxy.isConnectedDevice(scanMac)) {
				ToastUtil.showShortToast(getString(R.string.connect_device_first));
				return;
			}
			// A total pack count of zero means ossUtils holds no firmware package, so there is
			// nothing to send.
			if (ossUtils.upTotalPack == 0) {
				ToastUtil.showShortToast(getString(R.string.no_firmware_information));
				return;
			}
			String content = "version: " + firmwareVersion + "\r\nname: " + firmwareName;
			if (!TextUtils.isEmpty(firmwareNode)) {
				content = content + "\r\nnode: " + firmwareNode;
			}
			// Formats the stored firmware date with the pattern "yyyy年MM月dd日 HH:mm" before it goes
			// into the dialog text.
			String date = DateTimeUtil.formatDateTime(firmwareDate, "yyyy年MM月dd日 HH:mm");
			content = content + "\r\ndate: " + date;
			dialogUtils.showFwUpgradeDialog(content);
		});

		// Runs after the user confirms the upgrade dialog. Status polling is stopped first so its
		// requests do not interleave with the transfer. After a 100 ms pause the pack count, CRC,
		// device type and update key are announced, and the device then asks for packs one at a
		// time through onFwUpgradeTransmission.
		dialogUtils.setOnFwUpgradeListener(() -> {
			handler.removeCallbacks(getPowerRunnable);
			SystemClock.sleep(100);
			bikeServiceProxy.sendUpdateFirmwareCommand(ossUtils.upTotalPack, ossUtils.upCrcValue,
					deviceType, updateKey);
			Log.e(TAG, "upTotalPack => " + ossUtils.upTotalPack
					+ "\r\nupCrcValue => " + ossUtils.upCrcValue
					+ "\r\ndeviceType => " + deviceType);
		});

		btnLog.setOnClickListener(v -> {
			String mac = etScanMac.getText().toString();
			if (!bikeServiceProxy.isConnectedDevice(mac)) {
				ToastUtil.showShortToast(getString(R.string.connect_device_first));
				return;
			}
			// The flag gates onLog and is set before the request, so the first replies are kept.
			// Status polling is paused for the rest of the capture.
			isClickGetLogInfo = true;
			handler.removeCallbacks(getPowerRunnable);
			bikeServiceProxy.sendLogInfo(((byte) 0));
		});

		btnClose.setOnClickListener(v -> {
			bikeServiceProxy.shutdown();
		});
		btnGetElectricCarInformation.setOnClickListener(v ->
		{
			bikeServiceProxy.getElectricCarInformation();
		});
		btnDisconnect.setOnClickListener(v ->
		{
			// The flag must be set before the call because onDisconnect reads it when the link
			// drops.
			isClickDisconnectScooter = true;
			bikeServiceProxy.disconnect();
		});

		// 外部控制
		btnExternalControl.setOnClickListener(v -> {
			// Shows the dialog with the wheel lock controls visible. Each callback re-checks the
			// connection against etScanMac and sends its own operation code to outLockControl. The
			// device's answer is only logged by the outLockControl listener method.
			ExternalControlDialog dialog = new ExternalControlDialog();
			dialog.show(getSupportFragmentManager(), "ExternalControlDialog");
			dialog.setHideWheelLock(false);
			dialog.setOnExternalControlListener(new ExternalControlDialog.OnExternalControlListener()
			{
				@Override
				public void onBatteryUnlock() {
					String mac = etScanMac.getText().toString();
					if (!bikeServiceProxy.isConnectedDevice(mac)) {
						ToastUtil.showShortToast(getString(R.string.connect_device_first));
						return;
					}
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
		// 开车灯指令
		btnLightOn.setOnClickListener(v -> {
			bikeServiceProxy.setting(2, 0, 0, 0, 0, 0, 0, 0);
		});

		// 关车灯指令
		btnLightOff.setOnClickListener(v -> {
			bikeServiceProxy.setting(1, 0, 0, 0, 0, 0, 0, 0);
		});

	}


	private void initData() {
		// These settings are read only here, so values changed elsewhere take effect only after
		// the activity is created again.
		deviceKey = ProductionSetting.getDeviceKey();
		deviceType = ProductionSetting.getDeviceType();
		updateKey = ProductionSetting.getUpdateKey();
		firmwareVersion = ProductionSetting.getFWVersion();
		firmwareName = ProductionSetting.getFWName();
		firmwareDate = ProductionSetting.getFWDate();
		firmwareNode = ProductionSetting.getFWDesc();
		// Starts the download at once, because the QR lookups in searchQrCode and onActivityResult
		// read the map that ossUtils builds.
		download();
	}

	private void initService() {
		bikeServiceProxy = new BLEBikeServiceProxy();
		//下面三个UUID是固定值
		//服务的UUID
		bikeServiceProxy.ser = GattAttributes.UUID_SERVICE;
		//写通道的UUID
		bikeServiceProxy.write = GattAttributes.UUID_CHARACTERISTIC_WRITE;
		//通知通道的UUID
		bikeServiceProxy.notify = GattAttributes.UUID_CHARACTERISTIC_READ;
		// The service is started before the listener is attached, and the listener is what
		// receives all the connection and data callbacks below.
		bikeServiceProxy.start(this);
		bikeServiceProxy.setOnBLEListener(new OnBLEListener()
		{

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
				// Without a key the report is ignored: the code returns before sending the
				// acknowledgment, updating the text or changing isUnlock.
				if (TextUtils.isEmpty(bikeServiceProxy.getKey())) {
					ToastUtil.showShortToast(getString(R.string.get_ble_key_fail));
					return;
				}

				tvOpenInfo.setText(String.format(getString(R.string.unlock_status), String.valueOf(result), String.valueOf(timestamp)));
				// Acknowledges every open report, whether it succeeded or not.
				bikeServiceProxy.sendOpenResponse();
				if (result == 0) {
					ToastUtil.showLongToast(getString(R.string.unlocked_successfully));
				}

				if (unlockDialog.isShowing()) {
					unlockDialog.dismiss();
				}

				// Only result 0 counts as unlocked; any other result leaves the flag false.
				isUnlock = result == 0;
			}

			@Override
			public void onLockClose(int result, int minutes, long timestamp) {
				Log.d(TAG, "关锁");

				tvOpenInfo.setText(String.format(getString(R.string.Lock_status), String.valueOf(result), String.valueOf(timestamp)));
				// Close reports are acknowledged the same way, and the flag is cleared whatever
				// the result.
				bikeServiceProxy.sendCloseResponse();
				if (result == 0) {
					ToastUtil.showLongToast(getString(R.string.locked_successfully));
				}
				isUnlock = false;
			}

			@Override
			public void onBLEWriteNotify() {
				Log.d(TAG, "启动通知, 获取key");

				// Sends the stored device key. isGetKey marks the window in which a timeout counts
				// as a key failure.
				bikeServiceProxy.getOpenKey(deviceKey);
				isGetKey = true;
			}

			@SuppressLint("SetTextI18n")
			@Override
			public void onGetKey() {
				Log.d(TAG, "获取到key, 启动定时获取设备信息任务");
				tvMac.setText(String.format("%s=%s," + getString(R.string.connect), getString(R.string.select_mac), etScanMac.getText().toString()));

				isGetKey = false;
				dialogUtils.hideLoadDialog();
				Toast.makeText(ULockTestActivity.this, getString(R.string.device_connection), Toast.LENGTH_SHORT).show();
				// The runnable is removed before it is posted so a repeated onGetKey does not
				// start a second polling chain. The status request comes at 500 ms and the
				// firmware info at 1 s.
				handler.removeCallbacks(getPowerRunnable);
				handler.postDelayed(getPowerRunnable, 500);
				handler.postDelayed(() -> bikeServiceProxy.getFwInfo(), 1000);
				vgItem.setVisibility(View.VISIBLE);
			}

			@Override
			public void onGetLockStatus(int power, boolean hasOldData, long timestamp, boolean isUnlock) {

				Log.d(TAG, "获取马蹄锁状态: " + "power: " + power + ", hasOld: " + hasOldData + ", timestamp: " + timestamp
						+ ", isUnlock: " + isUnlock);

				// Power arrives in tenths of a volt; for example, 37 is shown as "3.7v".
				tvPower.setText(getString(R.string.power) + ": " + power / 10.0 + "v");
				// The device's reported state overrides the local flag.
				ULockTestActivity.this.isUnlock = isUnlock;
			}

			@Override
			public void onGetOldData(int dataType, int packCount, long timestamp) {

				Log.d(TAG, "获取旧数据");

			}

			@Override
			public void onGetDataTimeout() {
				Log.d(TAG, "onGetDataTimeout: 超时");

				dialogUtils.hideLoadDialog();
				// Clears the loading dialog in every case. The link is dropped only when the
				// timeout fell inside the key step.
				if (isGetKey) {
					bikeServiceProxy.disconnect();
					dialogUtils.showHint(getString(R.string.failed_to_get_the_key));
				}
				// A visible unlock dialog means an open command got no reply, so the dialog is
				// closed and a timeout toast is shown.
				if (unlockDialog.isShowing()) {
					unlockDialog.dismiss();
					ToastUtil.showShortToast(getString(R.string.unlock_timeout));
				}
			}

			@Override
			public void onGetFWInfoSuccess(String fwInfo) {

				Log.d(TAG, "读取固件信息完毕: " + fwInfo);
				// The reply is a comma-separated list of KEY:value items. For example,
				// "IP:host,PORT:9000" gives the keys IP and PORT with the values host and 9000.
				String[] split = fwInfo.split(",");
				StringBuffer fw = new StringBuffer();
				StringBuilder otherFw = new StringBuilder();
				fw.append(getString(R.string.fw_info)).append("\n");
				try {
					for (String item : split) {
						String[] kv = item.split(":");
						String key = "";
						String value = "";
						// "APN:" splits into a single element because String.split drops trailing
						// empty strings, so its value stays "". "A:b:c" keeps only b as the value.
						if (kv.length == 1) {
							key = kv[0];
						} else {
							key = kv[0];
							value = kv[1];
						}
						// USER, PW and APNMODE are stored for the APN dialog but are not in the
						// main list below, so they land in otherFw.
						if ("USER".equals(key)) {
							user = value;
						} else if ("PW".equals(key)) {
							pw = value;
						} else if ("APNMODE".equals(key)) {
							apnMode = value;
						}

						// Main keys appear first, one per line. All other items are appended after
						// them, joined by a full-width comma.
						if ("APN".equals(key)
								|| "IP".equals(key)
								|| "IPMODE".equals(key)
								|| "ICCID".equals(key)
								|| "IMEI".equals(key)
								|| "PORT".equals(key)
								|| "VERSION".equals(key)) {
							fw.append(item).append("\t\n");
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
							otherFw.append(item).append("，");
						}
					}
					fw.append(otherFw);
					txFwInfo.setText(fw);
					// Pushes the parsed values into both dialogs so they show the device's current
					// settings. A key missing from this reply keeps whatever value the field held
					// before.
					if (dialogUtils.modifyIPDialog != null) {
						dialogUtils.modifyIPDialog.syncIp(ip, port, ipMode);
					}
					if (dialogUtils.modifyAPNDialog != null) {
						dialogUtils.modifyAPNDialog.syncAPN(apn, user, pw, apnMode);
					}
				} catch (Exception e) {
					// Any exception during parsing falls back to showing the raw string.
					txFwInfo.setText(fwInfo);
				}
			}

			@Override
			public void onGetFWInfoPack(int currentPack, int totalPacks) {
				Log.d(TAG, "正在读取固件信息: " + "totalPack = " + totalPacks + ", currentPack = " + currentPack);
				// Firmware info arrives in packs. Each callback asks for currentPack + 1, so the
				// chain continues until the device stops answering, and the text shows progress
				// such as "2/5".
				bikeServiceProxy.sendGetFirmwareInfoDetail(currentPack + 1, deviceType);
				txFwInfo.setText(currentPack + "/" + totalPacks);
			}

			@Override
			public void onFwUpgradeTransmission(int currentPack, int deviceType) {
				Log.d(TAG, "正在升级固件: " + "totalPack = " + ossUtils.upTotalPack + ", currentPack = "
						+ currentPack + ", deviceType = " + deviceType);
				// The device names the pack index it wants, and that entry of upAllPack is sent.
				// The progress dialog is updated against the full pack count.
				byte[][] upAllPack = ossUtils.upAllPack;
				bikeServiceProxy.sendFwUpdatePackCommand(currentPack, upAllPack[currentPack]);
				dialogUtils.showFwProgressDialog(currentPack, upAllPack.length);
				// For any pack but the last, the upgrade dialog is shown again if it was hidden.
				if (currentPack != upAllPack.length - 1 && !dialogUtils.firmwareUpgradDialog.isShowing()) {
					dialogUtils.firmwareUpgradDialog.show();
				} else {
					if (currentPack == upAllPack.length - 1) {
						// The end-upgrade command goes out 200 ms after the last pack, and it is
						// posted again for every last-pack callback.
						handler.postDelayed(() -> bikeServiceProxy.sendEndUpgradeMode(), 200);
						// The dialog's visibility shows whether the last pack has already been
						// handled. The first time, the dialog is visible, so it is dismissed, a
						// progress message is shown and a reconnect is scheduled 10 s later.
						// Repeats find it hidden and only log.
						if (!dialogUtils.firmwareUpgradDialog.isShowing()) {

							Log.d(TAG, "最后一包重复回调, 忽略");
						} else {

							dialogUtils.firmwareUpgradDialog.dismiss();
							showProgress(getString(R.string.please_wait_while_upgrading));
							Message message = Message.obtain();
							message.what = CONNECTION_BLE;
							handler.sendMessageDelayed(message, 10000);
						}
					}
				}
			}

			@Override
			public void onLockInfoModify(int pack, int deviceType) {
				Log.d(TAG, "锁信息修改: " + "pack = " + pack + ", deviceType = " + deviceType);
				// The device asks for a pack index, and the pack is sent only if that index
				// exists.
				if (modifyPacks.length > pack) {
					bikeServiceProxy.sendFwUpdatePackCommand(pack, modifyPacks[pack]);
				}
				// On the last index a success toast is shown and the firmware info is read again
				// after 2 s, so the dialogs sync through onGetFWInfoSuccess.
				if (modifyPacks.length - 1 == pack) {
					ToastUtil.showShortToast(getString(R.string.modify_success));
					handler.postDelayed(() -> bikeServiceProxy.getFwInfo(), 2000);
				}
			}


			@Override
			public void serviceNoFind() {
				Log.d(TAG, "服务未发现");
				// With the service missing the commands cannot be written, so a hint is shown and
				// the link is dropped.
				dialogUtils.showHint(getString(R.string.service_no_found));
				bikeServiceProxy.disconnect();
			}

			@Override
			public void transmissionTotalGear(int result) {

			}

			@Override
			public void transmissionGearValue(int result) {

			}

			@Override
			public void transmissionGearValueTwo(int result) {

			}

			@Override
			public void transmissionLiftGear(int result) {

			}

			@Override
			public void transmissionCurrentGear(int gear) {

			}

			@Override
			public void transmissionStatusReport(int backVoltage, int forwardVoltage, int currentGear, int gearStatus) {

			}

			@Override
			public void transmissionSwitchGear(int result) {

			}

			@Override
			public void transmissionThreshold(int result) {

			}

			@Override
			public void fineAdjustmentGear(int result) {

			}

			@Override
			public void onLog(byte[] bytes) {
				// The bytes are decoded with the platform's default charset.
				String log = new String(bytes);

				Log.e(TAG, "日志接收 => " + log);

				// Chunks are kept only while a capture started by the log button is active, each
				// on its own line.
				if (!TextUtils.isEmpty(log) && isClickGetLogInfo) {
					if (logInfo == null) {
						logInfo = new StringBuffer();
					}
					logInfo.append(log);
					logInfo.append("\r\n");
				}
				// Only the first non-empty chunk of a capture opens the dialog and starts the 240
				// s countdown; later chunks just append while the dialog is showing.
				if (!dialogUtils.logDialog.isShowing() && isClickGetLogInfo
						&& !TextUtils.isEmpty(logInfo)) {
					timeCount.start();
					dialogUtils.logDialog.show();
				}
			}

			@Override
			public void outLockControl(int operationType, int returnStatus) {
				Log.d(TAG, "外部控制   操作类型 => " + operationType);
				Log.d(TAG, "外部控制   返回状态 => " + returnStatus);
			}

			@Override
			public void setting(int operationType) {
				Log.d(TAG, "设置指令   操作类型 => " + operationType);
			}
			@Override
			public void getElectricCarInformation(int remainingPower, int currentMode, int speed,
												  int kilometersRidden, int remainingMileage) {
				// An unknown mode value falls back to the medium-speed label.
				String currentModeShow = getString(R.string.medium_speed);
				switch (currentMode) {
					case 1:
						currentModeShow = getString(R.string.low_speed);
						break;
					case 2:
						currentModeShow = getString(R.string.medium_speed);
						break;
					case 3:
						currentModeShow = getString(R.string.high_speed);
						break;
					default:
						break;
				}
				StringBuilder sb = new StringBuilder();
				// Speed arrives in tenths of a km/h, so 125 becomes 12.5 km/h. Both mileages
				// arrive in hundredths of a km, so 1234 becomes 12.34 km.
				sb.append(getString(R.string.battery_percentage) + ": " + remainingPower + "%\n")
						.append(getString(R.string.current_mode) + ": " + currentModeShow + "\n")
						.append(getString(R.string.current_speed) + ": " + speed / 10.0 + "km/h" + "\n")
						.append(getString(R.string.riding_mileage) + ": " + kilometersRidden / 100.0 + "km" + "\n")
						.append(getString(R.string.remaining_mileage) + ": " + remainingMileage / 100.0 + "km");
				showElectricCarInformation(sb);
			}


			@SuppressLint("SetTextI18n")
			@Override
			public void onDisconnect() {
				Log.d(TAG, "断开连接");
				// tvMac is reset to the disconnected shape with an empty MAC.
				tvMac.setText(String.format("%s=%s,"+getString(R.string.disconnect), getString(R.string.select_mac), ""));


				// Clears all per-connection state so the next connection starts from scratch.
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
				// Stops status polling and hides the command panel, so commands cannot be tapped
				// without a link.
				handler.removeCallbacks(getPowerRunnable);
				vgItem.setVisibility(View.GONE);
			}

		});
	}


	private void download() {
		ossUtils.downloadFile(new OssUtils.OnOssFileDownloadListener()
		{

			@Override
			public void onSuccess() {
				Log.d(TAG, "下载成功");

				dialogUtils.hideLoadDialog();
				ToastUtil.showShortToast(getString(R.string.download_success));
				tvFile.setText(getString(R.string.qr_file) + getString(R.string.downloaded));
			}

			@Override
			public void onStart() {
				Log.d(TAG, "开始下载");
				dialogUtils.showLoadDialog(getString(R.string.download));

			}

			@Override
			public void onError(Throwable e) {
				Log.d(TAG, "下载失败");
				tvFile.setText(getString(R.string.qr_file) + getString(R.string.not_downloaded));
				dialogUtils.hideLoadDialog();
				String content = getString(R.string.hint_download_fail);
				// The message is chosen in this order: no network, then a failed ping, then a
				// FileException's own message, then the generic text.
				if (!NetworkUtils.isConnected()) {
					content = getString(R.string.please_turn_on_cellular_data_or_wifi);
				} else if (!NetworkUtils.isAvailableByPing()) {
					content = getString(R.string.the_network_environment_is_not_good);
				} else if (e instanceof FileException) {
					content = e.getMessage();
				}
				// The dialog's only button retries the whole download.
				new AlertDialog.Builder(ULockTestActivity.this)
						.setPositiveButton(R.string.confirm, (dialog, which) -> {
							download();
						})
						.setMessage(content).create().show();
			}

		});
	}


	/**
	 * 修改ip
	 *
	 * @param serverIP   IP地址
	 * @param serverPort 端口
	 */
	@SuppressLint("DefaultLocale")
	final void modifyIp(String serverIP, String serverPort, String ipMode) {
		// For example, host, 9000 and 1 give "IP:host,PORT:9000,IPMODE:1,", the same KEY:value
		// list shape that onGetFWInfoSuccess parses.
		String settings = String.format("IP:%s,PORT:%s,IPMODE:%s,", serverIP, serverPort, ipMode);
		// unPack splits the text into packs and computes a CRC. Only the count and the CRC are
		// sent now; the packs are kept in modifyPacks until the device asks for them through
		// onLockInfoModify.
		DataUtils.Pack unpack = DataUtils.unPack(settings);
		int totalPack = unpack.totalPack;
		int crcValue = unpack.crc;
		modifyPacks = unpack.pack;
		bikeServiceProxy.sendConfigModifyCommand(totalPack, crcValue, deviceType);
		// Pauses the calling thread for 100 ms after the command is announced.
		SystemClock.sleep(100);

	}

	/**
	 * 修改apn
	 *
	 * @param apn
	 */
	@SuppressLint("DefaultLocale")
	final void modifyApn(String apn, String user, String pw, String apnMode) {
		// Uses the same scheme as modifyIp, with the APN keys that onGetFWInfoSuccess reads back.
		String settings = String.format("APN:%s,USER:%s,PW:%s,APNMODE:%s,", apn, user, pw, apnMode);
		Log.d(TAG, "modify apn: " + settings);
		DataUtils.Pack unpack = DataUtils.unPack(settings);
		int totalPack = unpack.totalPack;
		int crcValue = unpack.crc;
		modifyPacks = unpack.pack;
		bikeServiceProxy.sendConfigModifyCommand(totalPack, crcValue, deviceType);
	}


	/**
	 * @功能：显示电动车信息
	 */
	private void showElectricCarInformation(StringBuilder sb) {

		// There are three cases: no builder yet, so the dialog is built, shown and the poll
		// started; built but hidden, so it is re-shown with the new text; or already showing, so
		// only the text is replaced.
		if (builder == null) {
			builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.get_electric_car_information));
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The poll is stopped before dismissing so no further replies reopen the
					// dialog.
					handler.removeMessages(HANDLER_ELECTRIC_CAR_INFORMATION);
					dialog.dismiss();
					dismissInfoDialog();
				}
			});
			builder.setMessage(sb.toString());
			infoDialog = builder.create();
			infoDialog.show();
			// The 1 s poll starts only when the dialog is first built, not when it is shown again.
			handler.sendEmptyMessageDelayed(HANDLER_ELECTRIC_CAR_INFORMATION, 1000);

		} else if (!infoDialog.isShowing()) {
			infoDialog.setMessage(sb.toString());
			infoDialog.show();
		} else {
			infoDialog.setMessage(sb.toString());
		}

	}


	/**
	 * Clearing the builder makes the next vehicle-info reply build a new dialog, and that restarts
	 * the poll.
	 */
	private void dismissInfoDialog() {
		if (infoDialog != null) {
			if (infoDialog.isShowing()) {
				infoDialog.dismiss();
			}
			infoDialog = null;
			builder = null;
		}
	}

	/**
	 * 关闭蓝牙
	 */
	private void closeBle() {
		// Tells the device to stop sending logs, drops the buffer, then disconnects. It runs after
		// any upload reply and in onDestroy.
		bikeServiceProxy.sendNoLogInfo();
		logInfo = null;
		bikeServiceProxy.disconnect();
	}

	/**
	 * Times a log capture. Each tick updates the remaining-time label in the log dialog, and the
	 * finish uploads the collected log.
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
			// For example, millisUntilFinished = 125000 gives minutes = 2 and seconds = 5, shown as
			// "02:05". The fixed leading "0" is enough because the countdown never exceeds 240 s.
			minutes = millisUntilFinished / 1000 / 60;
			seconds = millisUntilFinished / 1000 % 60;
			dialogUtils.logInfoTimeTv.setText(getString(R.string.the_remaining_time) + " 0" + minutes + ":"
					+ ((seconds < 10) ? ("0" + seconds) : seconds));
		}

		@Override
		public void onFinish() {

			upload();
		}

		@SuppressLint("SetTextI18n")
		private void upload() {
			//隐藏dialog
			dialogUtils.logDialog.dismiss();
			// The flag is cleared first so chunks arriving during the upload are not appended.
			isClickGetLogInfo = false;
			// An empty log only shows a toast; nothing is uploaded and the BLE link stays up.
			if (logInfo.length() > 0) {
				LogUpgradeUtils.uploadLogFile(ossUtils, logInfo.toString(), new LogUpgradeUtils.onLogUpgradeListener()
				{
					@Override
					public void onProgress(String progress) {
					}

					@Override
					public void onSuccess(BaseBean baseBean) {
						// Posts UPLOAD_LOG_SUCCESS so the progress view closes on the main thread.
						// A data value whose text is "1.0" is reported as success, and anything
						// else as a failed upload.
						Message message = new Message();
						message.what = UPLOAD_LOG_SUCCESS;
						handler.sendMessage(message);
						if (baseBean.getData().toString().equals("1.0")) {
							ToastUtil.showShortToast(getString(R.string.log_file_upload_succeeded));
						} else {
							ToastUtil.showShortToast(getString(R.string.log_file_upload_fail));
						}
						// Closes the BLE link after any server reply, whether it reported success
						// or not.
						closeBle();
					}

					@Override
					public void onError(Throwable throwable) {
						dismissProgress();
						Message message = new Message();
						message.what = UPLOAD_LOG_FAIL;
						handler.sendMessage(message);
						Log.e(TAG, "日志上传失败");
						// Retrying calls upload again on the same logInfo. The capture flag is
						// already clear, so the content does not grow between attempts.
						new AlertDialog.Builder(ULockTestActivity.this)
								.setPositiveButton(R.string.confirm, (dialog, which) -> {
									upload();
								})
								.setMessage(getString(R.string.upload_fail)).create().show();
					}

					@Override
					public void onStart() {
					}

				});
				Log.e(TAG, logInfo.toString());
			} else
				ToastUtil.showShortToast(getString(R.string.log_empty));
		}
	}

	/**
	 * Requests the lock status and reposts itself every 60 s. onGetKey starts it, and it is
	 * removed on disconnect, upgrade, log capture, search, scan and destroy.
	 */
	private Runnable getPowerRunnable = new Runnable()
	{
		@Override
		public void run() {
			bikeServiceProxy.getLockStatus();
			handler.postDelayed(this, 60 * 1000);
		}
	};

	private void searchQrCode() {


		// The trimmed code must exactly match a key in the downloaded map.
		String qrCode = etQrCode.getText().toString().trim();

		HashMap<String, XmDevice> macNumMap = ossUtils.getMacNumMap();
		boolean isFound = false;
		XmDevice xmDevice = macNumMap.get(qrCode);
		if (xmDevice != null) {
			isFound = true;
			etScanMac.setText(xmDevice.getMac().trim());
			etQrContent.setText(xmDevice.getId());
			if (bikeServiceProxy.isConnectedDevice(xmDevice.getMac())) {
				ToastUtil.showShortToast(getString(R.string.connected));
			} else {
				bikeServiceProxy.connect(xmDevice.getMac().trim());
				dialogUtils.showLoadDialog();
			}
		}

		// An empty field or an unknown code both end in the not-found toast.
		if (!isFound) {
			Toast.makeText(this, getString(R.string.no_found_device), Toast.LENGTH_SHORT).show();
		}

	}

	private void toScanQrActivity() {
		// When the camera permission is missing, this call only requests it and does not open the
		// scanner.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
				PackageManager.PERMISSION_GRANTED) {
			Log.i(TAG, "getPermission: 没有照相权限");
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
					REQUEST_CODE_PERMISSION_CAMERA);
		} else {
			Intent intent = new Intent(ULockTestActivity.this, CaptureActivity.class);
			// Request code 1002 is the one onActivityResult checks for.
			startActivityForResult(intent, 1002);
		}
	}

	private void getPermission() {
		//定位权限
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
				PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2);
			Log.i(TAG, "getPermission: APP 没有定位权限");
		} else {
			Log.i(TAG, "getPermission: APP 有定位权限");
		}
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// Storage permission is requested only when Android reports that no rationale needs to
			// be shown.
			if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
						Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
			}
		} else {
			//有文件读写的权限
			Log.i(TAG, "uploadLogFile: 有读写权限");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only results that come back from the scanner with RESULT_OK are handled.
		if (requestCode == 1002 && resultCode == RESULT_OK) {
			String qrContent = data.getStringExtra("extra_scan_content");
			if (TextUtils.isEmpty(qrContent)) {
				dialogUtils.showHint(getString(R.string.qr_code_empty));
				return;
			}
			// The raw content is shown in etQrContent, and the parsed code is used as the map key
			// and stored in etQrCode.
			String qrCode = QRUtils.parseQRContent(qrContent);
			etQrContent.setText(qrContent);
			etQrCode.setText(qrCode);
			HashMap<String, XmDevice> macNumMap = ossUtils.getMacNumMap();
			// An empty map means the download has not yet produced any entries, so no lookup is
			// tried.
			if (macNumMap.isEmpty()) {
				dialogUtils.showHint(getString(R.string.no_qr_code_file_downloaded));
				return;
			}
			XmDevice xmDevice = macNumMap.get(qrCode);
			if (xmDevice != null) {
				etScanMac.setText(xmDevice.getMac());
				if (bikeServiceProxy.isConnectedDevice(xmDevice.getMac())) {
					ToastUtil.showShortToast(getString(R.string.connected));
				} else {
					bikeServiceProxy.connect(xmDevice.getMac());
					dialogUtils.showLoadDialog();
				}
			} else {
				dialogUtils.showHint(getString(R.string.no_associated_device_found));
			}
		}
	}

}
