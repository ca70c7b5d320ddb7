/* Stand-in for the BLE SDK's session with an HJ lock (bench kinds: hj-battery, hj-bloom): the device checks the AES key. */
package com.soltavex.support.ble.session.sub;

import com.soltavex.support.ble.session.BaseSession;

public class HJSession extends BaseSession {
    private final byte[] aesKey;

    HJSession(Builder b) {
        super(b, "hj-battery", "hj-bloom");
        aesKey = b.aesKey;
    }

    /** The AES key in hex, as the bench device holds it. */
    @Override
    protected String key() {
        StringBuilder sb = new StringBuilder();
        for (byte x : aesKey) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    public static class Builder extends BaseSession.Builder<HJSession.Builder> {
        byte[] aesKey = new byte[0];

        public Builder aesKey(byte[] aesKey) {
            this.aesKey = aesKey;
            return this;
        }

        public HJSession build() {
            return new HJSession(this);
        }
    }
}
