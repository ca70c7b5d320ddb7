/* Stand-in for the BLE SDK's listener of a read, write or upgrade task (main thread). */
package com.soltavex.support.ble.task;

public interface OnProgressListener<T> {
    /** One more pack moved. */
    void onProgress(Progress progress);

    /** The task ended well: what was read, or true. */
    void onComplete(T result);

    /** PackTask.STATUS_STARTED, STATUS_COMPLETED, or STATUS_FAILED with the reason. */
    void onStatusChanged(int status, Throwable e);
}
