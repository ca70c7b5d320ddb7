/* Stand-in for the BLE SDK's session with a 3-in-1 bike lock (bench kinds: bike3in1). */
package com.soltavex.support.ble.session.sub;

import com.soltavex.support.ble.session.BaseSession;

public class Bike3In1Session extends BaseSession {
    Bike3In1Session(Builder b) {
        super(b, "bike3in1");
    }

    public static class Builder extends BaseSession.Builder<Bike3In1Session.Builder> {
        public Bike3In1Session build() {
            return new Bike3In1Session(this);
        }
    }
}
