package com.evlaria.bolt.enums.external;

/**
 * Life cycle of a BoltDevice. The values are ordered: from CONNECTED on there is a link.
 */
public enum BoltDeviceState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    PREPARING,
    READY,
    BUSY,
    OAD,
    UPDATING;

    public final int getValue() {
        return ordinal();
    }
}
