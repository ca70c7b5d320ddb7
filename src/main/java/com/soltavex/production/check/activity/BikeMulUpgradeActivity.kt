/*
 * Runs up to four BLE bike sessions side by side, one per numbered slot (1 to 4), each with its
 * own address field, key field, info text and progress text. A slot gets its address from the scan
 * dialog, from a QR code mapped through the map that ossUtils provides, or from typing, and every
 * path ends in that slot's connectN. That method builds a Bike3In1Session from the slot's key plus
 * the shared deviceType and updateKey, then reads device info once the session is ready. The
 * upgrade buttons start a BLUpgradeTask on the slot's session with the shared firmware file, and
 * the upgrading set lets back navigation warn while any slot is busy. initView must run before
 * initData and initListener, because dialogUtils is created there and used by their callbacks.
 */
package com.soltavex.production.check.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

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
import com.soltavex.support.ble.rover.CommandManager
import com.soltavex.support.ble.session.SimpleSessionListener
import com.soltavex.support.ble.session.sub.Bike3In1Session
import com.soltavex.support.ble.protocol.bike.model.BLShutdownResult
import com.soltavex.support.ble.task.OnProgressListener
import com.soltavex.support.ble.task.Progress
import com.soltavex.support.ble.task.bike.BLReadTask
import com.soltavex.support.ble.task.bike.BLUpgradeTask

/**
 * 单车4路固件升级界面
 */
class BikeMulUpgradeActivity : AppCompatActivity() {

    /**
     * Numeric form of deviceType, parsed as hex in initData and passed to every BLUpgradeTask; for
     * example "1A" becomes 26.
     */
    var deviceTypeInt = 0
    private var firmwareVersion: String? = null
    /**
     * firmwareName, firmwareDate and firmwareNode are filled in initData but read nowhere else in
     * this class; only firmwareVersion reaches the screen, as the title.
     */
    private var firmwareName: String? = null
    private var firmwareDate: Long = 0
    private var firmwareNode: String? = null
    /**
     * One update key shared by all four sessions and all four upgrade tasks; it is read from
     * ProductionSetting once, in initData.
     */
    var updateKey = ""
    /**
     * A single instance serves two roles: its fwFile feeds every upgrade task, and its
     * getMacNumMap resolves scanned QR codes to device addresses.
     */
    private val ossUtils = OssUtils(false)
    private lateinit var dialogUtils: DialogUtils
    /**
     * Text form of the device type, given as is to each session builder; deviceTypeInt holds the
     * parsed number.
     */
    private var deviceType: String = ""

    /**
     * One session per slot. Each stays null until the slot first connects, and connectN replaces
     * it on each later connect after disconnecting the old one.
     */
    var session1: ISession? = null
    var session2: ISession? = null
    var session3: ISession? = null
    var session4: ISession? = null


    /**
     * The slots whose upgrade is running: a slot's upgrade progress adds it, and its completion,
     * failure or disconnect removes it. Back navigation asks for confirmation while any is left.
     */
    private val upgrading = HashSet<Int>()
    /**
     * True while at least one slot number is in the set: {2} gives true and {} gives false.
     */
    val isUpgrade: Boolean
        get() = upgrading.isNotEmpty()


    /**
     * The order matters: initView assigns the lateinit dialogUtils, which initData's download
     * error callback and onActivityResult both use.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mul_upgrade)
        initView()
        initData()
        initListener()
    }

    /**
     * Ends every slot's session when the screen goes away; slots that never connected are null and
     * are skipped by the safe calls.
     */
    override fun onDestroy() {
        super.onDestroy()
        //关闭蓝牙连接
        session1?.disConnect()
        session2?.disConnect()
        session3?.disConnect()
        session4?.disConnect()
    }

    private fun initView() {
        // This must be assigned before any hint is shown, because reading a lateinit property
        // first throws UninitializedPropertyAccessException.
        dialogUtils = DialogUtils(this)
        /**
         * 显示开锁按钮
         */
        findViewById<Button>(R.id.btn_unlock_1).visibility = View.VISIBLE
        findViewById<Button>(R.id.btn_unlock_2).visibility = View.VISIBLE
        findViewById<Button>(R.id.btn_unlock_3).visibility = View.VISIBLE
        findViewById<Button>(R.id.btn_unlock_4).visibility = View.VISIBLE
    }

