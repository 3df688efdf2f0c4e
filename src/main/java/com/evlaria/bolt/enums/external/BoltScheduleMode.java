/*
 * Schedule modes with byte codes, convertible in both directions.
 */
package com.evlaria.bolt.enums.external;

public enum BoltScheduleMode {
    RGB((byte) 0x01),
    BLINK((byte) 0x02),
    LIGHT_SHOW((byte) 0x03),
    COLOR_TEMPERATURE((byte) 0x04),
    BRIGHTNESS((byte) 0x05),
    SUNRISE((byte) 0x06);

    final byte value;

    private BoltScheduleMode(byte value) {
        this.value = value;
    }

    public final byte getValue() {
        return value;
    }

    /**
     * Maps a byte back to its mode; 0x01 to 0x05 match exactly, while 0x06 and any other byte,
     * such as 0x00 or 0x7F, fall to the default and yield SUNRISE.
     */
    public static BoltScheduleMode getModeFromByte(byte value) {
        switch (value) {
            case 0x01:
                return RGB;
            case 0x02:
                return BLINK;
            case 0x03:
                return LIGHT_SHOW;
            case 0x04:
                return COLOR_TEMPERATURE;
            case 0x05:
                return BRIGHTNESS;
            default:
                return SUNRISE;
        }
    }
}
