/* Stand-in for the BLE SDK's firmware upgrade of a 3-in-1 bike lock (128-byte packs). */
package com.soltavex.support.ble.task.bike;

import com.soltavex.support.ble.core.ISession;
import com.soltavex.support.ble.task.OnProgressListener;
import com.soltavex.support.ble.task.UpgradeTask;

import java.io.File;

public class BLUpgradeTask extends UpgradeTask {
    public BLUpgradeTask(ISession session, File file, int deviceType, String updateKey,
                         OnProgressListener<Boolean> listener) {
        super(session, file, Integer.toHexString(deviceType), updateKey, 128, listener, "bike3in1");
    }
}
