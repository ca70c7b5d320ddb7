/* Stand-in for the BLE SDK's progress of a task: packs moved, percent, and bytes per second. */
package com.soltavex.support.ble.task;

public class Progress {
    private final int finishPack;
    private final int totalPack;
    private final int percent;
    private final long speed;

    public Progress(int finishPack, int totalPack, int percent, long speed) {
        this.finishPack = finishPack;
        this.totalPack = totalPack;
        this.percent = percent;
        this.speed = speed;
    }

    public int getFinishPack() {
        return finishPack;
    }

    public int getTotalPack() {
        return totalPack;
    }

    public int getPercent() {
        return percent;
    }

    public long getSpeed() {
        return speed;
    }
}
