/* Stand-in for the BLE SDK's read task: the device's "KEY:VAL," list (BenchDevice.infoList), 16 bytes a pack. */
package com.soltavex.support.ble.task;

import com.soltavex.support.ble.core.ISession;

import java.nio.charset.StandardCharsets;

import standin.bench.BenchDevice;

public abstract class ReadTask extends PackTask<String> {
    protected ReadTask(ISession session, OnProgressListener<String> listener, String kinds) {
        super(session, 16, listener, kinds);
    }

    @Override
    protected byte[] begin(BenchDevice device) {
        return device.infoList().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    protected String end(BenchDevice device, byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }
}
