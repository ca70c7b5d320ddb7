/*
 * Lets a user pair a scanned IoT QR code and a scanned additional-equipment SN code, each with a
 * customer chosen from a spinner, and submit the pairing to the server. The customer list and role
 * arrive through companion fields that start() fills before launching, and initView() builds both
 * spinners from them. Spinner selections set iotId and deviceId, while each scan result is written
 * into its scan button's text, which the submit handler later reads back. A successful submission
 * records the pair, so that a later submit with a new IoT code but the same device code asks for
 * confirmation first.
 */
package com.soltavex.production.check.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.Toast
import com.blankj.utilcode.constant.PermissionConstants
import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.ToastUtils
import com.google.zxing.client.android.activity.CaptureActivity
import com.soltavex.production.check.R
import com.soltavex.production.check.adapter.CustomerConfigAdapter
import com.soltavex.production.check.base.BaseActivity
import com.soltavex.production.check.bean.AssociationBean
import com.soltavex.production.check.bean.LoginBean
import com.soltavex.production.check.network.ApiService
import com.soltavex.production.check.network.RetrofitUtils
import com.soltavex.production.check.utils.QRUtils
import com.soltavex.production.check.utils.SharedPreferencesUtil
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_related_business.*
import java.util.HashMap

class RelatedBusinessActivity : BaseActivity() {

    companion object {
        private const val TAG = "RelatedBusinessActivity"

        /**
         * Held in the companion rather than passed as Intent extras, so every instance reads
         * whatever start() last stored; the spinner listeners fall back to empty ids when it is
         * null.
         */
        var customerConfigBeanList: List<LoginBean.CustomerConfigBean>? = null
        var role:Int = 0

        /**
         * The values must be stored before startActivity, because onCreate reads them straight
         * from these fields.
         */
        fun start(context: Context, customerConfigBeanList: List<LoginBean.CustomerConfigBean>, role: Int) {
            this.customerConfigBeanList = customerConfigBeanList
            this.role = role
            val intent = Intent(context, RelatedBusinessActivity::class.java)
            context.startActivity(intent)
        }
    }

    /**
     * Both ids stay empty until the matching spinner reports a selection, and the submit handler
     * refuses to send while either is empty.
     */
    private var iotId: String = ""
    private var deviceId: String = ""

    /**
     * 上一个关联的IOT二维码
     */
    private var oldIotQR: String = ""

