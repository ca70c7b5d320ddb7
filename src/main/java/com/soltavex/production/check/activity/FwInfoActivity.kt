/*
 * Reads a firmware-information string from a scooter over BLE and shows it as a key/value list. A
 * device address comes either from a BLE scan dialog or from a camera QR scan that is looked up in
 * the local LitePal device table, and both paths end in connect(). connect() builds a
 * ScooterSession from that address, the key in the text field and the two companion constants.
 * Once the session reports ready, a ScooterReadTask fetches the string, and processFwInfo splits
 * it into rows for the adapter. The device key is kept in SPUtils under "fw_device_key" and can be
 * changed only through edit mode.
 */
package com.soltavex.production.check.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.constant.PermissionConstants
import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ToastUtils
import com.google.zxing.client.android.activity.CaptureActivity
import com.soltavex.production.check.R
import com.soltavex.production.check.adapter.FwInfoAdapter
import com.soltavex.production.check.db.DeviceEntity
import com.soltavex.production.check.dialog.BottomConnectMenuDialog
import com.soltavex.production.check.dialog.Device
import com.soltavex.production.check.dialog.ScanDialog
import com.soltavex.production.check.service.ToolService
import com.soltavex.production.check.utils.DialogUtils
import com.soltavex.production.check.utils.QRUtils
import com.soltavex.support.ble.session.BaseSession
import com.soltavex.support.ble.session.SimpleSessionListener
import com.soltavex.support.ble.session.sub.ScooterSession
import com.soltavex.support.ble.task.OnProgressListener
import com.soltavex.support.ble.task.Progress
import com.soltavex.support.ble.task.scooter.ScooterReadTask
import kotlinx.android.synthetic.main.activity_fw_info.*
import org.litepal.LitePal

class FwInfoActivity : AppCompatActivity() {
    /**
     * Replaced on every connect(), which disconnects the previous session first; disconnected when
     * the screen is destroyed.
     */
    private var session: BaseSession? = null
    private lateinit var dialogUtils: DialogUtils
    /**
     * Created on first access in initView; its list is replaced after each completed read.
     */
    val adapter: FwInfoAdapter by lazy {
        FwInfoAdapter()
    }
    /**
     * True while the key field is editable and the connect button is disabled.
     */
    private var isEditMode: Boolean = false

    /**
     * Passed into every ScooterSession built by connect() and shown read-only by FwMenuActivity.
     */
    companion object {
        const val UPDATE_KEY = "C7qn"
        const val DEVICE_TYPE = "60"
    }

