/*
 * Lets one screen drive firmware upgrades on up to four keybox devices at once. Each numbered slot
 * has its own Bluetooth session, MAC and key fields, info text and progress text. On creation the
 * device key, device type and update key are read from ProductionSetting, and one ossUtils
 * download is started. A slot gets its address from the device scan dialog, from a QR scan looked
 * up in ossUtils.macNumMap, or from the typed field; connectN then replaces that slot's session
 * and shows the lock version once the session is ready. Upgrade builds a ScooterUpgradeTask from
 * the slot's session and ossUtils.fwFile, and its callbacks add and remove the slot number in the
 * upgrading set that onBackPressed checks.
 */
package com.soltavex.production.check.activity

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
import com.soltavex.support.ble.core.IResp
import com.soltavex.support.ble.core.ISession
import com.soltavex.support.ble.core.ISessionCall
import com.soltavex.support.ble.core.SessionCallback
import com.soltavex.support.ble.protocol.keybox.model.KeyboxLockInfoResult
import com.soltavex.support.ble.rover.CommandManager
import com.soltavex.support.ble.session.SimpleSessionListener
import com.soltavex.support.ble.session.sub.KeyboxSession
import com.soltavex.support.ble.task.OnProgressListener
import com.soltavex.support.ble.task.Progress
import com.soltavex.support.ble.task.scooter.ScooterUpgradeTask

import java.util.HashMap

/**
 * Slots are numbered 1 to 4 in the same way across the session fields, the view ids (et_mac_N,
 * et_key_N, tv_info_N, tv_progress_N), the QR request codes 1000+N and the entries of the
 * upgrading set. Any change to one slot has to be repeated for the other three.
 */
class KeyboxMulUpgradeActivity : AppCompatActivity() {

    /**
     * Only connectN assigns these fields, each replacing the slot's previous session. They stay
     * null until a slot's first connect, which is why every use goes through a safe call or a null
     * check.
     */
    private var session1: ISession? = null
    private var session2: ISession? = null
    private var session3: ISession? = null
    private var session4: ISession? = null

    private lateinit var dialogUtils: DialogUtils
    /**
     * The hex string is passed as is to KeyboxSession.Builder.deviceType, while the upgrade task
     * gets the parsed deviceTypeInt.
     */
    private var deviceType = ""
    /**
     * Parsed from deviceType in initData as base 16; for example "1A" gives 26. A value that is
     * not hex throws NumberFormatException there, during onCreate.
     */
    private var deviceTypeInt = 0
    private var updateKey = ""
    private var firmwareVersion: String? = null
    private var firmwareName: String? = null
    private var firmwareDate: Long = 0
    private var firmwareNode: String? = null
    /** The slots whose upgrade is running; Back warns while there is one. */
    private val upgrading = HashSet<Int>()
    /**
     * True while at least one slot is in the set, so the Back warning stays up until every running
     * slot has completed, failed or disconnected.
     */
    private val isUpgrade: Boolean
        get() = upgrading.isNotEmpty()

    /**
     * Shared by all four slots. Each Upgrade click reads fwFile and each QR result reads macNumMap
     * at the moment it runs, so nothing here waits for the download to finish.
     */
    val ossUtils = OssUtils(false)

    private val TAG = "MulUpgradeActivity"

