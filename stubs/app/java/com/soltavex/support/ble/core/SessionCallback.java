/* Stand-in for the BLE SDK's callback of ISessionCall.enqueue (main thread). */
package com.soltavex.support.ble.core;

public interface SessionCallback<T> {
    void onSuccess(ISessionCall<T> call, IResp<T> resp);

    /** No answer in time (TimeoutException), not connected (IllegalStateException) or link lost (IOException). */
    void onFailure(ISessionCall<T> call, Throwable e);
}