    /**
     * 上一个关联的设备二维码
     */
    private var oldDeviceQR: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_related_business)
        initView()
        initData()
        initListener()
    }

    private fun initView() {
        // Each spinner gets its own adapter over the same list, so the two selections are
        // independent while positions still map to the same list indices.
        val iotAdapter = CustomerConfigAdapter(
            this, R.layout.item_main,
            customerConfigBeanList
        )
        iotAdapter.role = role
        iot_spinner.adapter = iotAdapter

        val deviceAdapter = CustomerConfigAdapter(
            this, R.layout.item_main,
            customerConfigBeanList
        )
        deviceAdapter.role = role
        additional_equipment_spinner.adapter = deviceAdapter
    }

    private fun initData() {

    }

    private fun initListener() {
        //返回
        btn_back.setOnClickListener { finish() }
        //扫描二维码
        btn_scan_iot.setOnClickListener {
            // Request code 1000 routes the scan result to the IoT button in onActivityResult; 1001
            // below routes it to the equipment button.
            toScanQrActivity(1000)

        }

        //扫描SN码
        btn_scan_additional_equipment.setOnClickListener {
            toScanQrActivity(1001)
        }

        btn_submit_association.setOnClickListener {
            // The scanned codes are kept only as button text, so an unscanned button still shows
            // its prompt string, which the checks below compare against.
            val iotQR: String = btn_scan_iot.text.toString()
            val deviceQR: String = btn_scan_additional_equipment.text.toString()

            // Checks run in order: IoT customer, equipment customer, IoT scan, then equipment
            // scan, and only the first failure is shown.
            if (TextUtils.isEmpty(iotId)) {
                Toast.makeText(this, getString(R.string.iot_hint), Toast.LENGTH_LONG).show()
            } else if (TextUtils.isEmpty(deviceId)) {
                Toast.makeText(this, getString(R.string.additional_equipment_hint), Toast.LENGTH_LONG).show()
            }else if(iotQR == getString(R.string.scan_iot)){
                Toast.makeText(this, getString(R.string.scan_iot), Toast.LENGTH_LONG).show()
            } else if(deviceQR == getString(R.string.scan_additional_equipment)){
                Toast.makeText(this, getString(R.string.scan_additional_equipment), Toast.LENGTH_LONG).show()
            } else if (iotQR != oldIotQR && deviceQR == oldDeviceQR){

                // Reached when the IoT code differs from the last successful pair but the device
                // code matches it. For example, after A/X succeeds, scanning B while keeping X
                // asks before re-associating X with B.
                val alertDialog = AlertDialog
                    .Builder(this@RelatedBusinessActivity)
                    .setMessage(getString(R.string.whether_to_reconnect))
                    .setPositiveButton(getString(R.string.confirm),object :DialogInterface.OnClickListener{
                        override fun onClick(dialog: DialogInterface?, which: Int) {
                            deviceAssociation(iotQR,deviceQR)
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel),object :DialogInterface.OnClickListener{
                        override fun onClick(dialog: DialogInterface?, which: Int) {
                            dialog?.dismiss()
                        }
                    }).create()
                alertDialog.show()

            } else {
                // Every other combination submits at once, including an exact repeat of the last
                // pair.
                deviceAssociation(iotQR,deviceQR)
            }
        }

        //选择设备供应商
        iot_spinner.onItemSelectedListener = object :AdapterView.OnItemSelectedListener{
            override fun onNothingSelected(parent: AdapterView<*>?) {

            }

            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                if (customerConfigBeanList != null){
                    // The position is used directly as an index into the list the adapter was
                    // built from.
                    iotId = customerConfigBeanList!![position].id
                    Log.i(TAG,"--------------iot = $iotId")
                }else{
                    iotId = ""
                }
            }
        }

        additional_equipment_spinner.onItemSelectedListener = object :AdapterView.OnItemSelectedListener{
            override fun onNothingSelected(parent: AdapterView<*>?) {

            }

            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                if (customerConfigBeanList != null){
                    deviceId = customerConfigBeanList!![position].id
                    Log.i(TAG,"--------------device = $deviceId")
                } else {
                    deviceId = ""
                }
            }
        }
    }

    /**
     * 设备关联
     */
    fun deviceAssociation(iotQR:String,deviceQR:String) {
        // The server receives both customer ids, both scanned codes and the stored login token in
        // a single map.
        val map = HashMap<String, String>()
        map["iotCustomerId"] = this.iotId
        map["iotQrcode"] = iotQR
        map["customerId"] = this.deviceId
        map["snNumber"] = deviceQR
        map["token"] = (SharedPreferencesUtil.getSp().getSP("TOKEN"))

        // The request runs on the IO scheduler, and its callbacks come back on the main thread,
        // where the progress dialog and toasts are handled.
        RetrofitUtils.getInstance()
            .createService(ApiService::class.java)
            .deviceAssociation(map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<AssociationBean> {
                override fun onSubscribe(d: Disposable) {
                    // The progress dialog shown here is hidden in either onComplete or onError.
                    showProgress("正在加载...")
                }

                override fun onNext(associationBean: AssociationBean) {
                    // Only code 200 updates the remembered pair that drives the reconnect prompt;
                    // any other code just shows the server's message.
                    if (associationBean.code == 200) {
                        oldIotQR = iotQR
                        oldDeviceQR = deviceQR
                        ToastUtils.showShort(associationBean.msg)
                    } else {
                        ToastUtils.showShort( associationBean.msg)
                    }
                }

                // A failed request hides the progress and tells the user; the previous codes stay
                // as they were.
                override fun onError(e: Throwable) {
                    dismissProgress()
                    ToastUtils.showShort(R.string.operation_failed)

                }

                override fun onComplete() {
                    dismissProgress()

                }

            })

    }

    /**
     * Asks for camera permission first; on grant it opens the scanner with the given request code,
     * and on denial it only shows a toast.
     */
    private fun toScanQrActivity(requestCode :Int) {
        PermissionUtils.permission(
            PermissionConstants.CAMERA
        ).callback(object : PermissionUtils.SimpleCallback {
            override fun onGranted() {
                startActivityForResult(
                    Intent(this@RelatedBusinessActivity, CaptureActivity::class.java),
                    requestCode
                )
            }

            override fun onDenied() {
                Toast.makeText(this@RelatedBusinessActivity, getString(R.string.no_camera_permission), Toast.LENGTH_LONG)
                    .show()
            }
        })
            .request()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or failed scan is ignored, and the button keeps its previous text.
        if (requestCode == 1000 && resultCode == Activity.RESULT_OK) {
            // If the extra is missing or empty, a toast is shown and the early return leaves the
            // button unchanged.
            val scanQrContent = data?.getStringExtra("extra_scan_content")
            if (TextUtils.isEmpty(scanQrContent)) {
                Toast.makeText(this, getString(R.string.qr_code_empty), Toast.LENGTH_LONG).show()
                return
            }
            // The parsed content, not the raw scan, becomes the button text and is what gets
            // submitted.
            val qrContent = QRUtils.parseQRContent(scanQrContent)
            btn_scan_iot.text = qrContent
        }else  if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            val scanQrContent = data?.getStringExtra("extra_scan_content")
            if (TextUtils.isEmpty(scanQrContent)) {
                Toast.makeText(this, getString(R.string.qr_code_empty), Toast.LENGTH_LONG).show()
                return
            }
            val qrContent = QRUtils.parseQRContent(scanQrContent)
            btn_scan_additional_equipment.text = qrContent
            // Logs the raw and parsed scan side by side.
            Log.i(TAG,"-------"+scanQrContent+"------"+qrContent)

        }
    }
}
