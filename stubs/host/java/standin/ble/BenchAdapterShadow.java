// Stand-in (tests only): Robolectric shadow of android.bluetooth.BluetoothAdapter whose old LE scan
// (startLeScan) reports the devices of the bench (standin.bench) that are on and free.
package standin.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.UUID;

@Implements(BluetoothAdapter.class)
public class BenchAdapterShadow extends ShadowBluetoothAdapter {

    @Implementation
    @Override
    protected boolean startLeScan(BluetoothAdapter.LeScanCallback callback) {
        return startLeScan(null, callback);
    }

    @Implementation
    @Override
    protected boolean startLeScan(UUID[] serviceUuids, BluetoothAdapter.LeScanCallback callback) {
        boolean started = super.startLeScan(serviceUuids, callback);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            for (ScanResult result : BenchLeScannerShadow.advertisements()) {
                if (!getLeScanCallbacks().contains(callback)) {
                    return;
                }
                callback.onLeScan(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
            }
        }, BenchLeScannerShadow.ADVERTISING_DELAY_MS);
        return started;
    }
}
