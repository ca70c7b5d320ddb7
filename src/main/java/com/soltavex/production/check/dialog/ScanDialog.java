/*
 * Bluetooth LE scanning dialog. It starts a scan in onStart and stops it in onStop or when a row
 * is picked. Each scan result passes through onFound, which applies the optional name filter and
 * then updates or adds a row keyed by device address. The adapter is a field, so rows found before
 * onStop stay listed when onStart scans again. A picked device is passed to the listener's onScan
 * after the scan has stopped and the dialog is closed.
 */
package com.soltavex.production.check.dialog;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.soltavex.production.check.R;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Scans for Bluetooth LE devices while it is shown and lists each one once, with its latest
 * signal strength. Picking a row stops the scan, closes the dialog and hands the device on.
 */
public class ScanDialog extends DialogFragment {

    /**
     * What setOnScanListener takes: a lambda, or an OnScanListener.
     */
    public interface OnDeviceListener {
        /**
         * Called once, with the picked row's device, after the dialog has been dismissed.
         */
        void onScan(Device device);
    }

    /**
     * Override onScan or onChoose: the dialog calls onScan, which by default calls onChoose.
     */
    public interface OnScanListener extends OnDeviceListener {
        /**
         * Routes onScan to onChoose, so an implementer may override either one. If neither is
         * overridden, the pick is ignored.
         */
        @Override
        default void onScan(Device device) {
            onChoose(device);
        }

        default void onChoose(Device device) {
        }
    }

    /**
     * May be null; a pick then only stops the scan and closes the dialog.
     */
    private OnDeviceListener listener;
    /**
     * A regular expression; only devices whose name contains a match are listed. Null lists all.
     */
    private Pattern filterName;
    private final DeviceAdapter adapter = new DeviceAdapter();
    /**
     * Non-null only while a scan started by onStart is running. stopScan sets it back to null.
     */
    private BluetoothLeScanner scanner;

    /**
     * Single results and batched results both go through onFound, so filtering and de-duplication
     * work the same way for both.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onFound(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                onFound(result);
            }
        }
    };

    public void setFilterName(String filterName) {
        // Compiled once here rather than on each result. An invalid expression makes
        // Pattern.compile throw PatternSyntaxException right here.
        this.filterName = filterName == null ? null : Pattern.compile(filterName);
    }

    public void setOnScanListener(OnDeviceListener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_scan, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView recyclerView = view.findViewById(R.id.rv_device);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(adapter);
        // The scan is stopped before dismiss and the listener is called last, so no more results
        // are added after the pick. The dismiss leads to onStop, whose stopScan finds scanner null
        // and does nothing.
        adapter.setOnItemClickListener((a, v, position) -> {
            Device device = adapter.getItem(position);
            stopScan();
            dismiss();
            if (listener != null) {
                listener.onScan(device);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Stretches the dialog to full width. getDialog can be null, for example when the fragment
        // is not shown as a dialog, so the window is looked up with a guard.
        Window window = getDialog() == null ? null : getDialog().getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // With no Bluetooth adapter or no LE scanner, no scan starts, and the list shows only rows
        // found earlier.
        scanner = bluetoothAdapter == null ? null : bluetoothAdapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.startScan(scanCallback);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        stopScan();
    }

    /**
     * Setting scanner to null makes repeated calls from onStop and the row click harmless.
     */
    private void stopScan() {
        if (scanner != null) {
            scanner.stopScan(scanCallback);
            scanner = null;
        }
    }

    private void onFound(ScanResult result) {
        BluetoothDevice device = result.getDevice();
        if (filterName != null) {
            // The device's own name is tried first. The advertised name in the scan record is used
            // only when that name is null.
            String name = device.getName();
            if (name == null && result.getScanRecord() != null) {
                name = result.getScanRecord().getDeviceName();
            }
            // find matches anywhere in the name, so the pattern "ABC" passes "XABC1". A device
            // with no name at all is dropped whenever a filter is set.
            if (name == null || !filterName.matcher(name).find()) {
                return;
            }
        }
        List<Device> devices = adapter.getData();
        // Linear search by MAC address. A known device only has its signal strength updated and
        // its row redrawn, so each address appears once.
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).getDevice().getAddress().equals(device.getAddress())) {
                devices.get(i).setRssi(result.getRssi());
                adapter.notifyItemChanged(i);
                return;
            }
        }
        // First sighting of this address: a new row is added with the current signal strength.
        adapter.addData(new Device(device, result.getRssi()));
    }
}
