/*
 * Lets an operator connect to a scooter over BLE by MAC address and device key, turn the device's
 * log output on or off, and show each streamed log line in a list. start() passes the MAC in the
 * intent. onCreate then fills the input fields and builds a ScooterSession before it wires the
 * buttons. Each button press re-reads the fields through verify() and then connects the session or
 * sends a readLog command. Log notifications arrive through a subscription and are added to the
 * LogAdapter. The activity state is the session, the adapter and the mac and bleKey strings that
 * verify() keeps in step with the fields.
 */
package com.soltavex.production.check.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.soltavex.production.check.R
import com.soltavex.production.check.adapter.LogAdapter
import com.soltavex.production.check.base.BaseActivity
import com.soltavex.production.check.bean.LogBean
import com.soltavex.production.check.utils.CommonUtils
import com.soltavex.production.check.utils.ProductionSetting
import com.soltavex.production.check.utils.ToastUtil
import com.soltavex.support.ble.core.IResp
import com.soltavex.support.ble.core.ISessionCall
import com.soltavex.support.ble.core.NotifyCallback
import com.soltavex.support.ble.core.SessionCallback
import com.soltavex.support.ble.protocol.nb.model.NbLogDataResult
import com.soltavex.support.ble.protocol.nb.model.NbLogResult
import com.soltavex.support.ble.rover.CommandManager
import com.soltavex.support.ble.session.SimpleSessionListener
import com.soltavex.support.ble.session.sub.ScooterSession

class NbLogActivity : BaseActivity() {
    /**
     * Set in initSession() from initView(), so it exists before any click handler or onDestroy()
     * reads it; the connect button replaces it with a new instance.
     */
    private lateinit var session: ScooterSession
    private lateinit var adapter: LogAdapter

