/*
 * Drives up to four scooters at once over BLE, one numbered slot each, and each slot has its own
 * MAC and key fields, info and progress labels, and session field. An address reaches a slot in
 * one of three ways: from the scan dialog, from a QR code looked up in the downloaded MAC map, or
 * as typed text. connectN then builds a fresh ScooterSession for that slot, and once the session
 * reports ready it runs a read task whose comma-and-colon answer processFwInfo turns into the info
 * label. The upgrade button starts a ScooterUpgradeTask with the downloaded firmware file;
 * progress adds the slot to the shared upgrading set, and completion, failure or disconnect
 * removes it, which onBackPressed checks. Device type, update key and firmware data come from
 * ProductionSetting once in onCreate, and onDestroy disconnects every session.
 */
package com.soltavex.production.check.activity

import android.app.Activity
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
import com.soltavex.support.ble.rover.CommandManager
import com.soltavex.support.ble.session.SimpleSessionListener
import com.soltavex.support.ble.session.sub.ScooterSession
import com.soltavex.support.ble.task.OnProgressListener
import com.soltavex.support.ble.task.Progress
import com.soltavex.support.ble.task.scooter.ScooterReadTask
import com.soltavex.support.ble.task.scooter.ScooterUpgradeTask

class MulUpgradeActivity : AppCompatActivity() {

    /**
     * The single OssUtils instance supplies both the firmware file given to every upgrade task and
     * the MAC lookup map used after a QR scan; both are read at the moment they are needed, never
     * copied into fields here.
     */
    private val ossUtils = OssUtils(false)

    /**
     * Kept as the settings string because session builders take this string form, while upgrade
     * tasks take the parsed deviceTypeInt.
     */
    private var deviceType: String = ""

    /**
     * Parsed from deviceType in base 16, e.g. "1A" gives 26 and "0B" gives 11; a string that is
     * not hex makes toInt throw NumberFormatException inside initData.
     */
    var deviceTypeInt: Int = 0
    /**
     * Shared by all four slots and passed both to each session builder and to each upgrade task.
     */
    var updateKey: String = ""
    /**
     * When not null or empty this replaces the title text; otherwise the layout's title stays.
     */
    private var firmwareVersion: String? = null
    private var firmwareName: String? = null
    /**
     * Filled in initData, where a null date from settings throws NullPointerException and ends
     * onCreate.
     */
    private var firmwareDate: Long = 0
    private var firmwareNode: String? = null
    /** The slots whose upgrade is running; back asks for confirmation while there is one. */
    private val upgrading = HashSet<Int>()
    /**
     * True while at least one slot number is in upgrading, whichever slot it is.
     */
    val isUpgrade: Boolean
        get() = upgrading.isNotEmpty()

    /**
     * One session per slot, null until that slot's first connect; disconnecting does not clear the
     * field, so after a slot's first connect only a rebuild in connectN replaces it.
     */
    var session1: ISession? = null
    var session2: ISession? = null
    var session3: ISession? = null
    var session4: ISession? = null
    /**
     * Set in initView, which onCreate runs before initData, because the download error callback
     * and onActivityResult show hints through it.
     */
    private lateinit var dialogUtils: DialogUtils

