/*
 * OssService wraps one OSSClient for three calls: the HEAD and GET calls block and return the
 * SDK's results, and the upload is asynchronous. The upload's progress, success and failure
 * callbacks are reposted through one main-thread Handler, so OssCallBack.Upload methods may touch
 * views.
 */
package com.soltavex.production.check.service;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.HeadObjectRequest;
import com.alibaba.sdk.android.oss.model.HeadObjectResult;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

/**
 * The OSS calls the app makes: an object's metadata, a blocking download, and an upload whose
 * callbacks come back on the main thread.
 */
public class OssService {

    private final OSSClient oss;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public OssService(OSSClient oss) {
        this.oss = oss;
    }

    /**
     * HEAD of the object; blocks, so call it off the main thread.
     */
    public HeadObjectResult getFileInfo(String objectKey, String bucketName) throws ClientException, ServiceException {
        return oss.headObject(new HeadObjectRequest(bucketName, objectKey));
    }

    /**
     * GET of the object; blocks, so call it off the main thread. The caller closes the content.
     */
    public GetObjectResult syncDownload(String objectKey, String bucketName) throws ClientException, ServiceException {
        return oss.getObject(new GetObjectRequest(bucketName, objectKey));
    }

    public void asyncUploadFile(String objectKey, String filePath, String bucketName, OssCallBack.Upload callBack) {
        PutObjectRequest put = new PutObjectRequest(bucketName, objectKey, filePath);
        put.setProgressCallback((request, currentSize, totalSize) -> {
            // The percent is computed with long arithmetic and truncated, so 512 of 2048 bytes
            // gives 25. An unknown or zero total reports 0 and avoids dividing by zero.
            int progress = totalSize > 0 ? (int) (currentSize * 100 / totalSize) : 0;
            mainHandler.post(() -> callBack.onUpLoadProgress(progress));
        });
        oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                // The URL is built from the bucket and key alone, not from the put result.
                String url = oss.presignPublicObjectURL(bucketName, objectKey);
                mainHandler.post(() -> callBack.onUploadSuccess(url));
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                String reason;
                // A service error comes first because it carries the server's error code, for
                // example "NoSuchBucket: ..." in the reason text.
                if (serviceException != null) {
                    reason = serviceException.getErrorCode() + ": " + serviceException.getMessage();
                } else if (clientException != null) {
                    reason = clientException.getMessage();
                } else {
                    // Used only when the SDK passes neither exception.
                    reason = "unknown";
                }
                mainHandler.post(() -> callBack.onUploadFailure(reason));
            }
        });
    }
}
