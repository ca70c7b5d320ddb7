/* Stand-in for the BLE SDK's session with a key box (bench kinds: keybox). */
package com.soltavex.support.ble.session.sub;

import com.soltavex.support.ble.session.BaseSession;

public class KeyboxSession extends BaseSession {
    KeyboxSession(Builder b) {
        super(b, "keybox");
    }

    public static class Builder extends BaseSession.Builder<KeyboxSession.Builder> {
        public KeyboxSession build() {
            return new KeyboxSession(this);
        }
    }
}
