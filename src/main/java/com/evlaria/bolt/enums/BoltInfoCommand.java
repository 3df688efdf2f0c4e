package com.evlaria.bolt.enums;

public enum BoltInfoCommand {
    // Firmware version command
    FIRMWARE_VERSION("RDVER,"),

    // Serial number command
    SERIAL_NUMBER("GETSN,"),

    // Mac address command
    MAC_ADDRESS("RDMAC,");

    /**
     * Full command text; the trailing comma is part of every value.
     */
    public final String command;

    private BoltInfoCommand(String command) {
        this.command = command;
    }
}