    /**
     * Loads the production settings once. All four key fields are filled with the same device key,
     * and a slot may edit its own copy, because connectN reads the field when it is called.
     */
    private fun initData() {
        val deviceKey = ProductionSetting.getDeviceKey()
        deviceType = ProductionSetting.getDeviceTypeString()
        // Radix 16, so "0F" gives 15; text that is not hex makes parseInt throw
        // NumberFormatException, which aborts onCreate.
        deviceTypeInt = Integer.parseInt(deviceType,16)
        updateKey = ProductionSetting.getUpdateKey()

        firmwareVersion = ProductionSetting.getFWVersion()
        firmwareName = ProductionSetting.getFWName()
        // A missing firmware date is turned into a NullPointerException here, so the screen cannot
        // open without one.
        firmwareDate = ProductionSetting.getFWDate()?: throw NullPointerException()
        firmwareNode = ProductionSetting.getFWDesc()

        // The title is replaced only when a version string exists; otherwise the layout's own
        // title text stays.
        if(!TextUtils.isEmpty(firmwareVersion)){
            findViewById<TextView>(R.id.tv_title).text = firmwareVersion
        }

        findViewById<EditText>(R.id.et_key_1).setText(deviceKey)
        findViewById<EditText>(R.id.et_key_2).setText(deviceKey)
        findViewById<EditText>(R.id.et_key_3).setText(deviceKey)
        findViewById<EditText>(R.id.et_key_4).setText(deviceKey)

        //获取固件文件
        ossUtils.downloadFile(object : OssUtils.OnOssFileDownloadListener {
            override fun onStart() {
                Log.d(TAG, "开始下载")
            }

            // A successful download is only logged. The file reaches the upgrade tasks later, when
            // an upgrade button reads ossUtils.fwFile.
            override fun onSuccess() {
                Log.d(TAG, "下载成功")
            }

            // A FileException shows its own message; any other error shows the generic
            // download-failed string.
            override fun onError(e: Throwable) {
                Log.d(TAG, "下载失败")
                dialogUtils.showHint(if (e is FileException) e.message else getString(R.string.fw_file_download_failed))
            }
        })
    }

