/* Stand-in for the BLE SDK's session with a scooter (bench kinds: scooter, nbscooter). */
package com.soltavex.support.ble.session.sub;

import com.soltavex.support.ble.session.BaseSession;

public class ScooterSession extends BaseSession {
    ScooterSession(Builder b) {
        super(b, "scooter", "nbscooter");
    }

    public static class Builder extends BaseSession.Builder<ScooterSession.Builder> {
        public ScooterSession build() {
            return new ScooterSession(this);
        }
    }
}
