/*
 * List adapter that shows each scanned Bluetooth device as one row of name, MAC address and signal
 * strength, using the item_device layout.
 */
package com.soltavex.production.check.dialog;

import android.bluetooth.BluetoothDevice;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.soltavex.production.check.R;

public class DeviceAdapter extends BaseQuickAdapter<Device, BaseViewHolder> {

    public DeviceAdapter() {
        super(R.layout.item_device);
    }

    @Override
    protected void convert(BaseViewHolder helper, Device item) {
        BluetoothDevice device = item.getDevice();
        String name = device.getName();
        String address = device.getAddress();
        int rssi = item.getRssi();
        // The RSSI gets a db suffix, so a reading of -67 appears as "-67db".
        helper.setText(R.id.tv_name, name)
                .setText(R.id.tv_mac, address)
                .setText(R.id.tv_rssi, rssi + "db");
    }
}
