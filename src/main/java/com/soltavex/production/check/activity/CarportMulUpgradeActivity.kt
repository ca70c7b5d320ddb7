/*
 * Runs firmware upgrades on up to four carport lock devices at once, one slot per numbered group
 * of views. On creation it loads the stored settings and starts one ossUtils download, which
 * supplies both the firmware file and the QR lookup table. A slot gets its address from the BLE
 * scan dialog, from a QR code looked up in that table, or from typing. connectN then builds a
 * CarportSession with the slot's key field, stores it in sessionN and reads the lock version once
 * the session is ready. The upgrade button runs a CarportUpgradeTask on that session, and its
 * callbacks and the session's disconnect keep the upgrading set current, which back navigation
 * checks before leaving.
 */
package com.soltavex.production.check.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.blankj.utilcode.constant.PermissionConstants
import com.blankj.utilcode.util.PermissionUtils
import com.google.zxing.client.android.activity.CaptureActivity
import com.soltavex.production.check.R
import com.soltavex.production.check.dialog.Device
import com.soltavex.production.check.dialog.ScanDialog
import com.soltavex.production.check.exception.FileException
import com.soltavex.production.check.utils.DialogUtils
import com.soltavex.production.check.utils.OssUtils
import com.soltavex.production.check.utils.ProductionSetting
import com.soltavex.production.check.utils.QRUtils
import com.soltavex.production.check.utils.ToastUtil
import com.soltavex.support.ble.core.ISession
import com.soltavex.support.ble.core.IResp
import com.soltavex.support.ble.core.ISessionCall
import com.soltavex.support.ble.core.SessionCallback
import com.soltavex.support.ble.protocol.carport.model.CarportLockInfoResult
import com.soltavex.support.ble.rover.CommandManager
import com.soltavex.support.ble.session.SimpleSessionListener
import com.soltavex.support.ble.session.sub.CarportSession
import com.soltavex.support.ble.task.OnProgressListener
import com.soltavex.support.ble.task.Progress
import com.soltavex.support.ble.task.carport.CarportUpgradeTask

/**
 * Each slot N, from 1 to 4, has its own views et_mac_N, et_key_N, tv_info_N and tv_progress_N, its
 * own sessionN field and request code 100N. The four blocks of handlers differ only in these names
 * and in the number they add to or remove from upgrading.
 */
class CarportMulUpgradeActivity : AppCompatActivity() {

    /**
     * Created in initView, which onCreate runs before initData, so the download error callback and
     * onActivityResult can already use it.
     */
    private lateinit var dialogUtils: DialogUtils

    /**
     * Read once in initData and passed unchanged to every session builder and every upgrade task.
     */
    private var updateKey = ""
    /**
     * Stored as a hex string: the session builders get the text, while the upgrade task gets
     * deviceTypeInt, the same value parsed as a number.
     */
    private var deviceType = ""
    /**
     * Parsed from deviceType in base 16, so "1A" becomes 26 and "10" becomes 16.
     */
    var deviceTypeInt = 0
    /**
     * Loaded in initData. firmwareVersion also becomes the page title, but only when it is
     * non-empty.
     */
    private var firmwareVersion: String? = null
    private var firmwareName: String? = null
    private var firmwareDate: Long = 0
    private var firmwareNode: String? = null
    /**
     * The slots whose upgrade is running: progress on a slot adds it, and its completion, failure
     * or disconnect removes it. onBackPressed asks for confirmation only while one is left.
     */
    private val upgrading = HashSet<Int>()
    /**
     * True while any slot number remains in upgrading. onBackPressed reads it to decide whether to
     * ask for confirmation.
     */
    val isUpgrade: Boolean
        get() = upgrading.isNotEmpty()
    /**
     * Each slot field holds only the latest session built for it. connect disconnects the old one
     * before replacing it, because onDestroy can only reach the sessions still held here.
     */
    var session1: ISession? = null
    var session2: ISession? = null
    var session3: ISession? = null
    var session4: ISession? = null
    /**
     * One instance holds both the downloaded firmware file, which the upgrade buttons read, and
     * the MAC lookup map, which onActivityResult reads.
     */
    val ossUtils = OssUtils(false)
    private val TAG = "MulUpgradeActivity"

