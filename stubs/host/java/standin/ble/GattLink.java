// Stand-in (tests only): the device's side of a GATT connection made through the Bluetooth shadows.
package standin.ble;

import java.util.UUID;

/** What a responder uses to talk back to the connected central. */
public interface GattLink {
    /** Sends a notification of the characteristic (delivered on the main looper, after the
     *  current task). Dropped when the link is gone or notifications are not enabled. */
    void notify(UUID characteristic, byte[] value);

    /** The same, delayMs later. */
    void notifyLater(UUID characteristic, byte[] value, long delayMs);

    /** The device drops the connection (e.g. it reboots). */
    void disconnect();
}
