/* Stand-in for the BLE SDK's callback of ISessionCall.asyncCall (main thread). */
package com.soltavex.support.ble.core;

public interface AsyncCallback<T> {
    /** The command went out (false: the session is not ready, and onTimeout follows). */
    void onStarted(boolean started);

    /** One frame of the answer. */
    void onReceiving(ISessionCall<T> call, IResp<T> resp);

    /** The stream ended, or the call was cancelled. */
    void onReceived();

    /** The stream did not end within the async timeout, or the link was lost. */
    void onTimeout();
}
