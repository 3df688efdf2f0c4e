/*
 * Generic success and failure outcomes, coded as bytes 0x00 and 0x01.
 */
package com.evlaria.bolt.enums;

public enum BoltStatus2 {
    SUCCESS((byte)0x00),
    FAILED((byte)0x01);

    public final byte code;

    BoltStatus2(byte code) {
        this.code = code;
    }
}