    private val TAG = "MulUpgradeActivity"
    /**
     * The order matters: initView creates dialogUtils before initData can report a download
     * failure, and listeners are attached only after the key fields and title are filled.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mul_upgrade)
        initView()
        initData()
        initListener()
    }

    /**
     * Disconnects the last session of each slot that was ever connected; slots never connected are
     * skipped by the null checks.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (session1 != null) {
            session1!!.disConnect()
        }
        if (session2 != null) {
            session2!!.disConnect()
        }
        if (session3 != null) {
            session3!!.disConnect()
        }
        if (session4 != null) {
            session4!!.disConnect()
        }
    }

    private fun initView() {
        dialogUtils = DialogUtils(this)
    }

    /**
     * Reads every setting at once; a failure here, such as a non-hex device type or a null date,
     * throws out of onCreate.
     */
    private fun initData() {
        //获取设备参数
        val deviceKey = ProductionSetting.getDeviceKey()
        deviceType = ProductionSetting.getDeviceTypeString()
        deviceTypeInt = deviceType.toInt(16)
        updateKey = ProductionSetting.getUpdateKey()
        firmwareVersion = ProductionSetting.getFWVersion()
        firmwareName = ProductionSetting.getFWName()
        firmwareDate = ProductionSetting.getFWDate() ?: throw NullPointerException()
        firmwareNode = ProductionSetting.getFWDesc()

        if (!TextUtils.isEmpty(firmwareVersion)) {
            findViewById<TextView>(R.id.tv_title).text = firmwareVersion
        }

        // Every slot starts with the same device key, but each field can be edited on its own, and
        // connectN reads its slot's field at connect time.
        findViewById<EditText>(R.id.et_key_1).setText(deviceKey)
        findViewById<EditText>(R.id.et_key_2).setText(deviceKey)
        findViewById<EditText>(R.id.et_key_3).setText(deviceKey)
        findViewById<EditText>(R.id.et_key_4).setText(deviceKey)

        // Nothing waits for the download; a failure is shown. The upgrade buttons and the QR
        // lookup read ossUtils.fwFile and ossUtils.macNumMap whenever they are pressed, even
        // before this finishes.
        ossUtils.downloadFile(object : OssUtils.OnOssFileDownloadListener {
            // Start and success are only logged; the file becomes visible through ossUtils.fwFile
            // and macNumMap with no notice sent to the slots.
            override fun onStart() {
                Log.d(TAG, "开始下载")
            }

            override fun onSuccess() {
                Log.d(TAG, "下载成功")
            }

            // A FileException shows its own message; any other error, or a null one, shows the
            // generic download-failed text.
            override fun onError(e: Throwable?) {
                Log.d(TAG, "下载失败")
                dialogUtils.showHint(if (e is FileException) e.message else getString(R.string.fw_file_download_failed))
            }
        })
    }

