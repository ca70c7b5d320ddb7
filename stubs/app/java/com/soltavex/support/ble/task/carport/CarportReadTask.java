/* Stand-in for the BLE SDK's read of a park lock's settings. */
package com.soltavex.support.ble.task.carport;

import com.soltavex.support.ble.core.ISession;
import com.soltavex.support.ble.task.OnProgressListener;
import com.soltavex.support.ble.task.ReadTask;

public class CarportReadTask extends ReadTask {
    public CarportReadTask(ISession session, OnProgressListener<String> listener) {
        super(session, listener, "carport,carport485");
    }
}