    /**
     * The order matters: initView creates dialogUtils before initData may show a hint through it,
     * and initData fills the key fields before any listener can read them back.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mul_upgrade)
        initView()
        initData()
        initListener()
    }

    /**
     * Releases each slot's current session when the screen is destroyed. A session that connectN
     * replaced earlier was already disconnected at that time.
     */
    override fun onDestroy() {
        super.onDestroy()
        session1?.disConnect()
        session2?.disConnect()
        session3?.disConnect()
        session4?.disConnect()
    }


    private fun initView() {
        dialogUtils = DialogUtils(this)
    }

    private fun initData() {
        // The same stored device key pre-fills all four key fields. Each slot reads its own field
        // again at connect time, so editing one slot's key does not change the others.
        val deviceKey = ProductionSetting.getDeviceKey()
        deviceType = ProductionSetting.getDeviceTypeString()
        // toInt(16) throws NumberFormatException on an empty or non-hex string, which would abort
        // onCreate before any listener is set.
        deviceTypeInt = deviceType.toInt(16)
        updateKey = ProductionSetting.getUpdateKey()
        firmwareVersion = ProductionSetting.getFWVersion()
        firmwareName = ProductionSetting.getFWName()
        // The !! makes a null stored date throw NullPointerException here, so the stored settings
        // must hold a firmware date before this screen opens.
        firmwareDate = ProductionSetting.getFWDate()!!
        firmwareNode = ProductionSetting.getFWDesc()
        if (!TextUtils.isEmpty(firmwareVersion)) {
            findViewById<TextView>(R.id.tv_title).text = firmwareVersion
        }

        findViewById<EditText>(R.id.et_key_1).setText(deviceKey)
        findViewById<EditText>(R.id.et_key_2).setText(deviceKey)
        findViewById<EditText>(R.id.et_key_3).setText(deviceKey)
        findViewById<EditText>(R.id.et_key_4).setText(deviceKey)

        // A failure is shown. The upgrade buttons read ossUtils.fwFile and the QR lookup reads
        // getMacNumMap, so both depend on this download having finished.
        ossUtils.downloadFile(object : OssUtils.OnOssFileDownloadListener {
            override fun onStart() {
                Log.d(TAG, "开始下载")
            }

            override fun onSuccess() {
                Log.d(TAG, "下载成功")
            }

            override fun onError(e: Throwable?) {
                Log.d(TAG, "下载失败")
                // A FileException's own message is shown as it is. Any other error, including a
                // null one, falls back to the generic download-failed text.
                dialogUtils.showHint(if (e is FileException) e.message else getString(R.string.fw_file_download_failed))
            }

        })
    }