    /**
     * initView must run before initData: dialogUtils is lateinit, and the download's onError calls
     * it, so an error reported before initView would throw UninitializedPropertyAccessException.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mul_upgrade)
        initView()
        initData()
        initListener()
    }

    /**
     * The safe calls skip slots that never connected. Upgrade tasks are not stopped here; only
     * their sessions are disconnected.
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

    /**
     * Reads every setting once, so a change in ProductionSetting is seen only when the activity is
     * created again.
     */
    private fun initData() {
        val deviceKey = ProductionSetting.getDeviceKey()
        deviceType = ProductionSetting.getDeviceTypeString()
        deviceTypeInt = deviceType.toInt(16)
        updateKey = ProductionSetting.getUpdateKey()

        firmwareVersion = ProductionSetting.getFWVersion()
        firmwareName = ProductionSetting.getFWName()
        // The !! throws NullPointerException during onCreate if no firmware date is stored.
        firmwareDate = ProductionSetting.getFWDate()!!
        firmwareNode = ProductionSetting.getFWDesc()
        // With an empty or null version the title keeps the text set by the layout.
        if (!TextUtils.isEmpty(firmwareVersion)) {
            findViewById<TextView>(R.id.tv_title).setText(firmwareVersion)
        }
        // Every slot starts with the same device key, but connectN reads its own key field at
        // connect time, so a slot's key can be edited before connecting.
        findViewById<EditText>(R.id.et_key_1).setText(deviceKey)
        findViewById<EditText>(R.id.et_key_2).setText(deviceKey)
        findViewById<EditText>(R.id.et_key_3).setText(deviceKey)
        findViewById<EditText>(R.id.et_key_4).setText(deviceKey)

        // The download runs once per activity creation and a failure is shown. Upgrade
        // tasks read ossUtils.fwFile and QR results read ossUtils.macNumMap later, when they are
        // used.
        ossUtils.downloadFile(object : OssUtils.OnOssFileDownloadListener {
            override fun onStart() {
                Log.d(TAG, "开始下载")
            }

            override fun onSuccess() {
                Log.d(TAG, "下载成功")
            }

            override fun onError(e: Throwable) {
                Log.d(TAG, "下载失败")
                // A FileException shows its own message; any other error shows the generic
                // download-failed text.
                dialogUtils.showHint(if (e is FileException) e.message else getString(R.string.fw_file_download_failed))
            }
        })
    }

