/* Stand-in for the BLE SDK's answer: one log line an NB scooter sent. */
package com.soltavex.support.ble.protocol.nb.model;

public class NbLogDataResult {
    private final String logStr;

    public NbLogDataResult(String logStr) {
        this.logStr = logStr;
    }

    public String getLogStr() {
        return logStr;
    }

    @Override
    public String toString() {
        return "NbLogDataResult{logStr=" + logStr + "}";
    }
}
