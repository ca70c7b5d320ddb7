/* Stand-in for the BLE SDK's session with a park lock (bench kinds: carport, carport485). */
package com.soltavex.support.ble.session.sub;

import com.soltavex.support.ble.session.BaseSession;

public class CarportSession extends BaseSession {
    CarportSession(Builder b) {
        super(b, "carport", "carport485");
    }

    public static class Builder extends BaseSession.Builder<CarportSession.Builder> {
        public CarportSession build() {
            return new CarportSession(this);
        }
    }
}
