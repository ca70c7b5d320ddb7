/* Stand-in for the BLE SDK's scooter commands, answered by the bench devices of kind scooter and nbscooter. */
package com.soltavex.support.ble.protocol.scooter;

import static com.soltavex.support.ble.core.Command.one;
import static com.soltavex.support.ble.core.Command.text;

import com.soltavex.support.ble.core.Command;
import com.soltavex.support.ble.protocol.base.model.EmptyResult;

public class ScooterCommand {
    /** 1 powers the scooter off (it answers, then the link drops); 0 keeps it on. */
    public Command<EmptyResult> powerControl(int op) {
        return new Command<>(text("powerControl", op), "scooter,nbscooter", d -> {
            if (op == 1) d.powerOff();
            return one(new EmptyResult());
        });
    }
}
