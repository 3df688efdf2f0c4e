/*
 * Two light show directions, each carrying a one-byte code (0x00, 0x01) that getValue returns.
 */
package com.evlaria.bolt.enums.external;

public enum BoltLightShowDirection {
    STRAIGHT((byte) 0x00),
    REVERSE((byte) 0x01);

    final byte value;

    private BoltLightShowDirection(byte value) {
        this.value = value;
    }

    public final byte getValue() {
        return value;
    }
}
