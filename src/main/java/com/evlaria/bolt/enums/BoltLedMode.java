/*
 * LED modes default, light show and blink, coded 0x01 to 0x03.
 */
package com.evlaria.bolt.enums;

public enum BoltLedMode {
    DEFAULT((byte)0x01),
    LIGHT_SHOW((byte)0x02),
    BLINK((byte)0x03);

    public final byte value;

    BoltLedMode(byte value) {
        this.value = value;
    }
}