    /**
     * Wires four identical slot panels. Each slot's listeners touch only that slot's views,
     * session and number, so a change to one slot has to be repeated in the other three.
     */
    private fun initListener() {
        findViewById<ImageButton>(R.id.btn_back).setOnClickListener { onBackPressed() }

        // Any current session of the slot is dropped before the chosen device is used. The address
        // is also written into the slot's field, so the connect button can reuse it later.
        findViewById<Button>(R.id.btn_scan_1).setOnClickListener {
            ScanDialog().apply {
                setOnScanListener(object : ScanDialog.OnScanListener {
                    override fun onChoose(device: Device) {
                        session1?.disConnect()
                        val bleDevice = device.device
                        findViewById<EditText>(R.id.et_mac_1).setText(bleDevice.address)
                        connect1(bleDevice.address)
                    }
                })
            }.show(supportFragmentManager, ScanDialog::class.java.simpleName)
        }
        findViewById<Button>(R.id.btn_scan_2).setOnClickListener {
            ScanDialog().apply {
                setOnScanListener(object : ScanDialog.OnScanListener {
                    override fun onChoose(device: Device) {
                        session2?.disConnect()
                        val bleDevice = device.device
                        findViewById<EditText>(R.id.et_mac_2).setText(bleDevice.address)
                        connect2(bleDevice.address)
                    }
                })
            }.show(supportFragmentManager, ScanDialog::class.java.simpleName)
        }
        findViewById<Button>(R.id.btn_scan_3).setOnClickListener {
            ScanDialog().apply {
                setOnScanListener(object : ScanDialog.OnScanListener {
                    override fun onChoose(device: Device) {
                        session3?.disConnect()
                        val bleDevice = device.device
                        findViewById<EditText>(R.id.et_mac_3).setText(bleDevice.address)
                        connect3(bleDevice.address)
                    }
                })
            }.show(supportFragmentManager, ScanDialog::class.java.simpleName)
        }
        findViewById<Button>(R.id.btn_scan_4).setOnClickListener {
            ScanDialog().apply {
                setOnScanListener(object : ScanDialog.OnScanListener {
                    override fun onChoose(device: Device) {
                        session4?.disConnect()
                        val bleDevice = device.device
                        findViewById<EditText>(R.id.et_mac_4).setText(bleDevice.address)
                        connect4(bleDevice.address)
                    }
                })
            }.show(supportFragmentManager, ScanDialog::class.java.simpleName)
        }

        // The slot is disconnected first, then the camera scanner opens with request code 1000
        // plus the slot number; onActivityResult maps that code back to the slot. The disconnect
        // happens even if camera permission is then denied.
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

        // Each shutdown button passes its slot's current session, which may be null; shutdown
        // handles that by showing a toast.
        findViewById<Button>(R.id.btn_shutdown_1).setOnClickListener {
            shutdown(session1)
        }
        findViewById<Button>(R.id.btn_shutdown_2).setOnClickListener {
            shutdown(session2)
        }
        findViewById<Button>(R.id.btn_shutdown_3).setOnClickListener {
            shutdown(session3)
        }
        findViewById<Button>(R.id.btn_shutdown_4).setOnClickListener {
            shutdown(session4)
        }

        // Connects to the typed address. An empty field does nothing and shows no message.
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

        // Disconnect keeps the session object in its field, so the upgrade and unlock buttons
        // still see it. The next connect builds a fresh session anyway.
        findViewById<Button>(R.id.btn_disconnect_1).setOnClickListener { session1?.disConnect() }
        findViewById<Button>(R.id.btn_disconnect_2).setOnClickListener { session2?.disConnect() }
        findViewById<Button>(R.id.btn_disconnect_3).setOnClickListener { session3?.disConnect() }
        findViewById<Button>(R.id.btn_disconnect_4).setOnClickListener { session4?.disConnect() }

        // With no session, the elvis returns from the click lambda before any task is built,
        // silently. The task reads ossUtils.fwFile at the moment of the press, so it gets whatever
        // the download has stored by then.
        findViewById<Button>(R.id.btn_upgrade_1).setOnClickListener {
            BLUpgradeTask(
                    session1 ?: return@setOnClickListener,
                    ossUtils.fwFile,
                    deviceTypeInt,
                    updateKey,
                    object : OnProgressListener<Boolean> {
                        override fun onProgress(progress: Progress) {
                            // The slot is marked as upgrading on the first progress callback, not
                            // at start, so a back press before any progress arrives gives no
                            // warning. Repeated adds are harmless because a HashSet keeps each
                            // number once.
                            findViewById<TextView>(R.id.tv_progress_1).text = "pack=${progress.finishPack}/${progress.totalPack}, percent=${progress.percent}%, speed=${progress.speed}b/s"
                            upgrading.add(1)
                        }

                        // A true result shows success and false shows the failure string; either
                        // way the slot leaves the upgrading set.
                        override fun onComplete(t: Boolean) {
                            findViewById<TextView>(R.id.tv_progress_1).setText(if (t) R.string.success else R.string.upgrade_unsuccessful)
                            upgrading.remove(1)
                        }

                        // Only a non-null throwable counts as a failure here; the status code
                        // alone changes nothing on screen.
                        override fun onStatusChanged(status: Int, e: Throwable?) {
                            if (e != null) {
                                findViewById<TextView>(R.id.tv_progress_1).text = getString(R.string.upgrade_unsuccessful) + ": " + e.message
                                upgrading.remove(1)
                            }
                        }
                    }
            ).apply {
                start()
            }
        }
        // Same flow as slot 1, bound to session2, tv_progress_2 and slot number 2 in the upgrading
        // set.
        findViewById<Button>(R.id.btn_upgrade_2).setOnClickListener {
            BLUpgradeTask(
                    session2 ?: return@setOnClickListener,
                    ossUtils.fwFile,
                    deviceTypeInt,
                    updateKey,
                    object : OnProgressListener<Boolean> {
                        override fun onProgress(progress: Progress) {
                            findViewById<TextView>(R.id.tv_progress_2).text = "pack=${progress.finishPack}/${progress.totalPack}, percent=${progress.percent}%, speed=${progress.speed}b/s"
                            upgrading.add(2)
                        }

                        override fun onComplete(t: Boolean) {
                            findViewById<TextView>(R.id.tv_progress_2).setText(if (t) R.string.success else R.string.upgrade_unsuccessful)
                            upgrading.remove(2)
                        }

                        override fun onStatusChanged(status: Int, e: Throwable?) {
                            if (e != null) {
                                findViewById<TextView>(R.id.tv_progress_2).text = getString(R.string.upgrade_unsuccessful) + ": " + e.message
                                upgrading.remove(2)
                            }
                        }
                    }
            ).apply {
                start()
            }
        }
        // Same flow as slot 1, bound to session3, tv_progress_3 and slot number 3.
        findViewById<Button>(R.id.btn_upgrade_3).setOnClickListener {
            BLUpgradeTask(
                    session3 ?: return@setOnClickListener,
                    ossUtils.fwFile,
                    deviceTypeInt,
                    updateKey,
                    object : OnProgressListener<Boolean> {
                        override fun onProgress(progress: Progress) {
                            findViewById<TextView>(R.id.tv_progress_3).text = "pack=${progress.finishPack}/${progress.totalPack}, percent=${progress.percent}%, speed=${progress.speed}b/s"
                            upgrading.add(3)
                        }

                        override fun onComplete(t: Boolean) {
                            findViewById<TextView>(R.id.tv_progress_3).setText(if (t) R.string.success else R.string.upgrade_unsuccessful)
                            upgrading.remove(3)
                        }

                        override fun onStatusChanged(status: Int, e: Throwable?) {
                            if (e != null) {
                                findViewById<TextView>(R.id.tv_progress_3).text = getString(R.string.upgrade_unsuccessful) + ": " + e.message
                                upgrading.remove(3)
                            }
                        }
                    }
            ).apply {
                start()
            }
        }
        // Same flow as slot 1, bound to session4, tv_progress_4 and slot number 4.
        findViewById<Button>(R.id.btn_upgrade_4).setOnClickListener {
            BLUpgradeTask(
                    session4 ?: return@setOnClickListener,
                    ossUtils.fwFile,
                    deviceTypeInt,
                    updateKey,
                    object : OnProgressListener<Boolean> {
                        override fun onProgress(progress: Progress) {
                            findViewById<TextView>(R.id.tv_progress_4).text = "pack=${progress.finishPack}/${progress.totalPack}, percent=${progress.percent}%, speed=${progress.speed}b/s"
                            upgrading.add(4)
                        }

                        override fun onComplete(t: Boolean) {
                            findViewById<TextView>(R.id.tv_progress_4).setText(if (t) R.string.success else R.string.upgrade_unsuccessful)
                            upgrading.remove(4)
                        }

                        override fun onStatusChanged(status: Int, e: Throwable?) {
                            if (e != null) {
                                findViewById<TextView>(R.id.tv_progress_4).text = getString(R.string.upgrade_unsuccessful) + ": " + e.message
                                upgrading.remove(4)
                            }
                        }
                    }
            ).apply {
                start()
            }
        }

        // Each unlock button passes its slot's session; unlock checks that it is connected.
        findViewById<Button>(R.id.btn_unlock_1).setOnClickListener {
            unlock(session1)
        }
        findViewById<Button>(R.id.btn_unlock_2).setOnClickListener {
            unlock(session2)
        }
        findViewById<Button>(R.id.btn_unlock_3).setOnClickListener {
            unlock(session3)
        }
        findViewById<Button>(R.id.btn_unlock_4).setOnClickListener {
            unlock(session4)
        }
    }

