/* Stand-in for the BLE SDK's callback of ISessionCall.subscribe: frames the device sends by itself (main thread). */
package com.soltavex.support.ble.core;

public interface NotifyCallback<T> {
    void onSuccess(ISessionCall<T> call, IResp<T> resp);
}