    /**
     * Every control row below is repeated for slots 1 to 4, differing only in view ids, the
     * session field, the connect method and the number put into upgrading.
     */
    private fun initListener() {
        findViewById<ImageButton>(R.id.btn_back).setOnClickListener {
            onBackPressed()
        }
        // Choosing a device disconnects the slot's current session, writes the chosen address into
        // the slot's MAC field, and connects to it; a dismissed dialog leaves the slot as it was.
        findViewById<Button>(R.id.btn_scan_1).setOnClickListener {
            val scanDialog = ScanDialog()
            scanDialog.setOnScanListener(object : ScanDialog.OnScanListener {
                override fun onChoose(device: Device) {
                    session1?.disConnect()
                    val bluetoothDevice = device.device
                    findViewById<EditText>(R.id.et_mac_1).setText(bluetoothDevice.address)
                    connect1(bluetoothDevice.address)
                }
            })
            scanDialog.show(supportFragmentManager, "ScanDialog")
        }
        // Slot 2 scan; behaves as slot 1 with et_mac_2, session2 and connect2.
        findViewById<Button>(R.id.btn_scan_2).setOnClickListener {
            val scanDialog = ScanDialog()
            scanDialog.setOnScanListener(object : ScanDialog.OnScanListener {
                override fun onChoose(device: Device) {
                    session2?.disConnect()
                    val bluetoothDevice = device.device
                    findViewById<EditText>(R.id.et_mac_2).setText(bluetoothDevice.address)
                    connect2(bluetoothDevice.address)
                }
            })
            scanDialog.show(supportFragmentManager, "ScanDialog")
        }
        // Slot 3 scan; behaves as slot 1 with et_mac_3, session3 and connect3.
        findViewById<Button>(R.id.btn_scan_3).setOnClickListener {
            val scanDialog = ScanDialog()
            scanDialog.setOnScanListener(object : ScanDialog.OnScanListener {
                override fun onChoose(device: Device) {
                    session3?.disConnect()
                    val bluetoothDevice = device.device
                    findViewById<EditText>(R.id.et_mac_3).setText(bluetoothDevice.address)
                    connect3(bluetoothDevice.address)
                }
            })
            scanDialog.show(supportFragmentManager, "ScanDialog")
        }
        // Slot 4 scan; behaves as slot 1 with et_mac_4, session4 and connect4.
        findViewById<Button>(R.id.btn_scan_4).setOnClickListener {
            val scanDialog = ScanDialog()
            scanDialog.setOnScanListener(object : ScanDialog.OnScanListener {
                override fun onChoose(device: Device) {
                    session4?.disConnect()
                    val bluetoothDevice = device.device
                    findViewById<EditText>(R.id.et_mac_4).setText(bluetoothDevice.address)
                    connect4(bluetoothDevice.address)
                }
            })
            scanDialog.show(supportFragmentManager, "ScanDialog")
        }

        // The request code 1001 to 1004 names the slot, and onActivityResult maps it back. The
        // slot is disconnected before scanning, so it stays disconnected if the scan is cancelled
        // or camera permission is denied.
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

        // Sends powerControl with argument 1 on the slot's current session and executes it; a slot
        // with no session ignores the click.
        findViewById<Button>(R.id.btn_shutdown_1).setOnClickListener {
            session1?.call(CommandManager.getScooterCommand().powerControl(1))?.execute()
        }
        findViewById<Button>(R.id.btn_shutdown_2).setOnClickListener {
            session2?.call(CommandManager.getScooterCommand().powerControl(1))?.execute()
        }
        findViewById<Button>(R.id.btn_shutdown_3).setOnClickListener {
            session3?.call(CommandManager.getScooterCommand().powerControl(1))?.execute()
        }
        findViewById<Button>(R.id.btn_shutdown_4).setOnClickListener {
            session4?.call(CommandManager.getScooterCommand().powerControl(1))?.execute()
        }


        // An empty MAC field ignores the click; any other text goes to connect1 as typed, with no
        // format check here.
        findViewById<Button>(R.id.btn_connect_1).setOnClickListener {
            val mac = findViewById<EditText>(R.id.et_mac_1).text.toString()
            if (TextUtils.isEmpty(mac)) {
                return@setOnClickListener
            }
            connect1(mac)
        }
        findViewById<Button>(R.id.btn_connect_2).setOnClickListener {
            val mac = findViewById<EditText>(R.id.et_mac_2).text.toString()
            if (TextUtils.isEmpty(mac)) {
                return@setOnClickListener
            }
            connect2(mac)
        }
        findViewById<Button>(R.id.btn_connect_3).setOnClickListener {
            val mac = findViewById<EditText>(R.id.et_mac_3).text.toString()
            if (TextUtils.isEmpty(mac)) {
                return@setOnClickListener
            }
            connect3(mac)
        }
        findViewById<Button>(R.id.btn_connect_4).setOnClickListener {
            val mac = findViewById<EditText>(R.id.et_mac_4).text.toString()
            if (TextUtils.isEmpty(mac)) {
                return@setOnClickListener
            }
            connect4(mac)
        }
        // Leaves session1 set; the session listener's onDisconnected clears the progress label and
        // takes the slot out of upgrading.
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

        // Each click builds and starts a new task on the slot's current session, with no check
        // that the session is connected or that the firmware download has finished.
        findViewById<Button>(R.id.btn_upgrade_1).setOnClickListener {
            // A slot that has never been connected has no session, and the click does nothing.
            // The firmware file is whatever ossUtils holds at the moment of the click.
            val task = ScooterUpgradeTask(
                session1 ?: return@setOnClickListener,
                ossUtils.fwFile,
                deviceTypeInt,
                updateKey,
                object : OnProgressListener<Boolean> {
                    // A true result shows success, false shows the unsuccessful text; in both
                    // cases the slot leaves upgrading, so back no longer asks for confirmation on
                    // its account.
                    override fun onComplete(t: Boolean) {
                        findViewById<TextView>(R.id.tv_progress_1).text =
                            getString(if (t) R.string.success else R.string.upgrade_unsuccessful)
                        upgrading.remove(1)
                    }

                    override fun onProgress(progress: Progress) {
                        findViewById<TextView>(R.id.tv_progress_1).text =
                            "pack=${progress.finishPack}/${progress.totalPack}, percent=${progress.percent}%, speed=${progress.speed}b/s"
                        // The slot counts as upgrading from its first progress report until it
                        // completes, fails or disconnects.
                        upgrading.add(1)
                    }

                    // Status changes without a throwable are ignored; a throwable marks failure,
                    // and a null message is shown as the text "null" by string concatenation.
                    override fun onStatusChanged(status: Int, throwable: Throwable?) {
                        if (throwable != null) {
                            findViewById<TextView>(R.id.tv_progress_1).text =
                                getString(R.string.upgrade_unsuccessful) + ": " + throwable.message
                            upgrading.remove(1)
                        }
                    }
                })
            task.start()
        }

        // Slot 2 upgrade; same flow as slot 1 with session2, tv_progress_2 and number 2.
        findViewById<Button>(R.id.btn_upgrade_2).setOnClickListener {
            val task = ScooterUpgradeTask(
                session2 ?: return@setOnClickListener,
                ossUtils.fwFile,
                deviceTypeInt,
                updateKey,
                object : OnProgressListener<Boolean> {
                    override fun onComplete(t: Boolean) {
                        findViewById<TextView>(R.id.tv_progress_2).text =
                            getString(if (t) R.string.success else R.string.upgrade_unsuccessful)
                        upgrading.remove(2)
                    }

                    override fun onProgress(progress: Progress) {
                        findViewById<TextView>(R.id.tv_progress_2).text =
                            "pack=${progress.finishPack}/${progress.totalPack}, percent=${progress.percent}%, speed=${progress.speed}b/s"
                        upgrading.add(2)
                    }

                    override fun onStatusChanged(status: Int, throwable: Throwable?) {
                        if (throwable != null) {
                            findViewById<TextView>(R.id.tv_progress_2).text =
                                getString(R.string.upgrade_unsuccessful) + ": " + throwable.message
                            upgrading.remove(2)
                        }
                    }
                })
            task.start()
        }
        // Slot 3 upgrade; same flow as slot 1 with session3, tv_progress_3 and number 3.
        findViewById<Button>(R.id.btn_upgrade_3).setOnClickListener {
            val task = ScooterUpgradeTask(
                session3 ?: return@setOnClickListener,
                ossUtils.fwFile,
                deviceTypeInt,
                updateKey,
                object : OnProgressListener<Boolean> {
                    override fun onComplete(t: Boolean) {
                        findViewById<TextView>(R.id.tv_progress_3).text =
                            getString(if (t) R.string.success else R.string.upgrade_unsuccessful)
                        upgrading.remove(3)
                    }

                    override fun onProgress(progress: Progress) {
                        findViewById<TextView>(R.id.tv_progress_3).text =
                            "pack=${progress.finishPack}/${progress.totalPack}, percent=${progress.percent}%, speed=${progress.speed}b/s"
                        upgrading.add(3)
                    }

                    override fun onStatusChanged(status: Int, throwable: Throwable?) {
                        if (throwable != null) {
                            findViewById<TextView>(R.id.tv_progress_3).text =
                                getString(R.string.upgrade_unsuccessful) + ": " + throwable.message
                            upgrading.remove(3)
                        }
                    }
                })
            task.start()
        }
        // Slot 4 upgrade; same flow as slot 1 with session4, tv_progress_4 and number 4.
        findViewById<Button>(R.id.btn_upgrade_4).setOnClickListener {
            val task = ScooterUpgradeTask(
                session4 ?: return@setOnClickListener,
                ossUtils.fwFile,
                deviceTypeInt,
                updateKey,
                object : OnProgressListener<Boolean> {
                    override fun onComplete(t: Boolean) {
                        findViewById<TextView>(R.id.tv_progress_4).text =
                            getString(if (t) R.string.success else R.string.upgrade_unsuccessful)
                        upgrading.remove(4)
                    }

                    override fun onProgress(progress: Progress) {
                        findViewById<TextView>(R.id.tv_progress_4).text =
                            "pack=${progress.finishPack}/${progress.totalPack}, percent=${progress.percent}%, speed=${progress.speed}b/s"
                        upgrading.add(4)
                    }

                    override fun onStatusChanged(status: Int, throwable: Throwable?) {
                        if (throwable != null) {
                            findViewById<TextView>(R.id.tv_progress_4).text =
                                getString(R.string.upgrade_unsuccessful) + ": " + throwable.message
                            upgrading.remove(4)
                        }
                    }
                })
            task.start()
        }

    }