    /**
     * Wires four identical sets of buttons. The slot number of each button decides which EditText,
     * session field, request code and upgrading entry it uses.
     */
    private fun initListener() {
        findViewById<ImageButton>(R.id.btn_back).setOnClickListener {
            onBackPressed()
        }
        // Scan path: the picked device's address is written into the slot's MAC field, so a later
        // tap on Connect reuses the same address.
        findViewById<Button>(R.id.btn_scan_1).setOnClickListener {
            val dialog = ScanDialog()
            dialog.setOnScanListener(object : ScanDialog.OnScanListener {
                override fun onChoose(device: Device) {
                    // Drops the slot's current link as soon as a device is picked. It stays
                    // dropped even when connect1 then stops because the key field is empty.
                    session1?.disConnect()
                    val btDevice = device.getDevice()
                    findViewById<EditText>(R.id.et_mac_1).setText(btDevice.address)
                    connect1(btDevice.address)
                }
            })
            dialog.show(supportFragmentManager, "ScanDialog")
        }
        findViewById<Button>(R.id.btn_scan_2).setOnClickListener {
            val dialog = ScanDialog()
            dialog.setOnScanListener(object : ScanDialog.OnScanListener {
                override fun onChoose(device: Device) {
                    session2?.disConnect()
                    val btDevice = device.getDevice()
                    findViewById<EditText>(R.id.et_mac_2).setText(btDevice.address)
                    connect2(btDevice.address)
                }
            })
            dialog.show(supportFragmentManager, "ScanDialog")
        }
        findViewById<Button>(R.id.btn_scan_3).setOnClickListener {
            val dialog = ScanDialog()
            dialog.setOnScanListener(object : ScanDialog.OnScanListener {
                override fun onChoose(device: Device) {
                    session3?.disConnect()
                    val btDevice = device.getDevice()
                    findViewById<EditText>(R.id.et_mac_3).setText(btDevice.address)
                    connect3(btDevice.address)
                }
            })
            dialog.show(supportFragmentManager, "ScanDialog")
        }
        findViewById<Button>(R.id.btn_scan_4).setOnClickListener {
            val dialog = ScanDialog()
            dialog.setOnScanListener(object : ScanDialog.OnScanListener {
                override fun onChoose(device: Device) {
                    session4?.disConnect()
                    val btDevice = device.getDevice()
                    findViewById<EditText>(R.id.et_mac_4).setText(btDevice.address)
                    connect4(btDevice.address)
                }
            })
            dialog.show(supportFragmentManager, "ScanDialog")
        }

        // QR path: the slot is disconnected before the camera opens, so it stays disconnected if
        // the scan is cancelled or fails. The request code 1001 tells onActivityResult which slot
        // the result belongs to.
        findViewById<Button>(R.id.btn_qr_1).setOnClickListener {
            session1?.disConnect()
            toScanQrActivity(1001)
        }
        findViewById<Button>(R.id.btn_qr_2).setOnClickListener {
            session2?.disConnect()
            toScanQrActivity(1002)
        }
        findViewById<Button>(R.id.btn_qr_3).setOnClickListener {
            session3?.disConnect()
            toScanQrActivity(1003)
        }
        findViewById<Button>(R.id.btn_qr_4).setOnClickListener {
            session4?.disConnect()
            toScanQrActivity(1004)
        }

        // Connect path: uses whatever address is typed in the MAC field. An empty address is
        // ignored without a message, while an empty key is reported by connect1.
        findViewById<Button>(R.id.btn_connect_1).setOnClickListener {
            val address = findViewById<EditText>(R.id.et_mac_1).text.toString()
            if (TextUtils.isEmpty(address)) {
                return@setOnClickListener
            }
            connect1(address)
        }
        findViewById<Button>(R.id.btn_connect_2).setOnClickListener {
            val address = findViewById<EditText>(R.id.et_mac_2).text.toString()
            if (TextUtils.isEmpty(address)) {
                return@setOnClickListener
            }
            connect2(address)
        }
        findViewById<Button>(R.id.btn_connect_3).setOnClickListener {
            val address = findViewById<EditText>(R.id.et_mac_3).text.toString()
            if (TextUtils.isEmpty(address)) {
                return@setOnClickListener
            }
            connect3(address)
        }
        findViewById<Button>(R.id.btn_connect_4).setOnClickListener {
            val address = findViewById<EditText>(R.id.et_mac_4).text.toString()
            if (TextUtils.isEmpty(address)) {
                return@setOnClickListener
            }
            connect4(address)
        }

        // Only disconnects: the session object stays in session1, so the Upgrade button still
        // finds it non-null and a later connect1 replaces it.
        findViewById<Button>(R.id.btn_disconnect_1).setOnClickListener {
            session1?.disConnect()
        }
        findViewById<Button>(R.id.btn_disconnect_2).setOnClickListener {
            session2?.disConnect()
        }
        findViewById<Button>(R.id.btn_disconnect_3).setOnClickListener {
            session3?.disConnect()
        }
        findViewById<Button>(R.id.btn_disconnect_4).setOnClickListener {
            session4?.disConnect()
        }

        // session1 is null until connect1 has run with a non-empty key, and the tap then does
        // nothing. Each tap starts a new task on the current session.
        findViewById<Button>(R.id.btn_upgrade_1).setOnClickListener {
            // The arguments go in this order: session, firmware file, parsed device type and
            // update key. start() begins the transfer, and the listener below reports only on slot
            // 1's views.
            CarportUpgradeTask(
                session1 ?: return@setOnClickListener,
                ossUtils.fwFile,
                deviceTypeInt,
                updateKey,
                object : OnProgressListener<Boolean> {
                    override fun onComplete(result: Boolean) {
                        // true shows success, and false shows the same unsuccessful text that
                        // errors use. In either case the slot leaves upgrading.
                        findViewById<TextView>(R.id.tv_progress_1).setText(if (result) R.string.success else R.string.upgrade_unsuccessful)
                        upgrading.remove(1)
                    }

                    // For example, with finishPack 30 and totalPack 120 the line starts with
                    // pack=30/120, followed by the percent and speed values the task reports.
                    // Because upgrading is a set, adding 1 on every report still leaves a single
                    // entry.
                    override fun onProgress(progress: Progress) {
                        findViewById<TextView>(R.id.tv_progress_1).text =
                            "pack=${progress.finishPack}/${progress.totalPack}, " +
                                    "percent=${progress.percent}%, " +
                                    "speed=${progress.speed}b/s"
                        // Marking the slot here makes back navigation ask for confirmation.
                        upgrading.add(1)
                    }

                    // An error from the task is shown in place of the progress.
                    override fun onStatusChanged(status: Int, e: Throwable?) {
                        // A status change without an exception leaves both the progress text and
                        // the upgrading mark as they were.
                        if (e != null) {
                            findViewById<TextView>(R.id.tv_progress_1).text =
                                getString(R.string.upgrade_unsuccessful) + ": " + e.message
                            upgrading.remove(1)
                        }
                    }
                }).start()
        }

        // Same flow as slot 1, bound to session2, tv_progress_2 and upgrading entry 2. A null
        // session2 returns before any task is created.
        findViewById<Button>(R.id.btn_upgrade_2).setOnClickListener {
            CarportUpgradeTask(
                session2 ?: return@setOnClickListener,
                ossUtils.fwFile,
                deviceTypeInt,
                updateKey,
                object : OnProgressListener<Boolean> {
                    override fun onComplete(result: Boolean) {
                        findViewById<TextView>(R.id.tv_progress_2).setText(if (result) R.string.success else R.string.upgrade_unsuccessful)
                        upgrading.remove(2)
                    }

                    override fun onProgress(progress: Progress) {
                        findViewById<TextView>(R.id.tv_progress_2).text =
                            "pack=${progress.finishPack}/${progress.totalPack}, " +
                                    "percent=${progress.percent}%, " +
                                    "speed=${progress.speed}b/s"
                        // Adding 2 again on every report is harmless, because the set keeps a
                        // single entry.
                        upgrading.add(2)
                    }

                    // Only a non-null exception ends the slot's upgrade mark. The status code
                    // itself is never inspected.
                    override fun onStatusChanged(status: Int, e: Throwable?) {
                        if (e != null) {
                            findViewById<TextView>(R.id.tv_progress_2).text =
                                getString(R.string.upgrade_unsuccessful) + ": " + e.message
                            upgrading.remove(2)
                        }
                    }
                }).start()
        }
        // Same flow as slot 1, bound to session3, tv_progress_3 and upgrading entry 3.
        findViewById<Button>(R.id.btn_upgrade_3).setOnClickListener {
            CarportUpgradeTask(
                session3 ?: return@setOnClickListener,
                ossUtils.fwFile,
                deviceTypeInt,
                updateKey,
                object : OnProgressListener<Boolean> {
                    override fun onComplete(result: Boolean) {
                        findViewById<TextView>(R.id.tv_progress_3).setText(if (result) R.string.success else R.string.upgrade_unsuccessful)
                        upgrading.remove(3)
                    }

                    override fun onProgress(progress: Progress) {
                        findViewById<TextView>(R.id.tv_progress_3).text =
                            "pack=${progress.finishPack}/${progress.totalPack}, " +
                                    "percent=${progress.percent}%, " +
                                    "speed=${progress.speed}b/s"
                        upgrading.add(3)
                    }

                    override fun onStatusChanged(status: Int, e: Throwable?) {
                        if (e != null) {
                            findViewById<TextView>(R.id.tv_progress_3).text =
                                getString(R.string.upgrade_unsuccessful) + ": " + e.message
                            upgrading.remove(3)
                        }
                    }
                }).start()
        }
        // Same flow as slot 1, bound to session4, tv_progress_4 and upgrading entry 4.
        findViewById<Button>(R.id.btn_upgrade_4).setOnClickListener {
            CarportUpgradeTask(
                session4 ?: return@setOnClickListener,
                ossUtils.fwFile,
                deviceTypeInt,
                updateKey,
                object : OnProgressListener<Boolean> {
                    override fun onComplete(result: Boolean) {
                        findViewById<TextView>(R.id.tv_progress_4).setText(if (result) R.string.success else R.string.upgrade_unsuccessful)
                        upgrading.remove(4)
                    }

                    override fun onProgress(progress: Progress) {
                        findViewById<TextView>(R.id.tv_progress_4).text =
                            "pack=${progress.finishPack}/${progress.totalPack}, " +
                                    "percent=${progress.percent}%, " +
                                    "speed=${progress.speed}b/s"
                        upgrading.add(4)
                    }

                    override fun onStatusChanged(status: Int, e: Throwable?) {
                        if (e != null) {
                            findViewById<TextView>(R.id.tv_progress_4).text =
                                getString(R.string.upgrade_unsuccessful) + ": " + e.message
                            upgrading.remove(4)
                        }
                    }
                }).start()
        }
    }