    private fun initListener() {
        // Goes through onBackPressed so the header button gets the same warning during an upgrade
        // as the system Back.
        findViewById<ImageButton>(R.id.btn_back).setOnClickListener {
            onBackPressed()
        }

        // Picking a device disconnects the slot's current session, writes the chosen address into
        // the MAC field and connects. If that slot's key field is empty, connect1 returns early,
        // and the slot is left disconnected with the new address filled in.
        findViewById<Button>(R.id.btn_scan_1).setOnClickListener {
            val dialog = ScanDialog()
            dialog.setOnScanListener(object : ScanDialog.OnScanListener {
                override fun onChoose(device: Device) {
                    session1?.disConnect()
                    val dev = device.device
                    findViewById<EditText>(R.id.et_mac_1).setText(dev.address)
                    connect1(dev.address)
                }
            })
            dialog.show(supportFragmentManager, "ScanDialog")
        }
        // Same as slot 1, using session2 and the slot 2 views. All four dialogs share the fragment
        // tag "ScanDialog".
        findViewById<Button>(R.id.btn_scan_2).setOnClickListener {
            val dialog = ScanDialog()
            dialog.setOnScanListener(object : ScanDialog.OnScanListener {
                override fun onChoose(device: Device) {
                    session2?.disConnect()
                    val dev = device.device
                    findViewById<EditText>(R.id.et_mac_2).setText(dev.address)
                    connect2(dev.address)
                }
            })
            dialog.show(supportFragmentManager, "ScanDialog")
        }
        findViewById<Button>(R.id.btn_scan_3).setOnClickListener {
            val dialog = ScanDialog()
            dialog.setOnScanListener(object : ScanDialog.OnScanListener {
                override fun onChoose(device: Device) {
                    session3?.disConnect()
                    val dev = device.device
                    findViewById<EditText>(R.id.et_mac_3).setText(dev.address)
                    connect3(dev.address)
                }
            })
            dialog.show(supportFragmentManager, "ScanDialog")
        }
        findViewById<Button>(R.id.btn_scan_4).setOnClickListener {
            val dialog = ScanDialog()
            dialog.setOnScanListener(object : ScanDialog.OnScanListener {
                override fun onChoose(device: Device) {
                    session4?.disConnect()
                    val dev = device.device
                    findViewById<EditText>(R.id.et_mac_4).setText(dev.address)
                    connect4(dev.address)
                }
            })
            dialog.show(supportFragmentManager, "ScanDialog")
        }

        // The session is disconnected before the scanner opens. The request code tells
        // onActivityResult which slot to fill: 1001 for slot 1 up to 1004 for slot 4.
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

        // Sends the keybox shutdown command with execute() and does not read the result here; a
        // slot that never connected sends nothing.
        findViewById<Button>(R.id.btn_shutdown_1).setOnClickListener {
            session1?.call(CommandManager.getKeyboxCommand().shutdown())?.execute()
        }
        findViewById<Button>(R.id.btn_shutdown_2).setOnClickListener {
            session2?.call(CommandManager.getKeyboxCommand().shutdown())?.execute()
        }
        findViewById<Button>(R.id.btn_shutdown_3).setOnClickListener {
            session3?.call(CommandManager.getKeyboxCommand().shutdown())?.execute()
        }
        findViewById<Button>(R.id.btn_shutdown_4).setOnClickListener {
            session4?.call(CommandManager.getKeyboxCommand().shutdown())?.execute()
        }


        // Uses the typed address without checking its format; only an empty field is ignored.
        findViewById<Button>(R.id.btn_connect_1).setOnClickListener {
            val address = findViewById<EditText>(R.id.et_mac_1).text.toString()
            if (TextUtils.isEmpty(address)) return@setOnClickListener
            connect1(address)
        }
        findViewById<Button>(R.id.btn_connect_2).setOnClickListener {
            val address = findViewById<EditText>(R.id.et_mac_2).text.toString()
            if (TextUtils.isEmpty(address)) return@setOnClickListener
            connect2(address)
        }
        findViewById<Button>(R.id.btn_connect_3).setOnClickListener {
            val address = findViewById<EditText>(R.id.et_mac_3).text.toString()
            if (TextUtils.isEmpty(address)) return@setOnClickListener
            connect3(address)
        }
        findViewById<Button>(R.id.btn_connect_4).setOnClickListener {
            val address = findViewById<EditText>(R.id.et_mac_4).text.toString()
            if (TextUtils.isEmpty(address)) return@setOnClickListener
            connect4(address)
        }

        // The session object stays in its field, so Upgrade still finds it non-null; the slot's
        // onDisconnected callback is what clears the progress text and the guard.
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

        // The only check before building the task is a non-null session. The firmware file is
        // whatever ossUtils.fwFile holds at the moment of the click, and each click starts a new
        // task.
        findViewById<Button>(R.id.btn_upgrade_1).setOnClickListener {
            if (session1 == null) return@setOnClickListener
            val task = ScooterUpgradeTask(
                session1!!,
                ossUtils.fwFile,
                deviceTypeInt,
                updateKey,
                object : OnProgressListener<Boolean> {
                    override fun onProgress(progress: Progress) {
                        // For example, 12 of 48 packs at 25 and 1024 would show "pack=12/48,
                        // percent=25%, speed=1024b/s". The values are shown as the task reports
                        // them.
                        findViewById<TextView>(R.id.tv_progress_1).text =
                            "pack=${progress.finishPack}/${progress.totalPack}, percent=${progress.percent}%, speed=${progress.speed}b/s"
                        // The guard is set on each progress report, not when the task starts, so
                        // Back is not guarded until the first packet is reported. Completion,
                        // failure or a disconnect of this slot clears it.
                        upgrading.add(1)
                    }

                    override fun onComplete(t: Boolean) {
                        // true shows the success text and false the unsuccessful text; either way
                        // the slot leaves the guard set.
                        findViewById<TextView>(R.id.tv_progress_1).text = getString(if (t) R.string.success else R.string.upgrade_unsuccessful)
                        upgrading.remove(1)
                    }

                    // An error is shown in place of the progress; other status changes are
                    // ignored.
                    override fun onStatusChanged(status: Int, e: Throwable?) {
                        if (e != null) {
                            findViewById<TextView>(R.id.tv_progress_1).text =
                                getString(R.string.upgrade_unsuccessful) + ": " + e.message
                            upgrading.remove(1)
                        }
                    }
                })
            task.start()
        }
        // Same as slot 1, using session2, tv_progress_2 and guard entry 2.
        findViewById<Button>(R.id.btn_upgrade_2).setOnClickListener {
            if (session2 == null) return@setOnClickListener
            val task = ScooterUpgradeTask(
                session2!!,
                ossUtils.fwFile,
                deviceTypeInt,
                updateKey,
                object : OnProgressListener<Boolean> {
                    override fun onProgress(progress: Progress) {
                        findViewById<TextView>(R.id.tv_progress_2).text =
                            "pack=${progress.finishPack}/${progress.totalPack}, percent=${progress.percent}%, speed=${progress.speed}b/s"
                        upgrading.add(2)
                    }

                    override fun onComplete(t: Boolean) {
                        findViewById<TextView>(R.id.tv_progress_2).text = getString(if (t) R.string.success else R.string.upgrade_unsuccessful)
                        upgrading.remove(2)
                    }

                    override fun onStatusChanged(status: Int, e: Throwable?) {
                        if (e != null) {
                            findViewById<TextView>(R.id.tv_progress_2).text =
                                getString(R.string.upgrade_unsuccessful) + ": " + e.message
                            upgrading.remove(2)
                        }
                    }
                })
            task.start()
        }
        // Same as slot 1, using session3, tv_progress_3 and guard entry 3.
        findViewById<Button>(R.id.btn_upgrade_3).setOnClickListener {
            if (session3 == null) return@setOnClickListener
            val task = ScooterUpgradeTask(
                session3!!,
                ossUtils.fwFile,
                deviceTypeInt,
                updateKey,
                object : OnProgressListener<Boolean> {
                    override fun onProgress(progress: Progress) {
                        findViewById<TextView>(R.id.tv_progress_3).text =
                            "pack=${progress.finishPack}/${progress.totalPack}, percent=${progress.percent}%, speed=${progress.speed}b/s"
                        upgrading.add(3)
                    }

                    override fun onComplete(t: Boolean) {
                        findViewById<TextView>(R.id.tv_progress_3).text = getString(if (t) R.string.success else R.string.upgrade_unsuccessful)
                        upgrading.remove(3)
                    }

                    override fun onStatusChanged(status: Int, e: Throwable?) {
                        if (e != null) {
                            findViewById<TextView>(R.id.tv_progress_3).text =
                                getString(R.string.upgrade_unsuccessful) + ": " + e.message
                            upgrading.remove(3)
                        }
                    }
                })
            task.start()
        }
        // Same as slot 1, using session4, tv_progress_4 and guard entry 4.
        findViewById<Button>(R.id.btn_upgrade_4).setOnClickListener {
            if (session4 == null) return@setOnClickListener
            val task = ScooterUpgradeTask(
                session4!!,
                ossUtils.fwFile,
                deviceTypeInt,
                updateKey,
                object : OnProgressListener<Boolean> {
                    override fun onProgress(progress: Progress) {
                        findViewById<TextView>(R.id.tv_progress_4).text =
                            "pack=${progress.finishPack}/${progress.totalPack}, percent=${progress.percent}%, speed=${progress.speed}b/s"
                        upgrading.add(4)
                    }

                    override fun onComplete(t: Boolean) {
                        findViewById<TextView>(R.id.tv_progress_4).text = getString(if (t) R.string.success else R.string.upgrade_unsuccessful)
                        upgrading.remove(4)
                    }

                    override fun onStatusChanged(status: Int, e: Throwable?) {
                        if (e != null) {
                            findViewById<TextView>(R.id.tv_progress_4).text =
                                getString(R.string.upgrade_unsuccessful) + ": " + e.message
                            upgrading.remove(4)
                        }
                    }
                })
            task.start()
        }
    }

