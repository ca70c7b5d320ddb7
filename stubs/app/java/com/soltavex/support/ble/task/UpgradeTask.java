/*
 * Stand-in for the BLE SDK's firmware upgrade: the device checks the type the file is for and the
 * update key, takes the file in packs, and then runs the version written in the file's header
 * (see standin.bench.BenchDevice); a file without that header is refused.
 */
package com.soltavex.support.ble.task;

import com.soltavex.support.ble.core.ISession;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

import standin.bench.BenchDevice;

public abstract class UpgradeTask extends PackTask<Boolean> {
    private final File file;
    private final String deviceType;
    private final String updateKey;

    /** @param deviceType the type the file is for, in hex */
    protected UpgradeTask(ISession session, File file, String deviceType, String updateKey, int packLen,
                          OnProgressListener<Boolean> listener, String kinds) {
        super(session, packLen, listener, kinds);
        this.file = file;
        this.deviceType = deviceType;
        this.updateKey = updateKey;
    }

    /** The device's own check of the task, before the file's header is read. */
    protected void check(BenchDevice device, byte[] file) throws Exception {
        if (!device.typeMatches(deviceType)) throw new SecurityException("firmware for another device type: " + deviceType);
        if (updateKey == null || !updateKey.equals(device.updateKey)) throw new SecurityException("update key refused");
    }

    @Override
    protected byte[] begin(BenchDevice device) throws Exception {
        if (file == null || !file.isFile()) throw new FileNotFoundException("no firmware file: " + file);
        byte[] data = Files.readAllBytes(file.toPath());
        check(device, data);
        if (BenchDevice.firmwareVersion(data) == null) throw new IOException("not a firmware file (no version header): " + file);
        return data;
    }

    @Override
    protected Boolean end(BenchDevice device, byte[] data) {
        device.version = BenchDevice.firmwareVersion(data);
        return true;
    }
}
