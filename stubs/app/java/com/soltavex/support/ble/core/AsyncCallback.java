/* Stand-in for the BLE SDK's callback of ISessionCall.asyncCall (main thread). */
package com.soltavex.support.ble.core;

public interface AsyncCallback<T> {
    /** The command went out (false: the session is not ready, and onTimeout follows). */
    void onStarted(boolean started);

    /** One frame of the answer. */
    void onReceiving(ISessionCall<T> call, IResp<T> resp);

    /** The caller cancelled the call (it had what it waited for). */
    void onReceived();

    /** The async timeout is up, or the link was lost. */
    void onTimeout();
}