    /**
     * One displayed row of firmware info; value is empty when the pair had no colon.
     */
    data class FwBean(
        var key: String,
        var value: String
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fw_info)
        initView()
        initListener()
    }

    override fun onDestroy() {
        super.onDestroy()
        session?.disConnect()
    }

    private fun initView() {
        dialogUtils = DialogUtils(this)
        recycler_view.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recycler_view.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        recycler_view.adapter = adapter
        // The field stays locked outside edit mode, so the key only changes through the
        // length-checked save path.
        et_key.isFocusable = false
        et_key.isFocusableInTouchMode = false
        // Restores the last saved key, or uses the built-in default when none has been saved yet.
        val localKey = SPUtils.getInstance().getString("fw_device_key", "4BKNwi77")
        et_key.setText(localKey)
        ToolService.checkQrFileVersion()
    }

    private fun initListener() {
        btn_connect.setOnClickListener {
            val bottomMenuDialog = BottomConnectMenuDialog()
            bottomMenuDialog.setOnBottomMenuListener(object : BottomConnectMenuDialog.OnBottomMenuListener {
                override fun onSearch() {
                    val scanDialog = ScanDialog()
                    scanDialog.setFilterName("Scooter|Segway IoT")
                    scanDialog.setOnScanListener(object : ScanDialog.OnScanListener {
                        override fun onChoose(device: Device) {
                            session?.disConnect()
                            connect(device.device.address)
                        }
                    })
                    scanDialog.show(supportFragmentManager, "ScanDialog")
                }

                override fun onScanQr() {
                    PermissionUtils.permission(PermissionConstants.CAMERA)
                        .callback(object : PermissionUtils.SimpleCallback {
                            override fun onGranted() {
                                // The result arrives in onActivityResult, which acts on any
                                // RESULT_OK without checking this request code.
                                startActivityForResult(
                                    Intent(this@FwInfoActivity, CaptureActivity::class.java),
                                    1001
                                )
                            }

                            // On denial no scan starts and no message is shown.
                            override fun onDenied() {

                            }
                        })
                        .request()
                }
            })
            bottomMenuDialog.show(supportFragmentManager, "BottomConnectMenuDialog")
        }
        btn_disconnect.setOnClickListener {
            session?.disConnect()
        }
        // Each tap switches between editing the key and saving it.
        btn_edit.setOnClickListener {
            isEditMode = !isEditMode
            if (isEditMode) {
                et_key.isFocusable = true
                et_key.isFocusableInTouchMode = true
                et_key.requestFocus()
                val inputManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                inputManager.showSoftInput(et_key, 0)
                btn_edit.setImageResource(R.drawable.ic_save)
                // connect() reads the field text directly, so connecting is blocked while the key
                // may be half-typed.
                btn_connect.isEnabled = false
            } else {
                val inputKey = et_key.text.toString()
                // The key must be exactly 8 characters; for example, a 7-character entry is
                // rejected, and the field stays editable with connect still disabled.
                if (TextUtils.isEmpty(inputKey) || inputKey.length != 8) {
                    ToastUtils.showShort(R.string.key_length_must_8)
                    return@setOnClickListener
                }
                et_key.isFocusable = false
                et_key.isFocusableInTouchMode = false
                val inputManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                inputManager.hideSoftInputFromWindow(et_key.windowToken, 0)
                btn_edit.setImageResource(R.drawable.ic_edit)
                // Saved so that the next launch and FwMenuActivity read the same key.
                SPUtils.getInstance().put("fw_device_key", inputKey)
                btn_connect.isEnabled = true
            }
        }

        btn_menu_detail.setOnClickListener {
            startActivity(Intent(this, FwMenuActivity::class.java))
        }
    }

    /**
     * Turns a scanned QR string into a stored device's MAC address and connects to it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (data == null) {
                // An OK result with no intent is ignored without a message.
                return
            }
            val content = data.getStringExtra("extra_scan_content")
            if (TextUtils.isEmpty(content)) {
                dialogUtils.showHint(getString(R.string.qr_code_empty))
                return
            }
            // The raw scan text is first normalised by QRUtils, then matched against stored qrCode
            // values; the first match wins.
            val deviceEntity = LitePal.where("qrCode=?", QRUtils.parseQRContent(content))
                .findFirst(DeviceEntity::class.java)
            if (deviceEntity == null) {
                dialogUtils.showHint(getString(R.string.no_associated_device_found))
                return
            }
            connect(deviceEntity.mac)
        }
    }

    fun connect(address: String) {
        dialogUtils.showLoadDialog()
        // The key is taken at connect time, so the value in the field, not only the saved one, is
        // what the session uses.
        val deviceKey = et_key.text.toString()
        // Drops any earlier session so that only one connection is live at a time.
        session?.disConnect()
        session = ScooterSession.Builder()
            .address(address)
            .deviceKey(deviceKey)
            .deviceType(DEVICE_TYPE)
            .updateKey(UPDATE_KEY)
            .build()
        session?.setListener(object : SimpleSessionListener() {
            override fun onConnected() {

            }

            override fun onDeviceNoSupport() {
                dialogUtils.hideLoadDialog()
                dialogUtils.showHint(getString(R.string.device_not_support))
                hide()
            }

            override fun onConnecting() {

            }

            // Fires on user disconnect or link loss; the load dialog is dismissed and the info
            // list hidden even if a read was in progress.
            override fun onDisconnected() {
                dialogUtils.hideLoadDialog()
                hide()
            }

            override fun onReady() {
                // session is assigned before connect() is called, so it is non-null when this
                // callback runs.
                ScooterReadTask(session!!, object : OnProgressListener<String> {
                    override fun onProgress(progress: Progress) {
                        // The load dialog doubles as a progress display, updated on every progress
                        // report.
                        dialogUtils.showLoadDialog("percent = ${progress.percent}%")
                    }

                    override fun onStatusChanged(status: Int, e: Throwable?) {
                        Log.d("=====", "status: $status")
                    }

                    override fun onComplete(t: String) {
                        dialogUtils.hideLoadDialog()
                        val fwInfo = processFwInfo(t)
                        adapter.setList(fwInfo)
                        show()
                    }

                }).start()
            }
        })
        session?.connect()
    }

    /**
     * Swaps the empty placeholder for the info list; hide() does the reverse.
     */
    fun show() {
        vg_empty.visibility = View.GONE
        vg_fw_info.visibility = View.VISIBLE
    }

    fun hide() {
        vg_empty.visibility = View.VISIBLE
        vg_fw_info.visibility = View.GONE
    }

    // Parses "key:value,key:value" firmware info into entries
    fun processFwInfo(value: String): List<FwBean> {
        val fwList = arrayListOf<FwBean>()
        // For "a:1,b,c:2:3" the pieces give a/1, b with an empty value, and c:2:3 is dropped
        // because it splits into three parts.
        val pairs = value.split(",")
        pairs.forEach { item ->
            val itemSplit = item.split(":")
            // An empty input still yields one row with an empty key and value, since split returns
            // a single empty piece.
            if (itemSplit.size == 2) {
                fwList.add(FwBean(itemSplit[0], itemSplit[1]))
            } else if (itemSplit.size == 1) {
                fwList.add(FwBean(itemSplit[0], ""))
            }
        }
        return fwList
    }
}
