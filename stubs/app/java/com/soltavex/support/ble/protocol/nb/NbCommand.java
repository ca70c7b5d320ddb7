/*
 * Stand-in for the BLE SDK's NB scooter log commands, answered by the bench devices of kind
 * nbscooter. With its log output on, the scooter sends the lines it has kept, then each new line
 * (BenchDevice.addLog), one frame a line.
 */
package com.soltavex.support.ble.protocol.nb;

import static com.soltavex.support.ble.core.Command.one;
import static com.soltavex.support.ble.core.Command.text;

import com.soltavex.support.ble.core.Command;
import com.soltavex.support.ble.protocol.nb.model.NbLogDataResult;
import com.soltavex.support.ble.protocol.nb.model.NbLogResult;

import java.util.ArrayList;

public class NbCommand {
    /** 1 switches the log output on, 2 off. */
    public Command<NbLogResult> readLog(int op) {
        return new Command<>(text("readLog", op), "nbscooter", d -> {
            if (op != 1 && op != 2) return one(new NbLogResult(false));
            d.logging = op == 1;
            if (d.logging) for (String line : new ArrayList<>(d.log)) d.send("log", line);
            return one(new NbLogResult(true));
        });
    }

    /** To subscribe to: the log lines the scooter sends. */
    public Command<NbLogDataResult> logMonitor() {
        return new Command<NbLogDataResult>(text("logMonitor"), "nbscooter", d -> null)
                .reports("log", (d, line) -> new NbLogDataResult(line));
    }
}