    /**
     * The request code is passed through unchanged to startActivityForResult. The scanner opens
     * only after the camera permission is granted; on denial nothing is started.
     */
    private fun toScanQrActivity(code: Int) {
        PermissionUtils.permission(PermissionConstants.CAMERA)
            .callback(object : PermissionUtils.SimpleCallback {
                override fun onGranted() {
                    val intent = Intent(this@KeyboxMulUpgradeActivity, CaptureActivity::class.java)
                    startActivityForResult(intent, code)
                }

                override fun onDenied() {

                }
            })
            .request()
    }

    /**
     * Runs a chain of checks, and the first one that fails shows a hint and stops. The scan
     * content must be non-empty, macNumMap must have entries, and the parsed number must be a key
     * in it. Only then does the request code pick the slot whose MAC field is filled and
     * connected. A cancelled scan or missing data does nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK && data != null) {
            val qrcode = data.getStringExtra("extra_scan_content")
            if (TextUtils.isEmpty(qrcode)) {
                dialogUtils.showHint(getString(R.string.qr_code_empty))
                return
            }
            // QRUtils.parseQRContent turns the raw scan text into the key that macNumMap is looked
            // up with.
            val qrcodeNum = QRUtils.parseQRContent(qrcode)
            val macNumMap = ossUtils.macNumMap
            // An empty map is reported as no QR code file downloaded. This is checked before the
            // lookup so that case gets its own hint instead of the no-device hint.
            if (macNumMap.isEmpty()) {
                dialogUtils.showHint(getString(R.string.no_qr_code_file_downloaded))
                return
            }
            val device = macNumMap[qrcodeNum]
            if (device == null) {
                dialogUtils.showHint(getString(R.string.no_associated_device_found))
                return
            }
            // A request code other than 1001 to 1004 reaches this point after the lookups but
            // changes no slot.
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
     * Creates a fresh session for slot 1 with the typed key, the settings' device type and update
     * key, and the given address. Its listener writes connection state to tv_info_1, and once the
     * session is ready it asks for the lock info.
     */
    fun connect1(address: String) {
        val deviceKey = findViewById<EditText>(R.id.et_key_1).text.toString()
        // Checked before the old session is touched, so an empty key leaves any current session of
        // this slot running.
        if (TextUtils.isEmpty(deviceKey)) {
            ToastUtil.showShortToast(getString(R.string.key_cannot_be_empty))
            return
        }
        // Each call disconnects the old session, then builds a new one and overwrites session1.
        session1?.disConnect()
        session1 = KeyboxSession
            .Builder()
            .address(address)
            .deviceKey(deviceKey)
            .deviceType(deviceType)
            .updateKey(updateKey)
            .build()
        session1?.setListener(object : SimpleSessionListener() {

            override fun onConnecting() {
                findViewById<TextView>(R.id.tv_info_1).setText(R.string.connecting)
            }

            override fun onDeviceNoSupport() {
                findViewById<TextView>(R.id.tv_info_1).setText(R.string.device_not_support)
            }

            // A dropped link clears the progress text and removes slot 1 from the guard, so a
            // device lost during an upgrade no longer blocks Back.
            override fun onDisconnected() {
                findViewById<TextView>(R.id.tv_info_1).setText(R.string.dis_connect)
                findViewById<TextView>(R.id.tv_progress_1).text = ""
                upgrading.remove(1)
            }

            // The callbacks read the session1 field when they run, not the session that created
            // the listener.
            override fun onReady() {
                session1?.call(CommandManager.getKeyboxCommand().getLockInfo())
                    ?.enqueue(object : SessionCallback<KeyboxLockInfoResult> {
                        override fun onSuccess(call: ISessionCall<KeyboxLockInfoResult>, resp: IResp<KeyboxLockInfoResult>) {
                            // A response without a result leaves the info text as it was.
                            // Otherwise, mainVer 2 and minorVer 5, for example, show "version:
                            // 2.5".
                            val result = resp.result ?: return
                            findViewById<TextView>(R.id.tv_info_1).text =
                                "version: ${result.mainVer}.${result.minorVer}"
                        }

                        override fun onFailure(call: ISessionCall<KeyboxLockInfoResult>, throwable: Throwable) {

                        }
                    })
            }
        })
        session1?.connect()
    }

