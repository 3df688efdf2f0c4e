/*
 * Lookup outcomes with byte codes; removeGroup compares status against SUCCESS.code (0x00).
 */
package com.evlaria.bolt.enums;

public enum BoltLookupStatus {
    NOT_FOUND((byte)0x01),
    SUCCESS((byte)0x00);

    public final byte code;

    BoltLookupStatus(byte code) {
        this.code = code;
    }
}
