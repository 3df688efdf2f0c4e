/*
 * Length-check outcomes; assignGroup and setPasscode compare reply status bytes against
 * SUCCESS.code.
 */
package com.evlaria.bolt.enums;

public enum BoltLengthStatus {
    SUCCESS,
    INVALID_LENGTH;

    public final byte code = 0x00;

    BoltLengthStatus() {}
}