    /**
     * Same as connect1, for slot 2, using et_key_2, tv_info_2, tv_progress_2 and guard entry 2.
     */
    fun connect2(address: String) {
        val deviceKey = findViewById<EditText>(R.id.et_key_2).text.toString()
        if (TextUtils.isEmpty(deviceKey)) {
            ToastUtil.showShortToast(getString(R.string.key_cannot_be_empty))
            return
        }
        session2?.disConnect()
        session2 = KeyboxSession
            .Builder()
            .address(address)
            .deviceKey(deviceKey)
            .deviceType(deviceType)
            .updateKey(updateKey)
            .build()
        session2?.setListener(object : SimpleSessionListener() {

            override fun onConnecting() {
                findViewById<TextView>(R.id.tv_info_2).setText(R.string.connecting)
            }

            override fun onDeviceNoSupport() {
                findViewById<TextView>(R.id.tv_info_2).setText(R.string.device_not_support)
            }

            override fun onDisconnected() {
                findViewById<TextView>(R.id.tv_info_2).setText(R.string.dis_connect)
                findViewById<TextView>(R.id.tv_progress_2).text = ""
                upgrading.remove(2)
            }

            override fun onReady() {
                session2?.call(CommandManager.getKeyboxCommand().getLockInfo())
                    ?.enqueue(object : SessionCallback<KeyboxLockInfoResult> {
                        override fun onSuccess(call: ISessionCall<KeyboxLockInfoResult>, resp: IResp<KeyboxLockInfoResult>) {
                            val result = resp.result ?: return
                            findViewById<TextView>(R.id.tv_info_2).text =
                                "version: ${result.mainVer}.${result.minorVer}"
                        }

                        override fun onFailure(call: ISessionCall<KeyboxLockInfoResult>, throwable: Throwable) {

                        }
                    })
            }
        })
        session2?.connect()
    }

