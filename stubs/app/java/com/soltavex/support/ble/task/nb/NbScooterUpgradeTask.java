/*
 * Stand-in for the BLE SDK's firmware upgrade of an NB scooter, in packs of segmentLength bytes.
 * deviceType is the scooter's type, or 0 for its own main firmware. The scooter takes
 * firmwareLength either as the file's length or as its update key read as s32
 * (utils.BufferConverter), and refuses anything else.
 */
package com.soltavex.support.ble.task.nb;

import com.soltavex.support.ble.core.ISession;
import com.soltavex.support.ble.task.OnProgressListener;
import com.soltavex.support.ble.task.UpgradeTask;
import com.soltavex.support.ble.utils.BufferConverter;

import java.io.File;
import java.nio.charset.StandardCharsets;

import standin.bench.BenchDevice;

public class NbScooterUpgradeTask extends UpgradeTask {
    private final int deviceType;
    private final int firmwareLength;

    public NbScooterUpgradeTask(ISession session, File file, int deviceType, int firmwareLength, int segmentLength,
                                OnProgressListener<Boolean> listener) {
        super(session, file, Integer.toHexString(deviceType), null, segmentLength, listener, "nbscooter");
        this.deviceType = deviceType;
        this.firmwareLength = firmwareLength;
    }

    @Override
    protected void check(BenchDevice device, byte[] file) {
        if (deviceType != 0 && !device.typeMatches(deviceType)) {
            throw new SecurityException("firmware for another device type: " + Integer.toHexString(deviceType));
        }
        byte[] key = device.updateKey.getBytes(StandardCharsets.UTF_8);
        if (firmwareLength != file.length && !(key.length >= 4 && firmwareLength == new BufferConverter(key).getS32())) {
            throw new SecurityException("firmware length refused: " + firmwareLength);
        }
    }
}