    /**
     * Asks for the camera permission and opens CaptureActivity with the slot's request code only
     * if it is granted. On denial nothing happens, and the slot stays disconnected from the
     * earlier tap.
     */
    private fun toScanQrActivity(code: Int) {
        PermissionUtils.permission(PermissionConstants.CAMERA).callback(object : PermissionUtils.SimpleCallback {
            override fun onGranted() {
                startActivityForResult(Intent(this@CarportMulUpgradeActivity, CaptureActivity::class.java), code)
            }

            override fun onDenied() {
            }
        }).request()
    }

    @SuppressLint("SetTextI18n")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled scan or a missing Intent is ignored silently. After that the checks run in
        // order (empty text, empty lookup table, unknown code), and each one shows its own hint
        // and stops.
        if (resultCode == Activity.RESULT_OK && data != null) {
            val result = data.getStringExtra("extra_scan_content")
            if (TextUtils.isEmpty(result)) {
                dialogUtils.showHint(getString(R.string.qr_code_empty))
                return
            }
            // The parsed QR content is the key into the ossUtils table. The matching entry's mac
            // becomes the slot's address and is also written into its MAC field.
            val qrContent = QRUtils.parseQRContent(result)
            val macNumMap = ossUtils.getMacNumMap()
            // An empty map means the table is not downloaded yet or holds no entries, so no lookup
            // is tried.
            if (macNumMap.isEmpty()) {
                dialogUtils.showHint(getString(R.string.no_qr_code_file_downloaded))
                return
            }
            val device = macNumMap[qrContent]
            if (device == null) {
                dialogUtils.showHint(getString(R.string.no_associated_device_found))
                return
            }
            // A request code outside 1001 to 1004 matches no branch, and the device that was
            // looked up is discarded.
            when (requestCode) {
                1001 -> {
                    findViewById<EditText>(R.id.et_mac_1).setText(device.mac)
                    connect1(device.mac)
                }
                1002 -> {
                    findViewById<EditText>(R.id.et_mac_2).setText(device.mac)
                    connect2(device.mac)
                }
                1003 -> {
                    findViewById<EditText>(R.id.et_mac_3).setText(device.mac)
                    connect3(device.mac)
                }
                1004 -> {
                    findViewById<EditText>(R.id.et_mac_4).setText(device.mac)
                    connect4(device.mac)
                }
            }
        }
    }

    /**
     * Builds and starts slot 1's session from the given address, the key currently typed in
     * et_key_1, and the shared deviceType and updateKey. An empty key shows a toast and returns
     * before the old session is touched.
     */
    fun connect1(address: String?) {
        // address: 锁的地址
        // deviceKey: 密码
        // deviceType: 设备类型
        // updateKey：升级密钥
        val deviceKey = findViewById<EditText>(R.id.et_key_1).text.toString()
        if (TextUtils.isEmpty(deviceKey)) {
            ToastUtil.showShortToast(getString(R.string.key_cannot_be_empty))
            return
        }
        session1?.disConnect()
        session1 = CarportSession.Builder()
            .address(address)
            .deviceKey(deviceKey)
            .deviceType(deviceType)
            .updateKey(updateKey)
            .build()

        // Every callback writes to slot 1's views only. Each new session gets a new listener
        // object, so callbacks from the replaced session keep updating the same views.
        session1?.setListener(object : SimpleSessionListener() {
            override fun onConnecting() {
                findViewById<TextView>(R.id.tv_info_1).setText(R.string.connecting)
            }

            override fun onConnected() {
            }

            // Once ready, reads the lock info and shows the main and minor version: mainVer 2 and
            // minorVer 5 show version: 2.5. A null result or a failed call leaves the connecting
            // text in place.
            override fun onReady() {
                // Reads session1 at call time rather than capturing it, so if the field was
                // replaced in between, the call goes to the newer session.
                session1?.call(
                    CommandManager.getCarportCommand().getLockInfo(1)
                )?.enqueue(object : SessionCallback<CarportLockInfoResult?> {
                    override fun onSuccess(
                        call: ISessionCall<CarportLockInfoResult?>,
                        data: IResp<CarportLockInfoResult?>
                    ) {
                        data.result?.let {
                            Log.d("=====", it.toString())
                            findViewById<TextView>(R.id.tv_info_1).text =
                                "version: ${it.mainVer}.${it.minorVer}"
                        }
                    }

                    override fun onFailure(
                        call: ISessionCall<CarportLockInfoResult?>,
                        e: Throwable
                    ) {
                    }
                })
            }

            // Clears this slot's progress and its upgrade mark.
            override fun onDisconnected() {
                findViewById<TextView>(R.id.tv_info_1).setText(R.string.dis_connect)
                findViewById<TextView>(R.id.tv_progress_1).text = ""
                upgrading.remove(1)
            }

            // Shows the not-supported text and leaves the upgrade mark and the progress line
            // untouched.
            override fun onDeviceNoSupport() {
                findViewById<TextView>(R.id.tv_info_1).setText(R.string.device_not_support)
            }
        })

        // The listener is set before connect(), so the first onConnecting already updates
        // tv_info_1.
        session1?.connect()
    }

    /**
     * Slot 2 copy of connect1, using et_key_2, tv_info_2, tv_progress_2 and session2. An empty key
     * again stops before session2 changes.
     */
    fun connect2(address: String?) {
        // address: 锁的地址
        // deviceKey: 密码
        // deviceType: 设备类型
        // updateKey：升级密钥
        val deviceKey = findViewById<EditText>(R.id.et_key_2).text.toString()
        if (TextUtils.isEmpty(deviceKey)) {
            ToastUtil.showShortToast(getString(R.string.key_cannot_be_empty))
            return
        }
        session2?.disConnect()
        session2 = CarportSession.Builder()
            .address(address)
            .deviceKey(deviceKey)
            .deviceType(deviceType)
            .updateKey(updateKey)
            .build()

        session2?.setListener(object : SimpleSessionListener() {
            override fun onConnecting() {
                findViewById<TextView>(R.id.tv_info_2).setText(R.string.connecting)
            }

            override fun onConnected() {
            }

            override fun onReady() {
                session2?.call(
                    CommandManager.getCarportCommand().getLockInfo(1)
                )?.enqueue(object : SessionCallback<CarportLockInfoResult?> {
                    override fun onSuccess(
                        call: ISessionCall<CarportLockInfoResult?>,
                        data: IResp<CarportLockInfoResult?>
                    ) {
                        data.result?.let {
                            Log.d("=====", it.toString())
                            findViewById<TextView>(R.id.tv_info_2).text =
                                "version: ${it.mainVer}.${it.minorVer}"
                        }
                    }

                    override fun onFailure(
                        call: ISessionCall<CarportLockInfoResult?>,
                        e: Throwable
                    ) {
                    }
                })
            }

            // Clears this slot's upgrade mark.
            override fun onDisconnected() {
                // Also resets the info text and empties the progress line, so a result from before
                // the disconnect does not stay shown.
                findViewById<TextView>(R.id.tv_info_2).setText(R.string.dis_connect)
                findViewById<TextView>(R.id.tv_progress_2).text = ""
                upgrading.remove(2)
            }

            override fun onDeviceNoSupport() {
                findViewById<TextView>(R.id.tv_info_2).setText(R.string.device_not_support)
            }
        })

        session2?.connect()
    }

    /**
     * Slot 3 copy of connect1, using et_key_3, tv_info_3, tv_progress_3 and session3. An empty key
     * stops before session3 changes.
     */
    fun connect3(address: String?) {
        // address: 锁的地址
        // deviceKey: 密码
        // deviceType: 设备类型
        // updateKey：升级密钥
        val deviceKey = findViewById<EditText>(R.id.et_key_3).text.toString()
        if (TextUtils.isEmpty(deviceKey)) {
            ToastUtil.showShortToast(getString(R.string.key_cannot_be_empty))
            return
        }
        session3?.disConnect()
        session3 = CarportSession.Builder()
            .address(address)
            .deviceKey(deviceKey)
            .deviceType(deviceType)
            .updateKey(updateKey)
            .build()

        session3?.setListener(object : SimpleSessionListener() {
            override fun onConnecting() {
                findViewById<TextView>(R.id.tv_info_3).setText(R.string.connecting)
            }

            override fun onConnected() {
            }

            override fun onReady() {
                session3?.call(
                    CommandManager.getCarportCommand().getLockInfo(1)
                )?.enqueue(object : SessionCallback<CarportLockInfoResult?> {
                    override fun onSuccess(
                        call: ISessionCall<CarportLockInfoResult?>,
                        data: IResp<CarportLockInfoResult?>
                    ) {
                        data.result?.let {
                            Log.d("=====", it.toString())
                            findViewById<TextView>(R.id.tv_info_3).text =
                                "version: ${it.mainVer}.${it.minorVer}"
                        }
                    }

                    override fun onFailure(
                        call: ISessionCall<CarportLockInfoResult?>,
                        e: Throwable
                    ) {
                    }
                })
            }

            // Clears this slot's upgrade mark.
            override fun onDisconnected() {
                // Resets the info text and empties slot 3's progress line as well.
                findViewById<TextView>(R.id.tv_info_3).setText(R.string.dis_connect)
                findViewById<TextView>(R.id.tv_progress_3).text = ""
                upgrading.remove(3)
            }

            override fun onDeviceNoSupport() {
                findViewById<TextView>(R.id.tv_info_3).setText(R.string.device_not_support)
            }
        })

        session3?.connect()
    }

    /**
     * Slot 4 copy of connect1, using et_key_4, tv_info_4, tv_progress_4 and session4. An empty key
     * stops before session4 changes.
     */
    fun connect4(address: String?) {
        // address: 锁的地址
        // deviceKey: 密码
        // deviceType: 设备类型
        // updateKey：升级密钥
        val deviceKey = findViewById<EditText>(R.id.et_key_4).text.toString()
        if (TextUtils.isEmpty(deviceKey)) {
            ToastUtil.showShortToast(getString(R.string.key_cannot_be_empty))
            return
        }
        session4?.disConnect()
        session4 = CarportSession.Builder()
            .address(address)
            .deviceKey(deviceKey)
            .deviceType(deviceType)
            .updateKey(updateKey)
            .build()

        session4?.setListener(object : SimpleSessionListener() {
            override fun onConnecting() {
                findViewById<TextView>(R.id.tv_info_4).setText(R.string.connecting)
            }

            override fun onConnected() {
            }

            override fun onReady() {
                session4?.call(
                    CommandManager.getCarportCommand().getLockInfo(1)
                )?.enqueue(object : SessionCallback<CarportLockInfoResult?> {
                    override fun onSuccess(
                        call: ISessionCall<CarportLockInfoResult?>,
                        data: IResp<CarportLockInfoResult?>
                    ) {
                        data.result?.let {
                            Log.d("=====", it.toString())
                            findViewById<TextView>(R.id.tv_info_4).text =
                                "version: ${it.mainVer}.${it.minorVer}"
                        }
                    }

                    override fun onFailure(
                        call: ISessionCall<CarportLockInfoResult?>,
                        e: Throwable
                    ) {
                    }
                })
            }

            // Clears this slot's upgrade mark.
            override fun onDisconnected() {
                // Resets the info text and empties slot 4's progress line as well.
                findViewById<TextView>(R.id.tv_info_4).setText(R.string.dis_connect)
                findViewById<TextView>(R.id.tv_progress_4).text = ""
                upgrading.remove(4)
            }

            override fun onDeviceNoSupport() {
                findViewById<TextView>(R.id.tv_info_4).setText(R.string.device_not_support)
            }
        })

        session4?.connect()
    }

    /**
     * Splits a comma-separated list of key:value items into a map. Tracing the sample above: the
     * first item, 1.0.6, has no colon and is skipped, while name, size, versionCode and updateTime
     * each become an entry. An item with two or more colons splits into more than two parts and is
     * dropped, and a repeated key keeps its last value. An empty string gives an empty map.
     */
    private fun processFwInfo(info: String): HashMap<String, String> {
        // 1.0.6,name:mAr-M10_V1.0.6_220313_sign.bin,size:88826,versionCode:106,updateTime:1647223640
        val result = HashMap<String, String>()
        val data = info.split(",")
        for (datum in data) {
            val kv = datum.split(":")
            if (kv.size != 2) {
                continue
            }
            result[kv[0]] = kv[1]
        }
        return result
    }

    override fun onBackPressed() {
        // While a slot is upgrading, leaving needs confirmation. The dialog cannot be dismissed by
        // tapping outside, so one of its buttons must be chosen.
        if (isUpgrade) {
            AlertDialog.Builder(this).setTitle(R.string.warning).setCancelable(false)
                .setMessage(R.string.exit_upgrade).setIcon(R.mipmap.ic_launcher)
                .setPositiveButton(R.string.confirm, object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        // Calls the superclass directly, which skips this override, so confirming
                        // leaves without a second check. If the activity then finishes, onDestroy
                        // disconnects every session still held.
                        super@CarportMulUpgradeActivity.onBackPressed()
                    }
                })
                .setNegativeButton(R.string.cancel, object : DialogInterface.OnClickListener {
                    // Cancel only closes the dialog, and the running upgrades continue.
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                    }
                }).create().show();
        } else {
            super.onBackPressed()
        }
    }
}
