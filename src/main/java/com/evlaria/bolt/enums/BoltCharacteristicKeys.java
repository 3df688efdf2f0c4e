/*
 * Key names for characteristic settings such as UUIDs, write type, payload, name, PIN code and
 * connection interval.
 */
package com.evlaria.bolt.enums;

public enum BoltCharacteristicKeys {
    CHARACTERISTIC_UUID,
    RESPONSE_CHARACTERISTIC_UUID,
    WRITE_TYPE,
    DATA,
    MODE,
    LIST_CHARACTERISTIC_UUID,
    NAME,
    PIN_CODE,
    ENABLE_LIGHT_SHOW_MODE,
    REQUEST_PACKAGE,
    CONNECTION_INTERVAL,
    OAD_CALLBACK,
    REQUEST_CONNECTION_INTERVAL
}
