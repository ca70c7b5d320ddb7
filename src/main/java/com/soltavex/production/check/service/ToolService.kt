/*
 * Keeps the local device table in step with a QR data file published by the server. It reads the
 * stored QR version from LitePal and sends it to the version API. If the reply carries a download
 * URL, it downloads the file into the cache directory. When the download succeeds, it swaps every
 * DeviceEntity row for the parsed contents and stores the new version. For each version reply, the
 * Rx chain emits one true right after starting the download, without waiting for the download to
 * end.
 */
package com.soltavex.production.check.service

import android.text.TextUtils
import android.util.Log

import com.soltavex.production.check.TApplication
import com.soltavex.production.check.db.DeviceEntity
import com.soltavex.production.check.db.QrVersionEntity
import com.soltavex.production.check.network.ApiService
import com.soltavex.production.check.network.DeafaultTransformer
import com.soltavex.production.check.network.RetrofitUtils
import com.soltavex.production.check.utils.DownloadUtil
import com.soltavex.production.check.utils.OssUtils

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.disposables.Disposable

import java.io.File

import org.litepal.LitePal

object ToolService {

    const val TAG = "ToolService"

    /**
     * 检查二维码文件版本，有新版本时下载并替换本地设备数据
     */
    fun checkQrFileVersion() {
        // Stays 0 when no version row exists yet, so a first run asks the server with version 0.
        var oldVersion = 0
        val versions = LitePal.findAll(QrVersionEntity::class.java)
        if (versions.isNotEmpty()) {
            // Only the first row is read; a successful update deletes all version rows before
            // saving one, which keeps a single row in normal use.
            oldVersion = versions[0].version
        }
        Log.d("=====","qr version: $oldVersion")

        RetrofitUtils.getInstance().createService(ApiService::class.java)
            .getVersionInfo(oldVersion, "qr_code_upgrade")
            .flatMap {
                if (it.code == 200 && it.data != null) {
                    val data = it.data!!
                    val url = data.url
                    val newVersion = data.versionCode
                    // An empty URL is treated as no new file, so nothing is downloaded and stored
                    // data stays as it is.
                    if (!TextUtils.isEmpty(url)) {
                        //用存储空间
                        DownloadUtil.get().download(url, TApplication.getAppContext().cacheDir.absolutePath,
                            "qr_code.txt", object : DownloadUtil.OnDownloadListener {
                                override fun onDownloadSuccess(file: File?) {
                                    Log.d("=====","下载成功: ${file?.absolutePath}")
                                    // Devices are replaced before the version row, so the new
                                    // version is recorded only after the parsed devices have been
                                    // saved.
                                    LitePal.deleteAll(DeviceEntity::class.java)
                                    val devices = OssUtils.parseQr(file)
                                    LitePal.saveAll(devices)
                                    LitePal.deleteAll(QrVersionEntity::class.java)
                                    QrVersionEntity(newVersion,System.currentTimeMillis())
                                        .save()
                                }

                                override fun onDownloading(progress: Int) {
                                    Log.d("=====","下载进度: $progress")
                                }

                                // Failure leaves the old devices and version untouched, so the
                                // next check asks again with the old version.
                                override fun onDownloadFailed(e: Exception?) {
                                    e?.printStackTrace()
                                    Log.d("=====","下载失败")
                                }
                            })
                    }
                }

                // Emitted whatever the reply or download outcome, because the download reports
                // only through the listener callbacks above.
                Observable.create<Boolean> { emitter ->
                    emitter.onNext(true)
                    emitter.onComplete()
                }
            }.compose(DeafaultTransformer.create()).subscribe(object : Observer<Boolean> {
                override fun onSubscribe(d: Disposable) {}
                override fun onNext(it: Boolean) {
                }

                override fun onError(e: Throwable) {
                }

                override fun onComplete() {}
            })


    }


}
