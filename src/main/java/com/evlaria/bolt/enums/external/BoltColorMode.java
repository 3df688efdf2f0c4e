/*
 * Colour modes, RGB or temperature, whose byte codes are read through getValue.
 */
package com.evlaria.bolt.enums.external;

public enum BoltColorMode {
    RGB((byte)0x01),
    TEMPERATURE((byte)0x02);

    final byte value;

    private BoltColorMode(byte value) {
        this.value = value;
    }

    public final byte getValue() {
        return value;
    }
}