    /**
     * 跳转至扫码界面
     */
    private fun toScanQrActivity(code: Int) {
        // Asks for camera permission through PermissionUtils and opens CaptureActivity only when
        // it is granted, passing code on as the request code; on denial nothing happens and the
        // slot stays disconnected.
        PermissionUtils
            .permission(PermissionConstants.CAMERA)
            .callback(object : PermissionUtils.SimpleCallback {
                override fun onGranted() {
                    startActivityForResult(
                        Intent(this@MulUpgradeActivity, CaptureActivity::class.java),
                        code
                    )
                }

                override fun onDenied() {

                }
            })
            .request()
    }

    /**
     * Turns a QR scan into a connection. For example, code 1003 with a scanned text is first
     * reduced by QRUtils.parseQRContent; that key finds a device in macNumMap, whose mac goes into
     * et_mac_3 and to connect3. A cancelled scan or a missing Intent returns without a hint.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK || data == null) {
            return
        }
        // The scanned text is read from the result Intent under the extra_scan_content key; an
        // absent extra reads as null, which TextUtils.isEmpty treats as empty.
        val content = data.getStringExtra("extra_scan_content")
        if (TextUtils.isEmpty(content)) {
            dialogUtils.showHint(getString(R.string.qr_code_empty))
            return
        }
        val qrContent = QRUtils.parseQRContent(content)
        val macNumMap = ossUtils.macNumMap
        // The map is checked before the lookup so that a missing QR file gets its own message, not
        // the no-associated-device one.
        if (macNumMap.isEmpty()) {
            dialogUtils.showHint(getString(R.string.no_qr_code_file_downloaded))
            return
        }
        val device = macNumMap[qrContent]
        if (device == null) {
            dialogUtils.showHint(getString(R.string.no_associated_device_found))
            return
        }

        // A request code outside 1001 to 1004 matches no branch and does nothing more after the
        // lookups above.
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

    /**
     * An empty key shows a toast and returns before the old session is touched, so a slot already
     * connected stays connected to its previous device.
     */
    fun connect1(address: String) {
        val key = findViewById<EditText>(R.id.et_key_1).text.toString()
        if (TextUtils.isEmpty(key)) {
            ToastUtil.showShortToast(getString(R.string.key_cannot_be_empty))
            return
        }

        // The session is rebuilt on every call, replacing the field, after the previous one is
        // disconnected. The key comes from this slot's field, while deviceType (the string, not
        // deviceTypeInt) and updateKey are shared by all slots.
        session1?.disConnect()
        // The builder gets the slot's key text as read above, so an edit to et_key_1 takes effect
        // only on the next connect.
        session1 = ScooterSession.Builder()
            .address(address)
            .deviceKey(key)
            .deviceType(deviceType)
            .updateKey(updateKey)
            .build()
        // The listener is set before connect, so that onConnecting and later callbacks reach it;
        // onConnected does nothing, and the work starts in onReady.
        session1?.setListener(object : SimpleSessionListener() {
            override fun onConnecting() {
                findViewById<TextView>(R.id.tv_info_1).setText(R.string.connecting)
            }

            override fun onConnected() {

            }

            override fun onDeviceNoSupport() {
                findViewById<TextView>(R.id.tv_info_1).setText(R.string.device_not_support)
            }

            // Clears this slot's progress text and upgrading flag, so a lost link also ends the
            // back-button confirmation for this slot.
            override fun onDisconnected() {
                findViewById<TextView>(R.id.tv_info_1).setText(R.string.dis_connect)
                findViewById<TextView>(R.id.tv_progress_1).text = ""
                upgrading.remove(1)
            }

            // session1 is read when onReady fires, which is the session just built unless connect1
            // has replaced it since; the read task then fetches the device's info string.
            override fun onReady() {
                val task = ScooterReadTask(
                    session1 ?: throw NullPointerException(),
                    object : OnProgressListener<String> {
                        // Read progress fills the info label until onComplete replaces it with the
                        // parsed fields.
                        override fun onProgress(progress: Progress) {
                            findViewById<TextView>(R.id.tv_info_1).text =
                                "percent = ${progress.percent}%, speed = ${progress.speed}b/s"
                        }

                        // For example, "VERSION:V1,IP:host,PORT:80,APN:net" shows "V1, host, 80,
                        // net"; a key missing from the answer prints as null in its place.
                        override fun onComplete(t: String) {
                            val fwInfoMap = processFwInfo(t)
                            findViewById<TextView>(R.id.tv_info_1).text =
                                "${fwInfoMap["VERSION"]}, ${fwInfoMap["IP"]}, ${fwInfoMap["PORT"]}, ${fwInfoMap["APN"]}"
                        }

                        // Read status and errors are ignored, so a failed read leaves the last
                        // progress text in the info label.
                        override fun onStatusChanged(status: Int, e: Throwable?) {

                        }
                    })
                task.start()
            }

        })
        session1?.connect()
    }

