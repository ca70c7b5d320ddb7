// Stand-in (tests only): Robolectric shadow of android.bluetooth.le.BluetoothLeScanner: the devices of
// the bench (standin.bench) that are on and free advertise their name and MAC to a scan.
package standin.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import standin.bench.Bench;
import standin.bench.BenchDevice;

@Implements(BluetoothLeScanner.class)
public class BenchLeScannerShadow extends ShadowBluetoothLeScanner {
    /** Time from the start of a scan to the advertisements of the devices in range. */
    static final long ADVERTISING_DELAY_MS = 300;

    @Implementation
    @Override
    protected void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
        super.startScan(filters, settings, callback);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            for (ScanResult result : advertisements()) {
                if (!getScanCallbacks().contains(callback)) {
                    return;
                }
                if (matches(filters, result)) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
        }, ADVERTISING_DELAY_MS);
    }

    private static boolean matches(List<ScanFilter> filters, ScanResult result) {
        if (filters == null || filters.isEmpty()) {
            return true;
        }
        for (ScanFilter f : filters) {
            if (f.matches(result)) {
                return true;
            }
        }
        return false;
    }

    /** One advertisement of each device of the bench that is on and not linked. */
    static List<ScanResult> advertisements() {
        List<ScanResult> results = new ArrayList<>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (BenchDevice d : Bench.all()) {
            if (d.advertising()) {
                BluetoothDevice device = adapter.getRemoteDevice(d.mac);
                results.add(new ScanResult(device, ScanRecord.parseFromBytes(advertisingData(d.name)), d.rssi,
                        SystemClock.elapsedRealtimeNanos()));
            }
        }
        return results;
    }

    /** Flags (general discoverable, LE only) and the complete local name. */
    static byte[] advertisingData(String name) {
        byte[] n = name == null ? new byte[0] : name.getBytes(StandardCharsets.UTF_8);
        byte[] data = new byte[3 + 2 + n.length];
        data[0] = 2;
        data[1] = 0x01;
        data[2] = 0x06;
        data[3] = (byte) (n.length + 1);
        data[4] = 0x09;
        System.arraycopy(n, 0, data, 5, n.length);
        return data;
    }
}
