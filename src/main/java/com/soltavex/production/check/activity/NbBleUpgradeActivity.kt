/*
 * Lets an operator connect to a scooter over BLE and send it a firmware file picked from a list
 * the server returns. On creation it fills the MAC and key fields, builds a ScooterSession, and
 * logs in again through the API to collect the lock-file entries whose customerId matches the
 * configured customer. Picking an entry stores its metadata in shared preferences, sets deviceType
 * and downloads the file into ossUtils.fwFile. The upgrade button checks the connection, type, BLE
 * version and file, then shows a confirmation dialog whose callback runs an NbScooterUpgradeTask.
 * verify copies the text fields into mac and bleKey before each action, and a changed value
 * reaches the session only when initSession runs again.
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
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.ToastUtils
import com.soltavex.production.check.R
import com.soltavex.production.check.base.BaseActivity
import com.soltavex.production.check.base.BaseBean
import com.soltavex.production.check.bean.DropDownBean
import com.soltavex.production.check.bean.LoginBean
import com.soltavex.production.check.dialog.DropDownWindow
import com.soltavex.production.check.exception.FileException
import com.soltavex.production.check.network.ApiService
import com.soltavex.production.check.network.DeafaultTransformer
import com.soltavex.production.check.network.DefaultObserver
import com.soltavex.production.check.network.RetrofitUtils
import com.soltavex.production.check.utils.AccountUtils
import com.soltavex.production.check.utils.CommonUtils
import com.soltavex.production.check.utils.DateTimeUtil
import com.soltavex.production.check.utils.DialogUtils
import com.soltavex.production.check.utils.OssUtils
import com.soltavex.production.check.utils.ProductionSetting
import com.soltavex.production.check.utils.SharedPreferencesUtil
import com.soltavex.production.check.utils.ToastUtil
import com.soltavex.support.ble.session.SimpleSessionListener
import com.soltavex.support.ble.session.sub.ScooterSession
import com.soltavex.support.ble.task.OnProgressListener
import com.soltavex.support.ble.task.Progress
import com.soltavex.support.ble.task.nb.NbScooterUpgradeTask
import com.soltavex.support.ble.utils.BufferConverter
import java.util.ArrayList
import java.util.HashMap

class NbBleUpgradeActivity : BaseActivity() {
    private var customerConfigBeanList: List<LoginBean.CustomerConfigBean>? = null
    /**
     * Integer form of the chosen entry's hex type string. It stays 0 until an entry is picked, and
     * it is the value the upgrade task receives.
     */
    var deviceType: Int = 0
    /**
     * Set in initView. initListener registers the upgrade listener on it, so onCreate must call
     * initView first.
     */
    lateinit var dialogUtils: DialogUtils
    private var qrFileBeanList: List<LoginBean.QrFileBean>? = null
    /**
     * Built in initView and replaced on each connect click, so onDestroy disconnects whichever
     * instance is current.
     */
    lateinit var session: ScooterSession
    /**
     * Starts empty and is never set to null here. setData only appends to it, and drop-down
     * positions index into it directly.
     */
    private var lockFileBeanList: ArrayList<LoginBean.LockFileBean>? = ArrayList()

    private var mac: String = ""
    private var bleKey: String = ""
    var bleVersion: String = ""
    /**
     * Stays -1 until an entry is picked. Then it is a position in lockFileBeanList, because
     * showDropDown adds one row per entry in the same order.
     */
    private var selectIndex = -1
    /**
     * Holds the downloaded firmware in fwFile. download clears it, and the upgrade button refuses
     * to continue while it is missing.
     */
    val ossUtils = OssUtils()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CommonUtils.add(this)
        setContentView(R.layout.activity_nb_ble_upgrade)
        // initView comes first because initListener uses dialogUtils and session, which initView
        // creates.
        initView()
        initData()
        initListener()
    }

    private fun initView() {
        val typeArray = resources.getStringArray(R.array.nb_firmware_type)
        // The codes pair with the resource array by index, so typeArray[0] becomes the name for
        // "85". A resource array longer than these 16 codes would throw inside forEachIndexed.
        val typeValueArray =
            arrayOf("85", "86", "20", "21", "22", "23", "24", "25", "27", "28", "29", "2A", "2B", "2C", "3E","3F")
        typeArray.forEachIndexed { index, s ->
            typeMap[typeValueArray[index]] = s
        }
        dialogUtils = DialogUtils(this)
        // The extra is the one written by start; without it the field starts empty.
        mac = intent.getStringExtra("mac") ?: ""
        bleKey = ProductionSetting.getDeviceKey() ?: ""
        bleVersion = ProductionSetting.getBleVersion()
        findViewById<EditText>(R.id.et_ble_key).setText(bleKey)
        findViewById<EditText>(R.id.et_scan_mac).setText(mac)
        // The session is built from the MAC and key as first loaded, before the user can edit
        // either field.
        initSession()
        val updateKey = ProductionSetting.getUpdateKey()
        Log.i("6666666666","bleKey = $bleKey   bleVersion = $bleVersion  updateKey = $updateKey  ${updateKey.toByteArray().size}")
    }

    /**
     * Property initializers run when the activity is constructed, before onCreate, so the map
     * already exists when initView fills it even though it is declared below.
     */
    private val typeMap = HashMap<String, String>()

    private fun initData() {
        refresh()
    }

    private fun initListener() {
        findViewById<ImageButton>(R.id.btn_back).setOnClickListener {
            finish()
        }
        findViewById<Button>(R.id.select_type_btn).setOnClickListener {
            // verify also refreshes mac and bleKey from the fields, as a side effect.
            if (verify()) {
                //弹出下拉框
                if (lockFileBeanList != null) {
                    showDropDown()
                }
            }
        }
        findViewById<Button>(R.id.connect_device_btn).setOnClickListener {
            if (verify()) {
                if (session.isConnect()) {
                    ToastUtil.showShortToast(getString(R.string.connect))
                    return@setOnClickListener
                }
                // The session is built again from the MAC and key as they are in the fields now.
                session.disConnect()
                initSession()
                session.connect()
            }
        }
        findViewById<Button>(R.id.dis_connect_btn).setOnClickListener {
            session.disConnect()
        }
        //升级
        findViewById<Button>(R.id.upgrade_btn).setOnClickListener {
            // This local shadows the deviceType property. It holds the field text, which for a "0"
            // entry is "0" rather than the configured type.
            val deviceType = findViewById<EditText>(R.id.et_device_type).text.toString().trim()
            if (verify()) {
                if (!session.isConnect()) {
                    ToastUtil.showShortToast(getString(R.string.connect_device_first))
                    return@setOnClickListener
                } else if (TextUtils.isEmpty(deviceType)) {
                    ToastUtil.showShortToast(getString(R.string.please_select_the_device_type))
                    return@setOnClickListener
                } else if (bleVersion != "4" && bleVersion != "5"){
                    ToastUtil.showShortToast(String.format(getString(R.string.ble_version_error),bleVersion))
                    return@setOnClickListener
                } else if (ossUtils.fwFile?.exists() != true) {
                    // The chosen type's file is still downloading, or its download failed.
                    ToastUtil.showShortToast(getString(R.string.no_firmware_information))
                    return@setOnClickListener
                }
                showUpgradeDialog()
            }
        }

        //确认升级
        dialogUtils.setOnFwUpgradeListener(object : DialogUtils.OnFwUpgradeListener {
            // Runs when the confirmation dialog from showUpgradeDialog is accepted, and only after
            // every check in the upgrade click has passed.
            override fun onStart() {
                val updateKey = ProductionSetting.getUpdateKey()
                // The converter wraps the update key string's bytes. The firmware length for
                // version "4" is read from them.
                val bufferConverter = BufferConverter(updateKey.toByteArray())
                val file = ossUtils.fwFile
                // deviceType is the property set from the hex type chosen in the drop-down. The
                // text-field value of the same name is used only for the emptiness check.
                // For version "4" the firmware length is a signed 32-bit value read from the
                // update key's bytes, not from the file. Every other version uses the downloaded
                // file's real size. Segments are 16 bytes for "4" and 128 otherwise, so a
                // 4096-byte file makes 32 segments of 128 bytes.
                val firmwareLength = if (bleVersion == "4") bufferConverter.s32 else ossUtils.fwFile.readBytes().size
                val segmentLength = if (bleVersion == "4") 16 else 128
                // The task takes the session as it is at confirmation time. Its callbacks drive
                // the progress dialog and the result.
                NbScooterUpgradeTask(session, file, deviceType, firmwareLength, segmentLength, object :
                    OnProgressListener<Boolean> {
                    override fun onStatusChanged(status: Int,e: Throwable?){
                        Log.i("6666666666","status = $status")
                        // A refused or broken-off upgrade closes its progress and says so.
                        if (e != null) {
                            dialogUtils.firmwareUpgradDialog.dismiss()
                            ToastUtil.showLongToast(getString(R.string.upgrade_unsuccessful))
                        }
                    }

                    override fun onProgress(progress: Progress) {
                        // The dialog is shown again on every progress event with the finished and
                        // total packet counts.
                        dialogUtils.showFwProgressDialog(progress.finishPack, progress.totalPack)
                        Log.i(
                            "6666666666",
                            "percent = ${progress.percent}%, speed = ${progress.speed}b/s"
                        )
                    }

                    override fun onComplete(t: Boolean) {
                        // The dialog is closed whatever the result flag is. The screen is finished
                        // only after a successful upgrade.
                        dialogUtils.firmwareUpgradDialog.dismiss()
                        if (t) {
                            ToastUtil.showLongToast(getString(R.string.update_successed))
                            finish()
                        } else {
                            ToastUtil.showLongToast(getString(R.string.upgrade_unsuccessful))
                        }
                        Log.i("6666666666","complete = $t")
                    }
                }).start()
            }
        })
    }

    //显示升级的对话框
    private fun showUpgradeDialog() {
        // The confirmation text joins version, name and update key, then adds the note line only
        // when the note is non-empty. The date line is always added.
        val updateKey = ProductionSetting.getUpdateKey()
        val firmwareVersion = ProductionSetting.getFWVersion()
        val firmwareName = ProductionSetting.getFWName()
        val firmwareNode = ProductionSetting.getFWDesc()
        val firmwareDate = ProductionSetting.getFWDate()
        var msg = "version: $firmwareVersion\r\n" +
                "name: $firmwareName\r\n" +
                "updateKey: $updateKey"
        if (!TextUtils.isEmpty(firmwareNode)) {
            msg = msg + "\r\n" + "node: $firmwareNode"
        }
        // The firmware date goes through DateTimeUtil with a Chinese year-month-day pattern.
        msg = msg + "\r\n" + "date: ${
            DateTimeUtil.formatDateTime(firmwareDate, "yyyy年MM月dd日 HH:mm")
        }"
        dialogUtils.showFwUpgradeDialog(msg)
    }

    /**
     * 验证蓝牙key和mac
     */
    private fun verify(): Boolean {
        // The fields are trimmed before both the emptiness checks and their later use, so a key of
        // spaces counts as empty.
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

    //显示下拉框
    private fun showDropDown() {
        // One row per lock-file entry, in list order, so a row position equals the entry index
        // used in onItemClick.
        val list = ArrayList<DropDownBean>()
        lockFileBeanList!!.forEach {
            // When version is "4", an entry with otaType "0" is labelled with the configured
            // device type instead. Any other entry shows its own code, so "21" becomes "21-" plus
            // the name for "21", or just "21-" if the code has no name.
            if ("0" == it.otaType && bleVersion == "4") {
                    val deviceType = ProductionSetting.getDeviceTypeString()
                    val name = typeMap[deviceType] ?: ""
                    list.add(DropDownBean("$deviceType-$name"))
            } else {
                val name = typeMap[it.otaType]?:""
                list.add(DropDownBean("${it.otaType?:""}-$name"))
            }
        }
        // The current field text is handed to the window together with the rows.
        val deviceType = findViewById<EditText>(R.id.et_device_type).text.toString()
        //显示弹出下拉选择框
        DropDownWindow(
            this, findViewById<LinearLayout>(R.id.device_type_layout), list, deviceType,
            object : DropDownWindow.ItemClickListener {
                override fun onItemClick(pos: Int) {
                    selectIndex = pos
                    val otaType = lockFileBeanList!![selectIndex].otaType
                    // The entry labelled with the configured device type stands for that type.
                    this@NbBleUpgradeActivity.deviceType =
                        (if ("0" == otaType && bleVersion == "4") ProductionSetting.getDeviceTypeString() else otaType).toInt(16)
                    findViewById<EditText>(R.id.et_device_type).setText(lockFileBeanList!![selectIndex].otaType)
                    // The entry's metadata is written before the download starts, and download
                    // clears the previous file first.
                    saveData(selectIndex)
                    download()
                }
            }
        )
    }

    /**
     * Copies five fields of the entry at position into shared preferences under fixed keys. The !!
     * throws if the list is null.
     */
    private fun saveData(position: Int) {
        //版本名
        SharedPreferencesUtil.getSp().putSP("FIRMWARE_VERSION", lockFileBeanList!![position].version)

        SharedPreferencesUtil.getSp().putSP("FIRMWARE_NAME", lockFileBeanList!![position].name)

        SharedPreferencesUtil.getSp().putSP("FIRMWARE_NODE", lockFileBeanList!![position].note)

        SharedPreferencesUtil.getSp().putSP("FIRMWARE_DATE", lockFileBeanList!![position].date)

        SharedPreferencesUtil.getSp().putSP("LOCK_FILE", lockFileBeanList!![position].fileUrl)
    }

    private fun initSession() {
        // Each call makes a new session from the current mac and bleKey, with fixed device type,
        // update key, retry count and timeouts.
        session = ScooterSession.Builder()
            .address(mac) //目标设备MAC
            .deviceKey(bleKey) //目标设备密码
            .deviceType("8A")
            .updateKey("Vgz7")
            .retryConnectCount(2) //连接失败重试次数
            .scanTimeout(10000) //BLE设备扫描超时
            .connectTimeout(10000) //BLE设备连接超时
            .build()
        // Each connection state shows a toast. onReady only logs.
        session.setListener(object : SimpleSessionListener() {
            override fun onConnecting() {
                Toast.makeText(this@NbBleUpgradeActivity, getString(R.string.connecting), Toast.LENGTH_SHORT).show()
            }

            override fun onConnected() {
                Toast.makeText(this@NbBleUpgradeActivity, getString(R.string.connection_succeeded), Toast.LENGTH_SHORT)
                    .show()
            }

            override fun onDisconnected() {
                Toast.makeText(this@NbBleUpgradeActivity, getString(R.string.dis_connect), Toast.LENGTH_SHORT).show()
            }

            override fun onDeviceNoSupport() {
                Toast.makeText(this@NbBleUpgradeActivity, getString(R.string.device_not_support), Toast.LENGTH_SHORT)
                    .show()
            }

            override fun onDeviceNoFound() {
                Toast.makeText(this@NbBleUpgradeActivity, getString(R.string.device_not_found), Toast.LENGTH_SHORT)
                    .show()
            }

            override fun onReady() {
                Log.i("88888888", "---------  走了连接成功。。。。")
            }
        })
    }

    /**
     * Only lock files whose customerId equals the configured customer id are kept. The customer
     * config and QR file lists are stored as they come.
     */
    private fun setData(loginBean: LoginBean) {
        val customId = ProductionSetting.getCustomId()
        customerConfigBeanList = loginBean.customerConfig
        loginBean.lockFile.forEach {
            if (customId == it.customerId) {
                lockFileBeanList!!.add(it)
            }
        }
        qrFileBeanList = loginBean.qrFile
    }

    private fun refresh() {
        val userName = ProductionSetting.getUsername()
        val pwd = ProductionSetting.getPwd()
        val service = RetrofitUtils.getInstance()
            .createService(ApiService::class.java)
        // Logs in again with the stored credentials to get the current lock-file list. The result
        // arrives asynchronously, so the drop-down is empty until onSuccess runs.
        service.login(userName, pwd)
            .compose(DeafaultTransformer.create())
            .subscribe(object : DefaultObserver<LoginBean>(this, true) {
                override fun onSuccess(t: BaseBean<LoginBean>) {
                    setData(t.data)
                    ToastUtils.showShort(getString(R.string.refresh_success))
                }

                override fun onFail(errorCode: Int, errorMsg: String) {
                    // Codes 1004 and 202 both log the user out and differ only in their message.
                    // Any other code shows the server's message.
                    if (errorCode == 1004) {
                        ToastUtil.showShortToast(getString(R.string.contact_administrator))
                        AccountUtils.logout(this@NbBleUpgradeActivity)
                    } else if (errorCode == 202) {
                        ToastUtil.showShortToast(getString(R.string.account_or_pwd_error))
                        AccountUtils.logout(this@NbBleUpgradeActivity)
                    } else {
                        ToastUtil.showShortToast(errorMsg)
                    }
                }
            })
    }

    /**
     * 下载固件文件
     */
     fun download() {
        // The file of an earlier type is not taken while this one downloads.
        ossUtils.fwFile = null
        // The load dialog opens in onStart and closes in both onSuccess and onError.
        ossUtils.downloadFile(object : OssUtils.OnOssFileDownloadListener {
            override fun onStart() {
                dialogUtils.showLoadDialog(getString(R.string.download))
            }

            override fun onSuccess() {
                dialogUtils.hideLoadDialog()
                ToastUtil.showShortToast(getString(R.string.download_success))
            }

            override fun onError(e: Throwable) {
                dialogUtils.hideLoadDialog()
                var msg = getString(R.string.hint_download_fail)
                // The message is chosen in this order: no network, ping failure, the FileException
                // text, and otherwise the generic download-failure text.
                if (!NetworkUtils.isConnected()) {
                    msg = getString(R.string.please_turn_on_cellular_data_or_wifi)
                } else if (!NetworkUtils.isAvailableByPing()) {
                    msg = getString(R.string.the_network_environment_is_not_good)
                } else if (e is FileException) {
                    msg = e.message
                }
                // Confirming calls download again, so every failure offers another retry.
                AlertDialog.Builder(this@NbBleUpgradeActivity)
                    .setPositiveButton(R.string.confirm) { _, _ ->
                        download()
                    }.setMessage(msg)
                    .create().show()
            }
        })

    }

    override fun onDestroy() {
        super.onDestroy()
        // The entries were already filtered by customId in setData, so with an unchanged customer
        // id every entry matches. Each saveData overwrites the previous one, which leaves the last
        // entry's metadata in preferences.
        if (lockFileBeanList != null) {
            val customId = ProductionSetting.getCustomId()
            for (i in 0 until lockFileBeanList!!.size) {
                if (customId == lockFileBeanList!![i].customerId) {
                    saveData(i)
                }
            }
        }
        CommonUtils.remove(this)
        // Disconnects the session that is current at destroy time, which may be one rebuilt by a
        // connect click.
        session.disConnect()
        dialogUtils.destroy()
    }

    companion object {
        private const val TAG = "NbBleUpgradeActivity"
        /**
         * Opens this screen with the scanned MAC as the "mac" extra read in initView.
         */
        fun start(context: Context, mac: String) {
            val intent = Intent(context, NbBleUpgradeActivity::class.java)
            intent.putExtra("mac", mac)
            context.startActivity(intent)
        }
    }
}
