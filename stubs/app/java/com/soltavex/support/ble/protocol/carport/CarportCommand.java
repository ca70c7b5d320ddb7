/*
 * Stand-in for the BLE SDK's park lock commands, answered by the bench devices of kind carport
 * (and carport485 for the forms with an RS485 address). Down lowers the arm (the space is free),
 * up raises it (locked); a jammed arm does not rise. Its remote controls are in its state: "remote",
 * the remote a worker presses on the bench (none: no such key), and "remotes", those it is paired
 * with (comma-separated).
 */
package com.soltavex.support.ble.protocol.carport;

import static com.soltavex.support.ble.core.Command.one;
import static com.soltavex.support.ble.core.Command.text;

import com.soltavex.support.ble.core.Command;
import com.soltavex.support.ble.protocol.base.model.EmptyResult;
import com.soltavex.support.ble.protocol.carport.model.Carport485LockResult;
import com.soltavex.support.ble.protocol.carport.model.Carport485SetAddressResult;
import com.soltavex.support.ble.protocol.carport.model.Carport485UnlockResult;
import com.soltavex.support.ble.protocol.carport.model.CarportLockInfoResult;
import com.soltavex.support.ble.protocol.carport.model.CarportLockResult;
import com.soltavex.support.ble.protocol.carport.model.CarportRemoteResult;
import com.soltavex.support.ble.protocol.carport.model.CarportUnlockResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CarportCommand {
    private static final String BOTH = "carport,carport485";

    /** Lowers the arm; time is the phone's, in seconds, and becomes the lock's clock. */
    public Command<CarportUnlockResult> carportDown(int mode, int user, long time, int delay) {
        return new Command<>(text("carportDown", mode, user, time, delay), "carport", d -> {
            d.clockOffset = time - System.currentTimeMillis() / 1000;
            d.locked = false;
            return one(new CarportUnlockResult(true));
        });
    }

    /** Lowers the arm of the lock at RS485 address devNo; no lock there: failure. */
    public Command<Carport485UnlockResult> carportDown(int mode, int user, long time, int delay, int devNo) {
        return new Command<>(text("carportDown", mode, user, time, delay, devNo), "carport485", d -> {
            boolean there = d.address == devNo;
            if (there) {
                d.clockOffset = time - System.currentTimeMillis() / 1000;
                d.locked = false;
            }
            return one(new Carport485UnlockResult(there, devNo));
        });
    }

    public Command<CarportLockResult> carportUp(int mode) {
        return new Command<>(text("carportUp", mode), "carport", d -> {
            if (!d.jammed) d.locked = true;
            return one(new CarportLockResult(d.locked));
        });
    }

    public Command<Carport485LockResult> carportUp(int mode, int devNo) {
        return new Command<>(text("carportUp", mode, devNo), "carport485", d -> {
            if (d.address == devNo && !d.jammed) d.locked = true;
            return one(new Carport485LockResult(d.address == devNo && d.locked, devNo));
        });
    }

    /** The phone's acknowledgement of a lowering; the lock does not answer it. */
    public Command<EmptyResult> downReply(int status) {
        return new Command<>(text("downReply", status), BOTH, d -> null);
    }

    /** The phone's acknowledgement of a raising; the lock does not answer it. */
    public Command<EmptyResult> upReply(int status) {
        return new Command<>(text("upReply", status), BOTH, d -> null);
    }

    public Command<CarportLockInfoResult> getLockInfo(int mode) {
        return new Command<>(text("getLockInfo", mode), BOTH,
                d -> one(new CarportLockInfoResult(d.voltage, d.locked, d.mainVer(), d.minorVer())));
    }

    /** The lock's log, one frame a line; it answers only when deviceType (hex) is its type. */
    public Command<String> getLog(String deviceType) {
        return new Command<>(text("getLog", deviceType), BOTH,
                d -> d.typeMatches(deviceType) ? new ArrayList<>(d.log) : null);
    }

    /** Moves the lock at RS485 address oldNo to newNo (1..254). */
    public Command<Carport485SetAddressResult> setCarportAddress(int oldNo, int newNo) {
        return new Command<>(text("setCarportAddress", oldNo, newNo), "carport485", d -> {
            boolean ok = d.address == oldNo && newNo >= 1 && newNo <= 254;
            if (ok) d.address = newNo;
            return one(new Carport485SetAddressResult(ok, d.address == newNo ? newNo : oldNo));
        });
    }

    /**
     * op 1 pairs the remote pressed during pairing (none pressed: failure), 2 unpairs every remote,
     * 3 reads them; the answer lists the remotes paired now.
     */
    public Command<CarportRemoteResult> remoteControl(int op) {
        return new Command<>(text("remoteControl", op), "carport", d -> {
            List<String> remotes = new ArrayList<>(Arrays.asList(d.state.getOrDefault("remotes", "").split(",")));
            remotes.remove("");
            String pressed = d.state.get("remote");
            boolean ok = op == 2 || op == 3 || (op == 1 && pressed != null);
            if (op == 1 && ok && !remotes.contains(pressed)) remotes.add(pressed);
            if (op == 2) remotes.clear();
            d.state.put("remotes", String.join(",", remotes));
            return one(new CarportRemoteResult(ok, remotes));
        });
    }
}
