/* Stand-in for the BLE SDK's read of a 3-in-1 bike lock's firmware info and settings. */
package com.soltavex.support.ble.task.bike;

import com.soltavex.support.ble.core.ISession;
import com.soltavex.support.ble.task.OnProgressListener;
import com.soltavex.support.ble.task.ReadTask;

public class BLReadTask extends ReadTask {
    public BLReadTask(ISession session, OnProgressListener<String> listener) {
        super(session, listener, "bike3in1");
    }
}