    /**
     * Same as connect1 for slot 2: et_key_2, session2, tv_info_2, tv_progress_2 and number 2.
     */
    fun connect2(address: String) {
        val key = findViewById<EditText>(R.id.et_key_2).text.toString()
        if (TextUtils.isEmpty(key)) {
            ToastUtil.showShortToast(getString(R.string.key_cannot_be_empty))
            return
        }

        session2?.disConnect()
        session2 = ScooterSession.Builder()
            .address(address)
            .deviceKey(key)
            .deviceType(deviceType)
            .updateKey(updateKey)
            .build()
        session2?.setListener(object : SimpleSessionListener() {
            override fun onConnecting() {
                findViewById<TextView>(R.id.tv_info_2).setText(R.string.connecting)
            }

            override fun onConnected() {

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
                val task = ScooterReadTask(
                    session2 ?: throw NullPointerException(),
                    object : OnProgressListener<String> {
                        override fun onProgress(progress: Progress) {
                            findViewById<TextView>(R.id.tv_info_2).text =
                                "percent = ${progress.percent}%, speed = ${progress.speed}b/s"
                        }

                        override fun onComplete(t: String) {
                            val fwInfoMap = processFwInfo(t)
                            findViewById<TextView>(R.id.tv_info_2).text =
                                "${fwInfoMap["VERSION"]}, ${fwInfoMap["IP"]}, ${fwInfoMap["PORT"]}, ${fwInfoMap["APN"]}"
                        }

                        override fun onStatusChanged(status: Int, e: Throwable?) {

                        }
                    })
                task.start()
            }

        })
        session2?.connect()
    }

