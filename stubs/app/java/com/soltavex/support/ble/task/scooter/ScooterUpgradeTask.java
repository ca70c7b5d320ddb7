/* Stand-in for the BLE SDK's firmware upgrade of a scooter or a key box (128-byte packs). */
package com.soltavex.support.ble.task.scooter;

import com.soltavex.support.ble.core.ISession;
import com.soltavex.support.ble.task.OnProgressListener;
import com.soltavex.support.ble.task.UpgradeTask;

import java.io.File;

public class ScooterUpgradeTask extends UpgradeTask {
    public ScooterUpgradeTask(ISession session, File file, int deviceType, String updateKey,
                              OnProgressListener<Boolean> listener) {
        super(session, file, Integer.toHexString(deviceType), updateKey, 128, listener, "scooter,nbscooter,keybox");
    }
}
