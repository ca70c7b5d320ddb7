/*
 * Stand-in for the BLE SDK's key box commands, answered by the bench devices of kind keybox. The
 * box opens only for a time within 5 minutes of its own clock; it reports by itself when someone
 * closes it (BenchDevice.closeByHand), and shutdown powers it off.
 */
package com.soltavex.support.ble.protocol.keybox;

import static com.soltavex.support.ble.core.Command.one;
import static com.soltavex.support.ble.core.Command.text;

import com.soltavex.support.ble.core.Command;
import com.soltavex.support.ble.protocol.base.model.EmptyResult;
import com.soltavex.support.ble.protocol.keybox.model.KeyboxAlertResult;
import com.soltavex.support.ble.protocol.keybox.model.KeyboxLockInfoResult;
import com.soltavex.support.ble.protocol.keybox.model.KeyboxLockResult;
import com.soltavex.support.ble.protocol.keybox.model.KeyboxRandomCodeConfigResult;
import com.soltavex.support.ble.protocol.keybox.model.KeyboxSetTimestampResult;
import com.soltavex.support.ble.protocol.keybox.model.KeyboxTempPwdControlResult;
import com.soltavex.support.ble.protocol.keybox.model.KeyboxUnlockResult;

import java.util.Collections;
import java.util.List;

import standin.bench.BenchDevice;

public class KeyboxCommand {
    private static final String KB = "keybox";

    public Command<KeyboxUnlockResult> unlock(int mode, int user, long time, int delay) {
        return new Command<>(text("unlock", mode, user, time, delay), KB, d -> {
            boolean ok = Math.abs(time - d.clock()) <= 300;
            if (ok) d.locked = false;
            return one(new KeyboxUnlockResult(ok));
        });
    }

    public Command<EmptyResult> unlockReply(int status) {
        return new Command<>(text("unlockReply", status), KB, d -> null);
    }

    public Command<EmptyResult> lockReply(int status) {
        return new Command<>(text("lockReply", status), KB, d -> null);
    }

    /** To subscribe to: the box's report that it was closed. */
    public Command<KeyboxLockResult> lock() {
        return new Command<KeyboxLockResult>(text("lock"), KB, d -> null)
                .reports("lock", (d, status) -> new KeyboxLockResult("0".equals(status)));
    }

    public Command<EmptyResult> shutdown(int delay, int mode) {
        return new Command<>(text("shutdown", delay, mode), KB, KeyboxCommand::off);
    }

    public Command<EmptyResult> shutdown() {
        return new Command<>(text("shutdown"), KB, KeyboxCommand::off);
    }

    private static List<EmptyResult> off(BenchDevice d) {
        d.powerOff();
        return one(new EmptyResult());
    }

    /** 1 switches the alarm on, 0 off. */
    public Command<KeyboxAlertResult> setAlert(int on) {
        return new Command<>(text("setAlert", on), KB, d -> {
            boolean ok = on == 0 || on == 1;
            if (ok) d.alarm = on == 1;
            return one(new KeyboxAlertResult(ok, d.alarm));
        });
    }

    public Command<KeyboxLockInfoResult> getLockInfo(int mode) {
        return new Command<>(text("getLockInfo", mode), KB, KeyboxCommand::info);
    }

    public Command<KeyboxLockInfoResult> getLockInfo() {
        return new Command<>(text("getLockInfo"), KB, KeyboxCommand::info);
    }

    private static List<KeyboxLockInfoResult> info(BenchDevice d) {
        return one(new KeyboxLockInfoResult(d.locked, d.battery, d.alarm, d.clock(), d.tempPasswords.size(),
                d.mainVer(), d.minorVer()));
    }

    /** Sets the box's clock, in seconds. */
    public Command<KeyboxSetTimestampResult> setTimestamp(long time) {
        return new Command<>(text("setTimestamp", time), KB, d -> {
            d.clockOffset = time - System.currentTimeMillis() / 1000;
            return one(new KeyboxSetTimestampResult(true, d.clock()));
        });
    }

    /** Digits (1..9) and minutes of validity of the time-based codes (utils.TOTPUtils) the keypad takes. */
    public Command<KeyboxRandomCodeConfigResult> randomPwdConfig(int length, int effectiveTime) {
        return new Command<>(text("randomPwdConfig", length, effectiveTime), KB, d -> {
            boolean ok = length >= 1 && length <= 9 && effectiveTime > 0;
            if (ok) {
                d.pwdLength = length;
                d.pwdEffective = effectiveTime;
            }
            return one(new KeyboxRandomCodeConfigResult(ok, d.pwdLength, d.pwdEffective));
        });
    }

    /** op 1 stores pwd, 2 queries it, 3 deletes it, 4 clears all temporary passwords. */
    public Command<KeyboxTempPwdControlResult> tempPwdControl(int op, int pwd) {
        return new Command<>(text("tempPwdControl", op, pwd), KB, d -> {
            Integer p = pwd;
            boolean ok = true;
            switch (op) {
                case 1:
                    if (!d.tempPasswords.contains(p)) d.tempPasswords.add(p);
                    break;
                case 2:
                    int n = Collections.frequency(d.tempPasswords, p);
                    return one(new KeyboxTempPwdControlResult(n > 0, n));
                case 3:
                    ok = d.tempPasswords.remove(p);
                    break;
                case 4:
                    d.tempPasswords.clear();
                    break;
                default:
                    ok = false;
            }
            return one(new KeyboxTempPwdControlResult(ok, d.tempPasswords.size()));
        });
    }
}
