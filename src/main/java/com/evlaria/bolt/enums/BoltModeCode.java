/*
 * Two-letter mode codes for LED modes and OTA transfer; toString yields the code itself, so string
 * concatenation inserts it directly.
 */
package com.evlaria.bolt.enums;

/**
 * Mode code for each LED mode
 */
public enum BoltModeCode {
    COLOR_GRADUAL_MODE("TS"),
    COLOR_NON_GRADUAL_MODE("TE"),
    DEFAULT_COLOR_LED("DF"),
    TRANSFER_OTA("UP");

    private final String value;

    BoltModeCode(String value) {
        this.value = value;
    }

    @Override
    public final String toString() {
        return this.value;
    }
}