    /**
     * Start empty and are overwritten first from the intent and settings, then from the trimmed
     * field text on every verify() call.
     */
    private var mac = ""
    private var bleKey = ""
    private var bleVersion = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CommonUtils.add(this)
        // The layout must be set before initView(), because initView() looks up views with
        // findViewById.
        setContentView(R.layout.activity_nb_log)
        initView()
        initData()
        initListener()
    }

    private fun initView() {
        // Reads the "mac" extra written by start(); a missing extra leaves an empty string, which
        // verify() then rejects.
        mac = intent.getStringExtra("mac") ?: ""
        bleKey = ProductionSetting.getDeviceKey() ?: ""
        bleVersion = ProductionSetting.getBleVersion()

        findViewById<EditText>(R.id.et_ble_key).setText(bleKey)
        findViewById<EditText>(R.id.et_scan_mac).setText(mac)

        // A vertical, non-reversed list, so log entries appear in the order the adapter receives
        // them.
        findViewById<RecyclerView>(R.id.log_list).layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        adapter = LogAdapter()
        findViewById<RecyclerView>(R.id.log_list).adapter = adapter

        initSession()
    }

    private fun initSession() {
        // Built from the current mac and bleKey values, with two connect retries and scan and
        // connect timeouts of 10000 each; the builder is not called again until the connect button
        // rebuilds it.
        session = ScooterSession.Builder()
            .address(mac)
            .deviceKey(bleKey)
            .deviceType("8A")
            .updateKey("Vgz7")
            .retryConnectCount(2)
            .scanTimeout(10000)
            .connectTimeout(10000)
            .build()

        // Each connection state is shown to the user as a short toast; onReady only writes to the
        // log.
        session.setListener(object : SimpleSessionListener() {
            override fun onConnecting() {
                Toast.makeText(
                    this@NbLogActivity, getString(R.string.connecting),
                    Toast.LENGTH_SHORT
                ).show()
            }

            override fun onConnected() {
                Toast.makeText(
                    this@NbLogActivity,
                    getString(R.string.connection_succeeded),
                    Toast.LENGTH_SHORT
                )
                    .show()
            }

            override fun onDisconnected() {
                Toast.makeText(
                    this@NbLogActivity,
                    getString(R.string.dis_connect),
                    Toast.LENGTH_SHORT
                )
                    .show()
            }

            override fun onDeviceNoSupport() {
                Toast.makeText(
                    this@NbLogActivity,
                    getString(R.string.device_not_support),
                    Toast.LENGTH_SHORT
                )
                    .show()
            }

            override fun onDeviceNoFound() {
                Toast.makeText(
                    this@NbLogActivity,
                    getString(R.string.device_not_found),
                    Toast.LENGTH_SHORT
                )
                    .show()
            }

            override fun onReady() {
                Log.i("88888888", "---------  走了连接成功。。。。")
            }
        })
    }

    private fun initListener() {
        findViewById<ImageButton>(R.id.btn_back).setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.connect_device_btn).setOnClickListener {
            if (verify()) {
                // A connected session is kept as it is and only a toast is shown, so edited fields
                // take effect only after a disconnect.
                if (session.isConnect()) {
                    ToastUtil.showShortToast(getString(R.string.connect))
                } else {
                    // The session is built again from the MAC and key as they are in the fields now.
                    session.disConnect()
                    initSession()
                    session.connect()
                }
            }
        }

        findViewById<Button>(R.id.dis_connect_btn).setOnClickListener {
            session.disConnect()
        }

        findViewById<Button>(R.id.open_log_btn).setOnClickListener {
            if (verify()) {
                // Log commands are sent only over a connected session; otherwise the handler
                // returns after a toast.
                if (session.isConnect().not()) {
                    ToastUtil.showShortToast(getString(R.string.connect_device_first))
                    return@setOnClickListener
                }
                startLog()
            }

        }

        findViewById<Button>(R.id.close_log_btn).setOnClickListener {
            if (verify()) {
                if (session.isConnect().not()) {
                    ToastUtil.showShortToast(getString(R.string.connect_device_first))
                    return@setOnClickListener
                }
                stopLog()
            }

        }

        findViewById<Button>(R.id.clear_log_btn).setOnClickListener {
            // The adapter's backing list is cleared in place, and the whole list is redrawn
            // because every row was removed.
            adapter.data.clear()
            adapter.notifyDataSetChanged()
        }
    }

    // readLog(1) turns log output on; on success the log stream is subscribed to
    private fun startLog() {
        // The result is handled asynchronously; the log stream subscription is made only inside
        // onSuccess, after the device reports success.
        session.call(CommandManager.nbCommand.readLog(1))
            .enqueue(object : SessionCallback<NbLogResult> {
                override fun onSuccess(call: ISessionCall<NbLogResult?>, data: IResp<NbLogResult>) {
                    val result = data.getResult()
                    if (result != null) {
                        Log.i("6666666666", "打印日志开始： " + result.toString())
                        if (result.isSuccess()) {
                            ToastUtil.showShortToast(getString(R.string.open_log))
                            // Opens a notification stream on the same session, so every log packet
                            // from the device calls the onSuccess below once.
                            session.call(CommandManager.nbCommand.logMonitor()).subscribe(
                                object : NotifyCallback<NbLogDataResult> {
                                    override fun onSuccess(
                                        call: ISessionCall<NbLogDataResult?>, data: IResp<NbLogDataResult>
                                    ) {
                                        // This result shadows the outer NbLogResult and holds the
                                        // single log packet.
                                        val result = data.getResult()
                                        if (result != null) {
                                            // Each packet becomes one row stamped with the local
                                            // time of arrival, not a time sent by the device.
                                            adapter.addData(
                                                LogBean(
                                                    System.currentTimeMillis(),
                                                    result.logStr
                                                )
                                            )
                                            Log.d("6666666666", "打印日志数据： " + result.toString())
                                        }
                                    }
                                })
                        }
                    }
                }

                override fun onFailure(call: ISessionCall<NbLogResult?>, e: Throwable) {}
            })
    }

    // readLog(2) turns log output off
    private fun stopLog() {
        // A toast is shown only when the device reports success, but the result is logged whenever
        // it is not null.
        session.call(CommandManager.nbCommand.readLog(2))
            .enqueue(object : SessionCallback<NbLogResult> {
                override fun onSuccess(call: ISessionCall<NbLogResult?>, data: IResp<NbLogResult>) {
                    val result = data.getResult()
                    if (result != null) {
                        if (result.isSuccess()) {
                            ToastUtil.showShortToast(getString(R.string.close_log))
                        }
                        Log.i("6666666666", "打印日志结束： " + result.toString())
                    }
                }

                override fun onFailure(call: ISessionCall<NbLogResult?>, e: Throwable) {
                }
            })
    }

    private fun initData() {

    }

    /**
     * Reads and trims both fields into mac and bleKey before checking them, so later code uses the
     * typed values. The key is checked first: with both fields empty, only the key message appears
     * and the method returns false.
     */
    private fun verify(): Boolean {
        bleKey = findViewById<EditText>(R.id.et_ble_key).text.toString().trim()
        mac = findViewById<EditText>(R.id.et_scan_mac).text.toString().trim()
        if (TextUtils.isEmpty(bleKey)) {
            ToastUtil.showShortToast(getString(R.string.bluetooth_key_cannot_be_empty))
            return false
        }
        if (TextUtils.isEmpty(mac)) {
            ToastUtil.showShortToast(getString(R.string.mac_cannot_be_empty))
            return false
        }
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        CommonUtils.remove(this)
        // Disconnects whichever session instance is current, which is the last one built by the
        // connect button if it was pressed.
        session.disConnect()
    }

    companion object {
        private const val TAG = "NbLogActivity"

        /**
         * The extra key "mac" must match the one initView() reads.
         */
        fun start(context: Context, mac: String) {
            val intent = Intent(context, NbLogActivity::class.java)
            intent.putExtra("mac", mac)
            context.startActivity(intent)
        }
    }
}