    /**
     * Same as connect1, for slot 3, using et_key_3, tv_info_3, tv_progress_3 and guard entry 3.
     */
    fun connect3(address: String) {
        val deviceKey = findViewById<EditText>(R.id.et_key_3).text.toString()
        if (TextUtils.isEmpty(deviceKey)) {
            ToastUtil.showShortToast(getString(R.string.key_cannot_be_empty))
            return
        }
        session3?.disConnect()
        session3 = KeyboxSession
            .Builder()
            .address(address)
            .deviceKey(deviceKey)
            .deviceType(deviceType)
            .updateKey(updateKey)
            .build()
        session3?.setListener(object : SimpleSessionListener() {

            override fun onConnecting() {
                findViewById<TextView>(R.id.tv_info_3).setText(R.string.connecting)
            }

            override fun onDeviceNoSupport() {
                findViewById<TextView>(R.id.tv_info_3).setText(R.string.device_not_support)
            }

            override fun onDisconnected() {
                findViewById<TextView>(R.id.tv_info_3).setText(R.string.dis_connect)
                findViewById<TextView>(R.id.tv_progress_3).text = ""
                upgrading.remove(3)
            }

            override fun onReady() {
                session3?.call(CommandManager.getKeyboxCommand().getLockInfo())
                    ?.enqueue(object : SessionCallback<KeyboxLockInfoResult> {
                        override fun onSuccess(call: ISessionCall<KeyboxLockInfoResult>, resp: IResp<KeyboxLockInfoResult>) {
                            val result = resp.result ?: return
                            findViewById<TextView>(R.id.tv_info_3).text =
                                "version: ${result.mainVer}.${result.minorVer}"
                        }

                        override fun onFailure(call: ISessionCall<KeyboxLockInfoResult>, throwable: Throwable) {

                        }
                    })
            }
        })
        session3?.connect()
    }

