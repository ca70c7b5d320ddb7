/* Stand-in for the BLE SDK's firmware upgrade of a park lock (128-byte packs). */
package com.soltavex.support.ble.task.carport;

import com.soltavex.support.ble.core.ISession;
import com.soltavex.support.ble.task.OnProgressListener;
import com.soltavex.support.ble.task.UpgradeTask;

import java.io.File;

public class CarportUpgradeTask extends UpgradeTask {
    /** @param deviceType in hex, e.g. "70" */
    public CarportUpgradeTask(ISession session, File file, String deviceType, String updateKey,
                              OnProgressListener<Boolean> listener) {
        super(session, file, deviceType, updateKey, 128, listener, "carport,carport485");
    }

    public CarportUpgradeTask(ISession session, File file, int deviceType, String updateKey,
                              OnProgressListener<Boolean> listener) {
        this(session, file, Integer.toHexString(deviceType), updateKey, listener);
    }
}