    /**
     * Sends the shutdown command only on a connected session, and shows a toast otherwise. A
     * result is only logged, and a failure is ignored without any message.
     */
    private fun shutdown(session: ISession?) {
        val connected = session?.isConnect ?: false
        if (!connected) {
            Toast.makeText(this, getString(R.string.connect_device_first), Toast.LENGTH_SHORT).show()
            return
        }
        // When connected is true the session is non-null, but the compiler cannot see that; this
        // line gives the smart cast used below.
        session ?: return

        //关机
        session.call(CommandManager.blCommand.shutdown()).enqueue(object : SessionCallback<BLShutdownResult> {
            override fun onSuccess(call: ISessionCall<BLShutdownResult>, resp: IResp<BLShutdownResult>) {
                resp.result?.apply {
                    Log.d("=====", toString())
                }
            }

            override fun onFailure(call: ISessionCall<BLShutdownResult>, e: Throwable) {
            }
        })
    }

    /**
     * Sends the unlock command on a connected session, and shows a toast otherwise. The call
     * carries a timeout of 3000, and a failure or timeout ends in the empty onFailure with no
     * message.
     */
    private fun unlock(session: ISession?) {
        val connected = session?.isConnect ?: false
        if (!connected) {
            Toast.makeText(this, getString(R.string.connect_device_first), Toast.LENGTH_SHORT).show()
            return
        }
        session ?: return

        // Whole seconds since the epoch come from integer division of the millisecond clock: 5500
        // ms becomes 5.
        session.call(
                CommandManager.blCommand.unlock(0, System.currentTimeMillis() / 1000, 0)
        ).timeout(3000).enqueue(object : SessionCallback<Boolean> {
            override fun onSuccess(call: ISessionCall<Boolean>, resp: IResp<Boolean>) {
                Toast.makeText(this@BikeMulUpgradeActivity, getString(R.string.unlocked_successfully), Toast.LENGTH_SHORT).show()
                // After the success toast, the unlock reply is sent with execute(), the
                // synchronous form, from inside the callback.
                session.call(CommandManager.blCommand.unlockReply()).execute()
            }

            override fun onFailure(call: ISessionCall<Boolean>, e: Throwable) {

            }
        })
    }

