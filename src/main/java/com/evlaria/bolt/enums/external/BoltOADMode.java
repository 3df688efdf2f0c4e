package com.evlaria.bolt.enums.external;

/**
 * Image an OAD update writes; matches bit 0 of byte 4 of the image header.
 */
public enum BoltOADMode {
    ImageA(0),
    ImageB(1);

    final int value;

    private BoltOADMode(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }
}
