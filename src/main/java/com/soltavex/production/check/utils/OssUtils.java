/*
 * Fetches a firmware file and a barcode list from object storage and turns them into in-memory
 * upgrade and device data. downloadFile gets storage keys from the API using the saved token,
 * builds an OssService from them, then downloads both files named by ProductionSetting into the
 * app's external downloads directory and parses them. If that chain fails, it parses whatever
 * local copies already exist instead. Parsing fills the public fields: fixed-size firmware
 * packets, their count, a CRC16 and a byte checksum, and macNumMap from the barcode lines. The
 * listener gets onStart on subscription, then one onSuccess or onError when the main or fallback
 * chain ends.
 */
package com.soltavex.production.check.utils;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.soltavex.lib.utils.CRCUtil;
import com.soltavex.production.check.R;
import com.soltavex.production.check.TApplication;
import com.soltavex.production.check.bean.XmDevice;
import com.soltavex.production.check.db.DeviceEntity;
import com.soltavex.production.check.exception.FileException;
import com.soltavex.production.check.network.ApiService;
import com.soltavex.production.check.network.DeafaultTransformer;
import com.soltavex.production.check.network.RetrofitUtils;
import com.soltavex.production.check.service.OssService;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OssUtils {
    private static String TAG = OssUtils.class.getSimpleName();
    //每包公版升级文件多少字节
    public int packLen = 16;
    //公版升级文件内容长度
    public int fileLength;
    //校验和与CRC校验
    public Long upCheckSumValue;
    /**
     * CRC16 over the firmware zero-padded to upTotalPack * packLen bytes, so a 20-byte file is
     * checked as 32 bytes; the checksum uses the same buffer, but its zero padding adds nothing to
     * the sum.
     */
    public int upCrcValue;
    //所有公板升级升级包
    public byte[][] upAllPack;
    /**
     * Packet count rounded up: 32 bytes give 2 packets, 33 bytes give 3.
     */
    public int upTotalPack;

    /**
     * Set only by the main download path; the local fallback leaves it unchanged.
     */
    public File qrFile;
    /**
     * Set by both the download path and the local fallback, so it names the file the packets were
     * built from.
     */
    public File fwFile;

    /**
     * Keyed by IMEI; entries are only ever added, so a later parse adds to earlier ones and a
     * repeated IMEI replaces its older entry.
     */
    private HashMap<String, XmDevice> macNumMap = new HashMap<>();

    /**
     * Null until the main chain of downloadFile builds it, and download depends on it being set.
     */
    private OssService ossService;

    /**
     * When false, download keeps any existing local copy without asking the server for the object
     * size.
     */
    private boolean isCheckFile; //升级文件时是否检查oss文件有无更新

    public OssUtils() {
        this.isCheckFile = true;
    }

    public OssUtils(boolean isCheckFile) {
        this.isCheckFile = isCheckFile;
    }

    public void downloadFile(OnOssFileDownloadListener listener) {
        RetrofitUtils.getInstance().createService(ApiService.class)
                .getOssKey(SharedPreferencesUtil.getSp().getSP("TOKEN"))
                .flatMap(it -> {
                    // Both values must be present; throwing here sends a FileException down the
                    // chain to onError, which starts the local fallback.
                    if (TextUtils.isEmpty(it.getData().getAliOSSKeyID()) || TextUtils.isEmpty(it.getData().getAliOSSKeySecret())) {
                        throw new FileException(FileException.ERR_GET_OSS_KEY_FAIL, "oss key 为空, oss 初始化失败");
                    }
                    // Download and parse run synchronously inside this emitter, so a FileException
                    // thrown by a parser also reaches onError.
                    return Observable.<Boolean>create(ob -> {
                        Log.d(TAG, "current thread: " + Thread.currentThread().getName());
                        // 初始化 OSS
                        ossService = initOssService(AESUtil.aesDecrypt(it.getData().getAliOSSKeyID(), "AES_KEY_16_BYTES"),
                                AESUtil.aesDecrypt(it.getData().getAliOSSKeySecret(), "AES_KEY_16_BYTES"));
                        // An unset URL gives a null file, which its parser skips.
                        String fwUrl = ProductionSetting.getFwUrl();
                        String qrUrl = ProductionSetting.getQRUrl();
                        //下载固件文件
                        fwFile = download(fwUrl);
                        //下载三元码文件
                        qrFile = download(qrUrl);
                        // Firmware is parsed first, so a missing firmware file stops the chain
                        // before the barcode file is read.
                        parseFwFile(fwFile);
                        parseQrFile(qrFile);
                        // The emitted value is ignored; only onComplete leads to
                        // listener.onSuccess.
                        ob.onNext(true);
                        ob.onComplete();
                    });
                })
                .compose(DeafaultTransformer.create())
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Fires before any network call is made.
                        listener.onStart();
                    }

                    @Override
                    public void onNext(Boolean aBoolean) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Reached when the token request, the key check, a download or a parse
                        // fails.
                        e.printStackTrace();
                        // 下载失败时尝试使用本地已有文件
                        Observable.<Boolean>create(ob -> {
                            String fwUrl = ProductionSetting.getFwUrl();
                            String qrUrl = ProductionSetting.getQRUrl();
                            File tempFw = getFile(fwUrl);
                            File tempQr = getFile(qrUrl);
                            // Only one file needs to exist here; a missing one still makes its
                            // parser throw FileException, which goes to listener.onError. An unset
                            // URL gives null, which its parser skips, as after a download.
                            if ((tempFw != null && tempFw.exists()) || (tempQr != null && tempQr.exists())) {
                                // The upgrade tasks take the local firmware file as after a download.
                                fwFile = tempFw;
                                parseFwFile(tempFw);
                                parseQrFile(tempQr);
                                ob.onNext(true);
                                ob.onComplete();
                            } else {
                                // Passes on the original failure rather than a new one, so the
                                // listener sees why the download failed.
                                ob.onError(e);
                            }
                        })
                                .compose(DeafaultTransformer.create())
                                .subscribe(new Observer<Boolean>() {
                                    @Override
                                    public void onSubscribe(Disposable d) {

                                    }

                                    @Override
                                    public void onNext(Boolean aBoolean) {

                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        listener.onError(e);
                                    }

                                    @Override
                                    public void onComplete() {
                                        listener.onSuccess();
                                    }
                                });

                    }

                    @Override
                    public void onComplete() {
                        // Reached only when both files downloaded and parsed without error.
                        listener.onSuccess();
                    }
                });
    }

    /**
     * Must build the same path that download writes to. For example, "a/b/fw.bin" gives "fw.bin"
     * in the app's external downloads directory. An empty URL gives null, as in download.
     */
    private File getFile(String url) {
        if (TextUtils.isEmpty(url)) return null;
        String tempName = url.substring(url.lastIndexOf("/") + 1);
        File downPath = TApplication.getAppContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        return new File(downPath, tempName);
    }

    /**
     * Connections and sockets time out after 15 s, at most 5 requests run at once, and a failed
     * request is retried up to 2 times; the endpoint can be replaced through the system property.
     */
    private OssService initOssService(String aliOSSKeyID, String aliOSSKeySecret) {
        Log.e(TAG, "aliOSSKeyID => " + aliOSSKeyID);
        OSSPlainTextAKSKCredentialProvider credentialProvider = new OSSPlainTextAKSKCredentialProvider(aliOSSKeyID, aliOSSKeySecret);
        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(15 * 1000); // 连接超时
        conf.setSocketTimeout(15 * 1000); // socket超时
        conf.setMaxConcurrentRequest(5); // 最大并发请求数
        conf.setMaxErrorRetry(2); // 失败后最大重试次数
        OSSClient oss = new OSSClient(
                TApplication.getAppContext(),
                System.getProperty("check.oss.endpoint", "https://oss-cn-shenzhen.aliyuncs.com"),
                credentialProvider,
                conf);
        OSSLog.enableLog();
        return new OssService(oss);
    }

    /**
     * The bucket is chosen from the URL text and the object key is its last path segment: a URL
     * containing "omni-lock-file" and ending "/fw.bin" reads key "fw.bin" from that bucket, any
     * other URL reads from the logs bucket.
     */
    private File download(String url) throws FileException {
        if (TextUtils.isEmpty(url)) return null;
        File targetFile = null;
        String fileName;
        String bucketName = "omni-lock-file";
        if (!url.contains("omni-lock-file")) {
            bucketName = "omni-lock-logs";
        }
        //判断原有更新文件是否存在
        fileName = url.substring(url.lastIndexOf("/") + 1);
        File downPath = TApplication.getAppContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        File localFile = new File(downPath, fileName);
        // Stays 0 when the metadata lookup fails, which rules out reusing the local copy.
        long size = 0;
        if (isCheckFile) {
            try {
                size = ossService.getFileInfo(fileName, bucketName).getMetadata().getContentLength();
            } catch (ClientException e) {
                e.printStackTrace();
            } catch (ServiceException e) {
                e.printStackTrace();
            }
            // A local copy is reused only when the remote size is known and matches the local
            // length byte for byte.
            if (localFile.exists() && size != 0 && localFile.length() == size) {
                Log.d(TAG, "文件已存在, 直接返回: " + localFile.getAbsolutePath());
                targetFile = localFile;
            } else {
                try {
                    Log.d(TAG, "OSS下载: " + url);
                    InputStream inputStream = ossService.syncDownload(fileName, bucketName).getObjectContent();
                    targetFile = saveFile(inputStream, downPath, fileName);
                } catch (ClientException | ServiceException e) {
                    e.printStackTrace();
                    // Falls back to the local path even if no file exists there; the parser then
                    // throws ERR_FILE_NO_EXIST.
                    targetFile = localFile;
                }

            }
        } else {
            // Without the check, any existing copy is reused even if the remote object has
            // changed.
            if (localFile.exists()) {
                targetFile = localFile;
                Log.d(TAG, "文件已存在, 不检查更新直接返回: " + localFile.getAbsolutePath());
            } else {
                try {
                    Log.d(TAG, "OSS下载: " + url);
                    InputStream inputStream = ossService.syncDownload(fileName, bucketName).getObjectContent();
                    targetFile = saveFile(inputStream, downPath, fileName);
                } catch (ClientException | ServiceException e) {
                    e.printStackTrace();
                    targetFile = localFile;
                }
            }
        }

        return targetFile;
    }

    /**
     * Copies the stream to the target in 8 KB chunks and returns the target path, whether or not
     * the copy succeeded.
     */
    private File saveFile(InputStream objectContent, File downPath, String fileName) {
        Log.d(TAG, "保存文件到本地: " + downPath.getAbsolutePath() + fileName);
        File targetFile = new File(downPath, fileName);
        int byteRead;
        try {
            // Either branch leaves the path ready for FileOutputStream, which recreates the file
            // after a delete.
            if (targetFile.exists()) {
                targetFile.delete();
            } else {
                boolean flag = targetFile.createNewFile();
                Log.i(TAG, "uploadLogFile: 创建文件 flag" + flag);
            }

            BufferedInputStream bis = new BufferedInputStream(objectContent);

            FileOutputStream fos = new FileOutputStream(targetFile);
            byte[] bytes = new byte[8192];
            // read returns -1 only at end of stream, so the loop copies every byte received.
            while ((byteRead = bis.read(bytes)) >= 0) {
                fos.write(bytes, 0, byteRead);
            }
            fos.close();
            bis.close();
            objectContent.close();
        } catch (IOException e) {
            e.printStackTrace();
            // A download cut short leaves no file, so it is neither parsed nor reused.
            targetFile.delete();
        }
        return targetFile;
    }

    /**
     * 解析固件文件
     */
    private void parseFwFile(File fwFile) throws FileException {
        // Null means the URL was unset; an existing but missing file is an error instead.
        if (null == fwFile) return;
        Log.d(TAG, "处理固件文件: " + fwFile.getAbsolutePath());
        try {
            if (!fwFile.exists()) {
                throw new FileException(FileException.ERR_FILE_NO_EXIST, TApplication.getAppContext().getString(R.string.fw_file_download_failed));
            }
            FileInputStream inStream = new FileInputStream(fwFile);
            // Taken as the whole file length, because the stream has just been opened on a local
            // file.
            int lengthInt = inStream.available();
            //不足一包的剩余字节也占一包
            if (lengthInt % packLen == 0) {
                upTotalPack = lengthInt / packLen;
            } else {
                upTotalPack = lengthInt / packLen + 1;
            }
            Log.i(TAG, "parseFwFile: 文件长度 = " + lengthInt);
            Log.i(TAG, "parseFwFile: 升级包总包数 = " + upTotalPack);
            byte[] fileBytes = new byte[lengthInt];
            //读流到数组
            int readCount;
            while ((readCount = inStream.read(fileBytes)) > 0) {
                Log.i(TAG, "parseFwFile:  readLen=" + readCount);
            }

            // For the 40-byte example this buffer is 48 bytes, the last 8 left as zero.
            byte[] paddedArray = new byte[upTotalPack * packLen];
            System.arraycopy(fileBytes, 0, paddedArray, 0, fileBytes.length);
            fileLength = lengthInt;
            upCrcValue = CRCUtil.calcCRC16(paddedArray);
            upCheckSumValue = getCheckSum(paddedArray);
            Log.i(TAG, "parseFwFile: 升级文件CRC 0x=" + (String.format("%04X", upCrcValue)));
            Log.i(TAG, "checkSum=" + upCheckSumValue);
            int pos = 0;
            upAllPack = new byte[upTotalPack][packLen];
            // For 40 bytes, offsets 0 and 16 copy full packets and offset 32 copies the final 8
            // bytes, leaving the rest of that packet zero; for exactly 32 bytes, offset 16 takes
            // the else branch but still copies 16 bytes.
            for (int i = 0; i < lengthInt; i += packLen) {
                if ((i + packLen) < lengthInt) {
                    System.arraycopy(fileBytes, i, upAllPack[pos], 0, packLen);
                } else {
                    System.arraycopy(fileBytes, i, upAllPack[pos], 0, lengthInt - i);
                }
                pos++;
            }
            inStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds bytes as unsigned values, so {0x01, 0xFF} gives 1 + 255 = 256 rather than 0.
     */
    private Long getCheckSum(byte[] data) {
        Long checkSum = new Long("0");
        for (byte b : data) {
            checkSum += (b & 0xFF);
        }
        return checkSum;
    }

    /**
     * 解析三元码文件,保存到缓存
     */
    private void parseQrFile(File file) {
        // Each line with a comma is read as "sn,imei,imsi" and stored under its IMEI, passed as
        // both of the first two XmDevice arguments; a short line such as "SN1,8612" keeps imsi as
        // "", and lines without a comma are skipped.
        if (null == file) return;
        Log.d(TAG, "处理条码信息: " + file.getAbsolutePath());
        if (!file.exists()) {
            // Unlike parseQr, a missing file here is an error, which the download chain passes to
            // the listener.
            throw new FileException(FileException.ERR_FILE_NO_EXIST, TApplication.getAppContext().getString(R.string.qr_file_download_failed));
        }
        FileInputStream txtStream = null;
        try {
            txtStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        InputStreamReader txtIS = new InputStreamReader(txtStream);
        BufferedReader txtBr = new BufferedReader(txtIS);

        List<String> temp = new ArrayList<>();
        try {
            String str;
            while ((str = txtBr.readLine()) != null) {
                temp.add(str);
            }
            Log.e(TAG, "二维码个数: " + temp.size());
            //解析二维码
            if (temp.size() > 0) {
                for (int i = 0; i < temp.size(); i++) {
                    String s = temp.get(i);
                    if (s.contains(",")) {
                        String[] tempStr = s.trim().split(",");
                        String sn = "";
                        String imei = "";
                        String imsi = "";
                        try {
                            sn = tempStr[0];
                            imei = tempStr[1];
                            imsi = tempStr[2];
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        macNumMap.put(imei, new XmDevice(imei, imei, sn, imsi));
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                txtBr.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the same line format as parseQrFile but returns DeviceEntity objects in file order,
     * keeping duplicate IMEIs, and returns an empty list for a null or missing file instead of
     * throwing.
     */
    public static List<DeviceEntity> parseQr(File file) {
        List<DeviceEntity> tempList = new ArrayList<>();
        if (null == file) return tempList;
        Log.d(TAG, "处理条码信息: " + file.getAbsolutePath());
        if (!file.exists()) {
            return tempList;
        }
        FileInputStream txtStream = null;
        try {
            txtStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        InputStreamReader txtIS = new InputStreamReader(txtStream);
        BufferedReader txtBr = new BufferedReader(txtIS);

        List<String> temp = new ArrayList<>();
        try {
            String str;
            while ((str = txtBr.readLine()) != null) {
                temp.add(str);
            }
            Log.e(TAG, "二维码个数: " + temp.size());
            //解析二维码
            if (temp.size() > 0) {
                for (int i = 0; i < temp.size(); i++) {
                    String s = temp.get(i);
                    if (s.contains(",")) {
                        String[] tempStr = s.trim().split(",");
                        String sn = "";
                        String imei = "";
                        String imsi = "";
                        try {
                            sn = tempStr[0];
                            imei = tempStr[1];
                            imsi = tempStr[2];
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        tempList.add(new DeviceEntity(imei, sn, imsi));
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                txtBr.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return tempList;
    }

    /**
     * Returns the live map, so callers see entries added by later parses.
     */
    public HashMap<String, XmDevice> getMacNumMap() {
        return macNumMap;
    }

    public OssService getOssService() {
        return ossService;
    }

    /**
     * onStart comes first, then exactly one of onError or onSuccess.
     */
    public interface OnOssFileDownloadListener {
        void onStart();

        void onError(Throwable e);

        void onSuccess();
    }
}
