/*
 * Outcome values for a device action, from success to invalid inputs.
 */
package com.evlaria.bolt.enums.external;

public enum BoltDeviceActionResult {
    SUCCESS,
    TIME_OUT,
    FAILED,
    BLUETOOTH_OFF,
    BLUETOOTH_GATT_ERROR,
    UNSUPPORTED,
    INPUTS_INVALIDED
}
