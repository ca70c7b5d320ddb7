/*
 * Stand-in for the BLE SDK's HJ lock commands, answered by the bench devices of kind hj-battery and
 * hj-bloom. Unlock takes the lock's password (state "password"); a lock reports by itself when
 * someone closes it (BenchDevice.closeByHand); work mode 1 sends it to sleep (it powers off).
 */
package com.soltavex.support.ble.protocol.hj;

import static com.soltavex.support.ble.core.Command.one;
import static com.soltavex.support.ble.core.Command.text;

import com.soltavex.support.ble.core.Command;
import com.soltavex.support.ble.protocol.base.model.EmptyResult;
import com.soltavex.support.ble.protocol.hj.model.HJBatteryResult;
import com.soltavex.support.ble.protocol.hj.model.HJLockResult;
import com.soltavex.support.ble.protocol.hj.model.HJSetWorkModeResult;
import com.soltavex.support.ble.protocol.hj.model.HJUlockResult;

public class HJCommand {
    private static final String HJ = "hj-battery,hj-bloom";

    public Command<HJUlockResult> unlock(String password) {
        return new Command<>(text("unlock", password), HJ, d -> {
            boolean ok = password.equals(d.state.get("password"));
            if (ok) d.locked = false;
            return one(new HJUlockResult(ok));
        });
    }

    /** Closes the lock; subscribed to, the reports of the lock closed by hand. */
    public Command<HJLockResult> lock(int mode) {
        return new Command<HJLockResult>(text("lock", mode), HJ, d -> {
            if (!d.jammed) d.locked = true;
            return one(new HJLockResult(d.locked ? 0 : 1));
        }).reports("lock", (d, status) -> new HJLockResult(Integer.parseInt(status)));
    }

    public Command<EmptyResult> lockReply(int status) {
        return new Command<>(text("lockReply", status), HJ, d -> null);
    }

    /** 0 normal, 1 sleep (the lock answers, then powers off). */
    public Command<HJSetWorkModeResult> setWorkMode(int mode) {
        return new Command<>(text("setWorkMode", mode), HJ, d -> {
            boolean ok = mode == 0 || mode == 1;
            if (ok) d.workMode = mode;
            if (mode == 1) d.powerOff();
            return one(new HJSetWorkModeResult(ok, d.workMode));
        });
    }

    public Command<HJBatteryResult> getBattery(int mode) {
        return new Command<>(text("getBattery", mode), HJ, d -> one(new HJBatteryResult(d.battery)));
    }
}