    /**
     * 打开扫码界面
     *
     * @param code 识别码
     */
    private fun toScanQrActivity(code: Int) {
        // Requests camera permission first, and opens the scanner only once it is granted. A
        // denial does nothing, which leaves the slot disconnected by the QR button.
        PermissionUtils.permission(PermissionConstants.CAMERA)
                .callback(object : PermissionUtils.SimpleCallback {
                    override fun onGranted() {
                        startActivityForResult(Intent(this@BikeMulUpgradeActivity, CaptureActivity::class.java), code)
                    }

                    override fun onDenied() {

                    }
                }).request()
    }

    /**
     * Only a RESULT_OK result with data is handled; a cancelled scan ends here without a message.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                val content = data.getStringExtra("extra_scan_content")
                if (TextUtils.isEmpty(content)) {
                    dialogUtils.showHint(getString(R.string.qr_code_empty))
                    return
                }

                // The scanned text is reduced to a lookup key and then matched against the address
                // map that ossUtils provides.
                val key = QRUtils.parseQRContent(content)

                val numMap = ossUtils.getMacNumMap()
                // The empty map is checked before the lookup, so a missing map file gets its own
                // hint instead of "no associated device".
                if (numMap.isEmpty()) {
                    dialogUtils.showHint(getString(R.string.no_qr_code_file_downloaded))
                    return
                }

                val device = numMap[key]
                if (device == null) {
                    dialogUtils.showHint(getString(R.string.no_associated_device_found))
                } else {
                    // The request code picks the slot. Codes other than 1001 to 1004 match no
                    // branch, and nothing happens.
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
        }
    }

    /**
     * The slot's key is read from its field when this runs. An empty key aborts before the
     * existing session is touched, so an earlier connection survives.
     */
    fun connect1(address: String) {
        val key = findViewById<EditText>(R.id.et_key_1).text.toString()
        if (TextUtils.isEmpty(key)) {
            ToastUtil.showShortToast(getString(R.string.key_cannot_be_empty))
            return
        }
        // The old session is disconnected before being replaced, so the slot never holds two live
        // connections.
        session1?.disConnect()
        session1 = Bike3In1Session.Builder()
                .address(address)
                .deviceKey(key)
                .deviceType(deviceType)
                .updateKey(updateKey)
                .build()

        session1?.apply {
            // The listener is attached before connect() is called, so the first onConnecting
            // callback is received.
            setListener(object : SimpleSessionListener() {
                override fun onConnecting() {
                    findViewById<TextView>(R.id.tv_info_1).setText(R.string.connecting)
                }

                override fun onConnected() {}
                // Once the session is ready, one read task fetches the device info string.
                // session1 is read when this callback fires, so after a reconnect it refers to the
                // newer session.
                override fun onReady() {
                    BLReadTask(
                            session1 ?: throw NullPointerException(),
                            object : OnProgressListener<String> {
                                override fun onProgress(progress: Progress) {
                                    findViewById<TextView>(R.id.tv_info_1).text = "percent = ${progress.percent}%, speed = ${progress.speed}b/s"
                                }

                                // The parsed map is shown in a fixed order. A missing key prints
                                // "null" through the string template, so "VERSION:V2,PORT:9000"
                                // shows "V2, null, 9000, null".
                                override fun onComplete(t: String) {
                                    processFwInfo(t).apply {
                                        findViewById<TextView>(R.id.tv_info_1).text = "${get("VERSION")}, ${get("IP")}, ${get("PORT")}, ${get("APN")}"
                                    }
                                }

                                // Status changes of the read task are ignored, so a failed read
                                // leaves the last progress text on screen.
                                override fun onStatusChanged(status: Int, e: Throwable?) {

                                }
                            }
                    ).apply {
                        start()
                    }
                }

                // A disconnect clears this slot's progress text and its upgrade mark. The session
                // object stays in session1, so upgrade can still be pressed on it.
                override fun onDisconnected() {
                    findViewById<TextView>(R.id.tv_info_1).setText(R.string.dis_connect)
                    findViewById<TextView>(R.id.tv_progress_1).text = ""
                    upgrading.remove(1)
                }

                override fun onDeviceNoSupport() {
                    findViewById<TextView>(R.id.tv_info_1).setText(R.string.device_not_support)
                }
            })

        }

        // The connection starts only after the listener is in place; all later slot updates arrive
        // through that listener.
        session1?.connect()
    }

