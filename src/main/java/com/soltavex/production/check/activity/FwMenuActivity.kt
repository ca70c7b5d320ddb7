/*
 * Shows the session settings used by FwInfoActivity, namely the saved device key and the two
 * companion constants, together with a summary of locally stored QR data, and opens the device
 * list.
 */
package com.soltavex.production.check.activity

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.blankj.utilcode.util.SPUtils
import com.soltavex.production.check.R
import com.soltavex.production.check.db.DeviceEntity
import com.soltavex.production.check.db.QrVersionEntity
import com.soltavex.production.check.utils.DateTimeUtil
import kotlinx.android.synthetic.main.activity_fw_menu.*
import org.litepal.LitePal

class FwMenuActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fw_menu)
        initView()
        initListener()
    }

    private fun initView() {
        // Reads the same preference key that FwInfoActivity's edit button writes.
        val localKey = SPUtils.getInstance()
            .getString("fw_device_key", "yOTmK50z")
        tv_device_key.text = localKey
        tv_device_type.text = FwInfoActivity.DEVICE_TYPE
        tv_update_key.text = FwInfoActivity.UPDATE_KEY
        val qrVersions = LitePal.findAll(QrVersionEntity::class.java)
        // Count and update date are filled only when a QR version row exists; otherwise the
        // layout's own text stays.
        if (qrVersions.isNotEmpty()){
            val deviceNum = LitePal.count(DeviceEntity::class.java)
            // Only the first stored version row is shown; its date is formatted to minute
            // precision.
            val qrVersion = qrVersions[0]
            tv_device_num.text = getString(R.string.count) + ": " + deviceNum
            tv_update_date.text = DateTimeUtil.formatDateTime(qrVersion.date, "yyyy-MM-dd HH:mm")
        }
    }

    private fun initListener() {
        btn_back.setOnClickListener {
            finish()
        }
        // Opens the list of stored devices that QR scans are matched against.
        vg_device.setOnClickListener {
            startActivity(Intent(this, DeviceListActivity::class.java))
        }
    }
}
