// Stand-in (tests only): Robolectric shadow of android.bluetooth.BluetoothDevice for the devices of
// the bench (standin.bench): their advertised name, and connectGatt starting a link (BenchGattShadow).
package standin.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import standin.bench.Bench;
import standin.bench.BenchDevice;

@Implements(BluetoothDevice.class)
public class BenchDeviceShadow extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice self;

    private BluetoothGatt link(BluetoothGatt gatt) {
        ((BenchGattShadow) Shadow.extract(gatt)).startLink();
        return gatt;
    }

    @Implementation
    @Override
    protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback) {
        return link(super.connectGatt(context, autoConnect, callback));
    }

    @Implementation
    @Override
    protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback, int transport) {
        return link(super.connectGatt(context, autoConnect, callback, transport));
    }

    @Implementation
    @Override
    protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback,
                                        int transport, int phy) {
        return link(super.connectGatt(context, autoConnect, callback, transport, phy));
    }

    @Implementation
    @Override
    protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback,
                                        int transport, int phy, Handler handler) {
        return link(super.connectGatt(context, autoConnect, callback, transport, phy, handler));
    }

    /** The name the bench device advertises, unless a test set another. */
    @Implementation
    @Override
    protected String getName() {
        String name = super.getName();
        if (name == null) {
            BenchDevice d = Bench.find(self.getAddress());
            name = d == null ? null : d.name;
        }
        return name;
    }
}
