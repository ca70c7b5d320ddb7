package com.soltavex.production.check.service;

/**
 * Callbacks of OssService's asynchronous calls, delivered on the main thread.
 */
public interface OssCallBack {

    interface Upload {
        /**
         * @param path the URL of the uploaded object
         */
        void onUploadSuccess(String path);

        void onUploadFailure(String reason);

        /**
         * @param progress percent sent, 0 to 100
         */
        void onUpLoadProgress(int progress);
    }
}
