// Stand-in (tests only): Robolectric shadow of android.bluetooth.BluetoothGatt that links the app's
// GATT client to a device of the bench (standin.bench) and its protocol (GattResponder).
package standin.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import standin.bench.Bench;
import standin.bench.BenchDevice;

/**
 * One GATT connection. connectGatt (BenchDeviceShadow) starts it: a device of the bench that is on
 * and free accepts the link; else the attempt fails after CONNECT_TIMEOUT_MS with status 133, as
 * Android reports it. Service discovery lists the responder's services; a write of the client
 * configuration descriptor turns the characteristic's notifications on; every characteristic write
 * goes to the responder. All callbacks arrive on the main looper.
 */
@Implements(BluetoothGatt.class)
public class BenchGattShadow extends ShadowBluetoothGatt {
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final long CONNECT_DELAY_MS = 100;
    static final long CONNECT_TIMEOUT_MS = 30000;
    static final long OP_DELAY_MS = 10;
    static final int GATT_ERROR = 133;
    static final int PEER_TERMINATED = 0x13;

    private static final Map<BenchDevice, GattResponder> RESPONDERS = new IdentityHashMap<>();

    @RealObject
    private BluetoothGatt gatt;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<BluetoothGattService> found = new ArrayList<>();
    private final Set<UUID> notifying = new HashSet<>();
    private BenchDevice device;
    private Link link;
    private boolean closed;
    private Runnable pending;

    /** The responder of the device (one instance per device), or null when its entry names none. */
    public static synchronized GattResponder responderOf(BenchDevice device) {
        if (device.responder == null || device.responder.isEmpty()) {
            return null;
        }
        GattResponder r = RESPONDERS.get(device);
        if (r == null) {
            try {
                r = (GattResponder) Class.forName(device.responder).getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("responder of " + device, e);
            }
            RESPONDERS.put(device, r);
        }
        return r;
    }

    private BluetoothGattCallback callback() {
        return getGattCallback();
    }

    /** Starts a connection attempt to the device of this GATT client. */
    void startLink() {
        cancelPending();
        closed = false;
        String mac = gatt.getDevice().getAddress();
        pending = () -> {
            pending = null;
            BenchDevice d = Bench.find(mac);
            Link l = new Link();
            if (d != null && d.attach(l)) {
                device = d;
                link = l;
                callback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
            } else {
                pending = () -> {
                    pending = null;
                    callback().onConnectionStateChange(gatt, GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED);
                };
                main.postDelayed(pending, CONNECT_TIMEOUT_MS - CONNECT_DELAY_MS);
            }
        };
        main.postDelayed(pending, CONNECT_DELAY_MS);
    }

    private void cancelPending() {
        if (pending != null) {
            main.removeCallbacks(pending);
            pending = null;
        }
    }

    @Implementation
    @Override
    protected boolean connect() {
        if (link == null) {
            startLink();
        }
        return true;
    }