    /**
     * Same as connect1 for slot 3: et_key_3, session3, tv_info_3, tv_progress_3 and number 3.
     */
    fun connect3(address: String) {
        val key = findViewById<EditText>(R.id.et_key_3).text.toString()
        if (TextUtils.isEmpty(key)) {
            ToastUtil.showShortToast(getString(R.string.key_cannot_be_empty))
            return
        }

        session3?.disConnect()
        session3 = ScooterSession.Builder()
            .address(address)
            .deviceKey(key)
            .deviceType(deviceType)
            .updateKey(updateKey)
            .build()
        session3?.setListener(object : SimpleSessionListener() {
            override fun onConnecting() {
                findViewById<TextView>(R.id.tv_info_3).setText(R.string.connecting)
            }

            override fun onConnected() {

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
                val task = ScooterReadTask(
                    session3 ?: throw NullPointerException(),
                    object : OnProgressListener<String> {
                        override fun onProgress(progress: Progress) {
                            findViewById<TextView>(R.id.tv_info_3).text =
                                "percent = ${progress.percent}%, speed = ${progress.speed}b/s"
                        }

                        override fun onComplete(t: String) {
                            val fwInfoMap = processFwInfo(t)
                            findViewById<TextView>(R.id.tv_info_3).text =
                                "${fwInfoMap["VERSION"]}, ${fwInfoMap["IP"]}, ${fwInfoMap["PORT"]}, ${fwInfoMap["APN"]}"
                        }

                        override fun onStatusChanged(status: Int, e: Throwable?) {

                        }
                    })
                task.start()
            }

        })
        session3?.connect()
    }