    /**
     * Same as connect1, for slot 4, using et_key_4, tv_info_4, tv_progress_4 and guard entry 4.
     */
    fun connect4(address: String) {
        val deviceKey = findViewById<EditText>(R.id.et_key_4).text.toString()
        if (TextUtils.isEmpty(deviceKey)) {
            ToastUtil.showShortToast(getString(R.string.key_cannot_be_empty))
            return
        }
        session4?.disConnect()
        session4 = KeyboxSession
            .Builder()
            .address(address)
            .deviceKey(deviceKey)
            .deviceType(deviceType)
            .updateKey(updateKey)
            .build()
        session4?.setListener(object : SimpleSessionListener() {

            override fun onConnecting() {
                findViewById<TextView>(R.id.tv_info_4).setText(R.string.connecting)
            }

            override fun onDeviceNoSupport() {
                findViewById<TextView>(R.id.tv_info_4).setText(R.string.device_not_support)
            }

            override fun onDisconnected() {
                findViewById<TextView>(R.id.tv_info_4).setText(R.string.dis_connect)
                findViewById<TextView>(R.id.tv_progress_4).text = ""
                upgrading.remove(4)
            }

            override fun onReady() {
                session4?.call(CommandManager.getKeyboxCommand().getLockInfo())
                    ?.enqueue(object : SessionCallback<KeyboxLockInfoResult> {
                        override fun onSuccess(call: ISessionCall<KeyboxLockInfoResult>, resp: IResp<KeyboxLockInfoResult>) {
                            val result = resp.result ?: return
                            findViewById<TextView>(R.id.tv_info_4).text =
                                "version: ${result.mainVer}.${result.minorVer}"
                        }

                        override fun onFailure(call: ISessionCall<KeyboxLockInfoResult>, throwable: Throwable) {

                        }
                    })
            }
        })
        session4?.connect()
    }

    /**
     * Splits comma-separated key:value pairs into a map. For example, "ver:1.2,size:300" gives
     * {ver=1.2, size=300}. A piece with no colon or more than one, such as "a:b:c", is dropped. A
     * repeated key keeps its last value, and an empty string gives an empty map.
     */
    private fun processFwInfo(info: String): HashMap<String, String> {
        val map = HashMap<String, String>()
        val pairs = info.split(",")
        for (pair in pairs) {
            val segments = pair.split(":")
            if (segments.size == 2) {
                map[segments[0]] = segments[1]
            }
        }
        return map
    }

    override fun onBackPressed() {
        // While any slot is in the upgrading set, Back asks for confirmation first. The dialog
        // cannot be dismissed by tapping outside it, and only Confirm goes on to the default Back
        // handling.
        if (isUpgrade) {
            AlertDialog.Builder(this)
                .setTitle(R.string.warning)
                .setCancelable(false)
                .setMessage(R.string.exit_upgrade)
                .setIcon(R.mipmap.ic_launcher)
                .setPositiveButton(R.string.confirm) { dialog: DialogInterface?, which: Int -> super.onBackPressed() }
                .setNegativeButton(R.string.cancel) { _: DialogInterface?, _: Int -> }
                .create()
                .show()
        } else {
            super.onBackPressed()
        }
    }
}