    @Implementation
    @Override
    protected void disconnect() {
        boolean wasConnecting = pending != null;
        cancelPending();
        if (link != null) {
            unlink();
            post(() -> callback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED));
        } else if (wasConnecting) {
            post(() -> callback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED));
        }
    }

    @Implementation
    @Override
    protected void close() {
        cancelPending();
        unlink();
        closed = true;
    }

    private void unlink() {
        Link l = link;
        BenchDevice d = device;
        link = null;
        notifying.clear();
        if (l != null) {
            l.gone = true;
            d.detach(l);
            GattResponder r = responderOf(d);
            if (r != null) {
                r.onDisconnected(d);
            }
        }
    }

    /** Runs r on the main looper unless the client closed this GATT object by then. */
    private void post(Runnable r) {
        main.postDelayed(() -> {
            if (!closed) {
                r.run();
            }
        }, OP_DELAY_MS);
    }

    @Implementation
    @Override
    protected boolean discoverServices() {
        if (link == null) {
            return false;
        }
        found.clear();
        GattResponder r = responderOf(device);
        if (r != null) {
            for (Map.Entry<UUID, List<UUID>> e : r.services(device).entrySet()) {
                BluetoothGattService s = new BluetoothGattService(e.getKey(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
                for (UUID c : e.getValue()) {
                    BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(c,
                            BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                                    | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                                    | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                            BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
                    ch.addDescriptor(new BluetoothGattDescriptor(CCCD,
                            BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
                    s.addCharacteristic(ch);
                }
                found.add(s);
            }
        }
        post(() -> callback().onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    @Implementation
    @Override
    protected List<BluetoothGattService> getServices() {
        return new ArrayList<>(found);
    }

    @Implementation
    @Override
    protected BluetoothGattService getService(UUID uuid) {
        for (BluetoothGattService s : found) {
            if (s.getUuid().equals(uuid)) {
                return s;
            }
        }
        return null;
    }

    @Implementation
    @Override
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        return link != null;
    }

    @Implementation
    @Override
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        return writeDescriptor(descriptor, descriptor.getValue()) == BluetoothStatusCodes.SUCCESS;
    }

    @Implementation
    @Override
    protected int writeDescriptor(BluetoothGattDescriptor descriptor, byte[] value) {
        if (link == null) {
            return BluetoothStatusCodes.ERROR_DEVICE_NOT_CONNECTED;
        }
        descriptor.setValue(value);
        UUID characteristic = descriptor.getCharacteristic().getUuid();
        boolean enable = CCCD.equals(descriptor.getUuid()) && value != null
                && (Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                || Arrays.equals(value, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE));
        Link l = link;
        BenchDevice d = device;
        post(() -> {
            if (CCCD.equals(descriptor.getUuid())) {
                if (enable) {
                    notifying.add(characteristic);
                } else {
                    notifying.remove(characteristic);
                }
            }
            callback().onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS);
            GattResponder r = responderOf(d);
            if (enable && r != null && !l.gone) {
                r.onNotifyEnabled(d, characteristic, l);
            }
        });
        return BluetoothStatusCodes.SUCCESS;
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        return writeCharacteristic(characteristic, characteristic.getValue(), characteristic.getWriteType())
                == BluetoothStatusCodes.SUCCESS;
    }

    @Implementation
    @Override
    protected int writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value, int writeType) {
        if (link == null) {
            return BluetoothStatusCodes.ERROR_DEVICE_NOT_CONNECTED;
        }
        byte[] copy = value.clone();
        characteristic.setValue(copy);
        Link l = link;
        BenchDevice d = device;
        post(() -> {
            callback().onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
            GattResponder r = responderOf(d);
            if (r != null && !l.gone) {
                r.onWrite(d, characteristic.getUuid(), copy, l);
            }
        });
        return BluetoothStatusCodes.SUCCESS;
    }

    private BluetoothGattCharacteristic characteristic(UUID uuid) {
        for (BluetoothGattService s : found) {
            BluetoothGattCharacteristic c = s.getCharacteristic(uuid);
            if (c != null) {
                return c;
            }
        }
        return null;
    }

    /** The device's end of this connection. */
    private class Link implements GattLink, BenchDevice.Peer {
        boolean gone;

        @Override
        public void notify(UUID characteristic, byte[] value) {
            notifyLater(characteristic, value, 0);
        }

        @Override
        public void notifyLater(UUID characteristic, byte[] value, long delayMs) {
            byte[] copy = value.clone();
            main.postDelayed(() -> {
                BluetoothGattCharacteristic c = characteristic(characteristic);
                if (gone || closed || c == null || !notifying.contains(characteristic)) {
                    return;
                }
                c.setValue(copy);
                callback().onCharacteristicChanged(gatt, c, copy);
            }, OP_DELAY_MS + delayMs);
        }

        @Override
        public void disconnect() {
            main.post(() -> {
                if (gone) {
                    return;
                }
                unlink();
                if (!closed) {
                    callback().onConnectionStateChange(gatt, PEER_TERMINATED, BluetoothProfile.STATE_DISCONNECTED);
                }
            });
        }

        @Override
        public void onSend(String event, String data) {
            BenchDevice d = device;
            main.post(() -> {
                GattResponder r = gone ? null : responderOf(d);
                if (r != null) {
                    r.onEvent(d, event, data, this);
                }
            });
        }

        @Override
        public void onDrop() {
            // the device already let go of the link
            disconnect();
        }
    }
}