    /**
     * Same as connect1 for slot 4: et_key_4, session4, tv_info_4, tv_progress_4 and number 4.
     */
    fun connect4(address: String) {
        val key = findViewById<EditText>(R.id.et_key_4).text.toString()
        if (TextUtils.isEmpty(key)) {
            ToastUtil.showShortToast(getString(R.string.key_cannot_be_empty))
            return
        }

        session4?.disConnect()
        session4 = ScooterSession.Builder()
            .address(address)
            .deviceKey(key)
            .deviceType(deviceType)
            .updateKey(updateKey)
            .build()
        session4?.setListener(object : SimpleSessionListener() {
            override fun onConnecting() {
                findViewById<TextView>(R.id.tv_info_4).setText(R.string.connecting)
            }

            override fun onConnected() {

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
                val task = ScooterReadTask(
                    session4 ?: throw NullPointerException(),
                    object : OnProgressListener<String> {
                        override fun onProgress(progress: Progress) {
                            findViewById<TextView>(R.id.tv_info_4).text =
                                "percent = ${progress.percent}%, speed = ${progress.speed}b/s"
                        }

                        override fun onComplete(t: String) {
                            val fwInfoMap = processFwInfo(t)
                            findViewById<TextView>(R.id.tv_info_4).text =
                                "${fwInfoMap["VERSION"]}, ${fwInfoMap["IP"]}, ${fwInfoMap["PORT"]}, ${fwInfoMap["APN"]}"
                        }

                        override fun onStatusChanged(status: Int, e: Throwable?) {

                        }
                    })
                task.start()
            }

        })
        session4?.connect()
    }

    /**
     * Splits on commas, then splits each piece on colons, and keeps only pieces with exactly two
     * parts. "A:1,B,C:2:3" gives {A=1}, because "B" has one part and "C:2:3" has three. A repeated
     * key keeps its last value. Empty input yields an empty map. Spaces are not trimmed, so " IP"
     * would not match the IP lookup.
     */
    fun processFwInfo(info: String): HashMap<String, String> {
        val map = HashMap<String, String>()
        val split = info.split(",")
        split.forEach {
            val strings = it.split(":")
            if (strings.size == 2) {
                map[strings[0]] = strings[1]
            }
        }
        return map
    }

    override fun onBackPressed() {
        // While a slot is upgrading, back asks for confirmation first. The dialog cannot be
        // dismissed by tapping outside it, and confirming calls the superclass directly so this
        // check is not repeated.
        if (isUpgrade) {
            // Cancel only closes the dialog; the activity and every running upgrade continue.
            AlertDialog.Builder(this)
                .setTitle(R.string.warning)
                .setCancelable(false)
                .setMessage(R.string.exit_upgrade)
                .setIcon(R.mipmap.ic_launcher)
                .setPositiveButton(R.string.confirm) { dialog, which ->
                    super@MulUpgradeActivity.onBackPressed()
                }
                .setNegativeButton(R.string.cancel) { dialog, which ->
                }
                .create()
                .show()
            return
        }
        // With no slot upgrading, back goes straight to the default behaviour and leaves the
        // activity; onDestroy then disconnects the sessions.
        super.onBackPressed()

    }

}
