/* Stand-in for the BLE SDK's call of one command on a session (see session.SessionCall). */
package com.soltavex.support.ble.core;

public interface ISessionCall<T> {
    /** Milliseconds to wait for the answer of enqueue (default 5000). */
    ISessionCall<T> timeout(long ms);

    /** Times the command is sent again when no answer came in time (default 1). */
    ISessionCall<T> retry(int count);

    /** Milliseconds that asyncCall waits for the whole stream (default 10000). */
    ISessionCall<T> asyncTimeout(long ms);

    /** Sends the command; the answer (or a failure) comes to the callback. */
    void enqueue(SessionCallback<T> callback);

    /** Sends the command and takes no answer. */
    void execute();

    /** Sends the command and takes the frames of its answer as they come, until cancel or the async timeout. */
    void asyncCall(AsyncCallback<T> callback);

    /** Sends nothing: takes what the device sends by itself for this command until cancel or disconnect. */
    void subscribe(NotifyCallback<T> callback);

    /** Stops waiting (asyncCall then gets onReceived) or ends a subscription. */
    void cancel();
}
