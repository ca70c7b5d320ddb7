/* Stand-in for the BLE SDK's session: a link to one device, built by MAC (session.sub.*). */
package com.soltavex.support.ble.core;

import com.soltavex.support.ble.session.SimpleSessionListener;

public interface ISession {
    /** A call of a command on the device; nothing is sent until enqueue, execute, asyncCall or subscribe. */
    <T> ISessionCall<T> call(Command<T> command);

    void connect();

    void disConnect();

    /** The link is up (from onConnected until onDisconnected). */
    boolean isConnect();

    void setListener(SimpleSessionListener listener);
}
