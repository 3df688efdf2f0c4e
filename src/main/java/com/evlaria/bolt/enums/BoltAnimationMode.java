/*
 * Animation modes, each carrying the one-byte code from 0x01 to 0x06 that identifies it.
 */
package com.evlaria.bolt.enums;

public enum BoltAnimationMode {
    DEFAULT((byte)0x01),
    BRIGHTNESS((byte)0x02),
    BLINK((byte)0x03),
    LIGHT_SHOW((byte)0x04),
    CANDLE_EFFECT((byte)0x05),
    SUNRISE((byte)0x06);

    public final byte value;

    BoltAnimationMode(byte value) {
        this.value = value;
    }

}