    /**
     * Same flow as connect1 for slot 2: key from et_key_2, session2, and the slot 2 info and
     * progress views.
     */
    fun connect2(address: String) {
        val key = findViewById<EditText>(R.id.et_key_2).text.toString()
        if (TextUtils.isEmpty(key)) {
            ToastUtil.showShortToast(getString(R.string.key_cannot_be_empty))
            return
        }
        session2?.disConnect()
        session2 = Bike3In1Session.Builder()
                .address(address)
                .deviceKey(key)
                .deviceType(deviceType)
                .updateKey(updateKey)
                .build()

        session2?.apply {
            setListener(object : SimpleSessionListener() {
                override fun onConnecting() {
                    findViewById<TextView>(R.id.tv_info_2).setText(R.string.connecting)
                }

                override fun onConnected() {}
                override fun onReady() {
                    BLReadTask(
                            session2 ?: throw NullPointerException(),
                            object : OnProgressListener<String> {
                                override fun onProgress(progress: Progress) {
                                    findViewById<TextView>(R.id.tv_info_2).text = "percent = ${progress.percent}%, speed = ${progress.speed}b/s"
                                }

                                override fun onComplete(t: String) {
                                    processFwInfo(t).apply {
                                        findViewById<TextView>(R.id.tv_info_2).text = "${get("VERSION")}, ${get("IP")}, ${get("PORT")}, ${get("APN")}"
                                    }
                                }

                                override fun onStatusChanged(status: Int, e: Throwable?) {

                                }
                            }
                    ).apply {
                        start()
                    }
                }

                override fun onDisconnected() {
                    findViewById<TextView>(R.id.tv_info_2).setText(R.string.dis_connect)
                    findViewById<TextView>(R.id.tv_progress_2).text = ""
                    upgrading.remove(2)
                }

                override fun onDeviceNoSupport() {
                    findViewById<TextView>(R.id.tv_info_2).setText(R.string.device_not_support)
                }
            })

        }

        session2?.connect()
    }

    /**
     * Same flow as connect1 for slot 3: key from et_key_3, session3, and the slot 3 views.
     */
    fun connect3(address: String) {
        val key = findViewById<EditText>(R.id.et_key_3).text.toString()
        if (TextUtils.isEmpty(key)) {
            ToastUtil.showShortToast(getString(R.string.key_cannot_be_empty))
            return
        }
        session3?.disConnect()
        session3 = Bike3In1Session.Builder()
                .address(address)
                .deviceKey(key)
                .deviceType(deviceType)
                .updateKey(updateKey)
                .build()

        session3?.apply {
            setListener(object : SimpleSessionListener() {
                override fun onConnecting() {
                    findViewById<TextView>(R.id.tv_info_3).setText(R.string.connecting)
                }

                override fun onConnected() {}
                override fun onReady() {
                    BLReadTask(
                            session3 ?: throw NullPointerException(),
                            object : OnProgressListener<String> {
                                override fun onProgress(progress: Progress) {
                                    findViewById<TextView>(R.id.tv_info_3).text = "percent = ${progress.percent}%, speed = ${progress.speed}b/s"
                                }

                                override fun onComplete(t: String) {
                                    processFwInfo(t).apply {
                                        findViewById<TextView>(R.id.tv_info_3).text = "${get("VERSION")}, ${get("IP")}, ${get("PORT")}, ${get("APN")}"
                                    }
                                }

                                override fun onStatusChanged(status: Int, e: Throwable?) {

                                }
                            }
                    ).apply {
                        start()
                    }
                }

                override fun onDisconnected() {
                    findViewById<TextView>(R.id.tv_info_3).setText(R.string.dis_connect)
                    findViewById<TextView>(R.id.tv_progress_3).text = ""
                    upgrading.remove(3)
                }

                override fun onDeviceNoSupport() {
                    findViewById<TextView>(R.id.tv_info_3).setText(R.string.device_not_support)
                }
            })

        }

        session3?.connect()
    }

