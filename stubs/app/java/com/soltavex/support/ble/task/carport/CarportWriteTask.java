/*
 * Stand-in for the BLE SDK's write of a park lock's settings: "KEY:VAL," entries (IP, PORT, IPMODE,
 * APN) that the lock takes into its settings, once it has checked the device type and update key;
 * a PORT that is not a port number is refused.
 */
package com.soltavex.support.ble.task.carport;

import com.soltavex.support.ble.core.ISession;
import com.soltavex.support.ble.task.OnProgressListener;
import com.soltavex.support.ble.task.PackTask;

import java.nio.charset.StandardCharsets;

import standin.bench.BenchDevice;

public class CarportWriteTask extends PackTask<Boolean> {
    private final String value;
    private final String deviceType;
    private final String updateKey;

    public CarportWriteTask(ISession session, String value, String deviceType, String updateKey,
                            OnProgressListener<Boolean> listener) {
        super(session, 16, listener, "carport,carport485");
        this.value = value;
        this.deviceType = deviceType;
        this.updateKey = updateKey;
    }

    @Override
    protected byte[] begin(BenchDevice device) {
        if (!device.typeMatches(deviceType) || updateKey == null || !updateKey.equals(device.updateKey)) {
            throw new SecurityException("device type or update key refused");
        }
        for (String entry : value.split(",")) {
            String[] kv = entry.split(":", 2);
            if (kv[0].equals("PORT") && !(kv.length == 2 && kv[1].matches("\\d{1,5}") && Integer.parseInt(kv[1]) <= 65535)) {
                throw new IllegalArgumentException("bad port: " + entry);
            }
        }
        return value.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    protected Boolean end(BenchDevice device, byte[] data) {
        for (String entry : new String(data, StandardCharsets.UTF_8).split(",")) {
            String[] kv = entry.split(":", 2);
            if (!kv[0].isEmpty()) device.settings.put(kv[0], kv.length == 2 ? kv[1] : "");
        }
        return true;
    }
}
