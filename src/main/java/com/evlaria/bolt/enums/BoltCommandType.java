/*
 * Command kinds set, get, pause and resume, coded as bytes 0x01 to 0x04.
 */
package com.evlaria.bolt.enums;

public enum BoltCommandType {
    SET((byte)0x01),
    GET((byte)0x02),
    PAUSE((byte)0x03),
    RESUME((byte)0x04);

    public final byte value;

    BoltCommandType(byte value) {
        this.value = value;
    }
}
