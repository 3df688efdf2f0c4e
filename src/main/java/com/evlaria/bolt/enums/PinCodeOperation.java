/*
 * Operations on a PIN code: set, verify, reset, or query its status.
 */
package com.evlaria.bolt.enums;

public enum PinCodeOperation {
    SET,
    VERIFY,
    RESET,
    GET_STATUS
}