    /**
     * Same flow as connect1 for slot 4: key from et_key_4, session4, and the slot 4 views.
     */
    fun connect4(address: String) {
        val key = findViewById<EditText>(R.id.et_key_4).text.toString()
        if (TextUtils.isEmpty(key)) {
            ToastUtil.showShortToast(getString(R.string.key_cannot_be_empty))
            return
        }
        session4?.disConnect()
        session4 = Bike3In1Session.Builder()
                .address(address)
                .deviceKey(key)
                .deviceType(deviceType)
                .updateKey(updateKey)
                .build()

        session4?.apply {
            setListener(object : SimpleSessionListener() {
                override fun onConnecting() {
                    findViewById<TextView>(R.id.tv_info_4).setText(R.string.connecting)
                }

                override fun onConnected() {}
                override fun onReady() {
                    BLReadTask(
                            session4 ?: throw NullPointerException(),
                            object : OnProgressListener<String> {
                                override fun onProgress(progress: Progress) {
                                    findViewById<TextView>(R.id.tv_info_4).text = "percent = ${progress.percent}%, speed = ${progress.speed}b/s"
                                }

                                override fun onComplete(t: String) {
                                    processFwInfo(t).apply {
                                        findViewById<TextView>(R.id.tv_info_4).text = "${get("VERSION")}, ${get("IP")}, ${get("PORT")}, ${get("APN")}"
                                    }
                                }

                                override fun onStatusChanged(status: Int, e: Throwable?) {

                                }
                            }
                    ).apply {
                        start()
                    }
                }

                override fun onDisconnected() {
                    findViewById<TextView>(R.id.tv_info_4).setText(R.string.dis_connect)
                    findViewById<TextView>(R.id.tv_progress_4).text = ""
                    upgrading.remove(4)
                }

                override fun onDeviceNoSupport() {
                    findViewById<TextView>(R.id.tv_info_4).setText(R.string.device_not_support)
                }
            })

        }

        session4?.connect()
    }

    /**
     * Splits the info on commas and then on colons, keeping only pieces with exactly two parts.
     * For example, "VERSION:V2,PORT:9000" gives {VERSION=V2, PORT=9000}, while "A:B:C" or an empty
     * piece is dropped. Nothing is trimmed, so " PORT:1" is stored under " PORT", and a repeated
     * key keeps its last value.
     */
    fun processFwInfo(info: String): HashMap<String, String> {
        return HashMap<String, String>().apply {
            info.split(",")
                    .forEach {
                        val split = it.split(":")
                        if (split.size == 2) {
                            put(split[0], split[1])
                        }
                    }
        }
    }

    /**
     * While any slot is upgrading, leaving needs confirmation. The dialog cannot be dismissed
     * without a choice, and Cancel keeps the screen open. Confirming finishes the activity, and
     * onDestroy then disconnects all sessions.
     */
    override fun onBackPressed() {
        if (isUpgrade) {
            AlertDialog.Builder(this).setTitle(R.string.warning).setCancelable(false)
                    .setMessage(R.string.exit_upgrade).setIcon(R.mipmap.ic_launcher)
                    .setPositiveButton(R.string.confirm) { _, _ ->
                        super.onBackPressed()
                    }
                    .setNegativeButton(R.string.cancel) { _, _ ->

                    }
                    .create()
                    .show()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Set when the instance is built, before onCreate runs, so its place at the end of the class
     * does not affect the logging in initData.
     */
    private val TAG = "MulUpgradeActivity"

}
