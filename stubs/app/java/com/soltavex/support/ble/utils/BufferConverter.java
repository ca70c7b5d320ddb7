/*
 * Stand-in for the BLE SDK's byte-buffer reader: numbers read from the start of a byte array,
 * little-endian as the devices send them. The NB scooter upgrade takes an update key read as s32
 * (see task.nb.NbScooterUpgradeTask).
 */
package com.soltavex.support.ble.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BufferConverter {
    private final byte[] bytes;

    public BufferConverter(byte[] bytes) {
        this.bytes = bytes;
    }

    /** Signed 32-bit number from the first 4 bytes. */
    public int getS32() {
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }
}
