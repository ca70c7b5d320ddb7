/* Stand-in for the BLE SDK's read of a scooter's firmware info and settings. */
package com.soltavex.support.ble.task.scooter;

import com.soltavex.support.ble.core.ISession;
import com.soltavex.support.ble.task.OnProgressListener;
import com.soltavex.support.ble.task.ReadTask;

public class ScooterReadTask extends ReadTask {
    public ScooterReadTask(ISession session, OnProgressListener<String> listener) {
        super(session, listener, "scooter,nbscooter");
    }
}
