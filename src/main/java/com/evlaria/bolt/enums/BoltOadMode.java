package com.evlaria.bolt.enums;

/**
 * The possible mode to OAD
 */
public enum  BoltOadMode {
    /**
     * The mode to active OAD from new Bolt firmware
     */
    OAD_MODE_NEW("A"),
    /**
     * The mode to active OAD from old Bolt firmware.
     * NOTE: we support the same mode A to active OAD
     */
    OAD_MODE_OLD("A"),

    /**
     * The mode to active normal functionality from new Bolt firmware
     */
    NORMAL_MODE_NEW("B"),
    /**
     * The mode to active normal functionality from old Bolt firmware
     */
    NORMAL_MODE_OLD("B");

    /**
     * Old and new variants share a code, so code alone cannot tell them apart; compare the
     * constants instead.
     */
    public final String code;

    BoltOadMode(String code) {
        this.code = code;
    }
}
