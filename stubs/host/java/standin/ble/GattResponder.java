// Stand-in for the firmware of a bench device (tests only): what the device answers over GATT.
package standin.ble;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import standin.bench.BenchDevice;

/**
 * The part of a bench device that speaks its Bluetooth protocol. A device's entry in
 * stubs/data/bench/*.json names its responder class ("responder": "standin.ble.XyzResponder");
 * the class is loaded by reflection (public no-argument constructor, one instance per device, so
 * it may keep the device's session in fields).
 * Everything is called on the main looper.
 */
public interface GattResponder {
    /** The GATT services the device offers: service UUID to its characteristics. Each
     *  characteristic can be written and notifies, with a client configuration descriptor. */
    Map<UUID, List<UUID>> services(BenchDevice device);

    /** A central wrote value to the characteristic. */
    void onWrite(BenchDevice device, UUID characteristic, byte[] value, GattLink link);

    /** The central enabled notifications of the characteristic (descriptor write). */
    default void onNotifyEnabled(BenchDevice device, UUID characteristic, GattLink link) {
    }

    /** The bench made the device send something by itself (BenchDevice.send: e.g. "lock" when
     *  it is closed by hand); the responder puts it into its protocol. */
    default void onEvent(BenchDevice device, String event, String data, GattLink link) {
    }

    /** The link to the central is gone (either side closed it). */
    default void onDisconnected(BenchDevice device) {
    }
}
