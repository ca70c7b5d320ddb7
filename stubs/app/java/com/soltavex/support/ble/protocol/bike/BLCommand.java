/* Stand-in for the BLE SDK's 3-in-1 bike lock commands, answered by the bench devices of kind bike3in1. */
package com.soltavex.support.ble.protocol.bike;

import static com.soltavex.support.ble.core.Command.one;
import static com.soltavex.support.ble.core.Command.text;

import com.soltavex.support.ble.core.Command;
import com.soltavex.support.ble.protocol.base.model.EmptyResult;
import com.soltavex.support.ble.protocol.bike.model.BLShutdownResult;

public class BLCommand {
    private static final String BL = "bike3in1";

    /** The lock answers, then powers off. */
    public Command<BLShutdownResult> shutdown() {
        return new Command<>(text("shutdown"), BL, d -> {
            d.powerOff();
            return one(new BLShutdownResult(true));
        });
    }

    /** Opens the lock: true when it is open. */
    public Command<Boolean> unlock(int mode, long time, int delay) {
        return new Command<>(text("unlock", mode, time, delay), BL, d -> {
            d.locked = false;
            return one(Boolean.TRUE);
        });
    }

    public Command<EmptyResult> unlockReply() {
        return new Command<>(text("unlockReply"), BL, d -> null);
    }
}
