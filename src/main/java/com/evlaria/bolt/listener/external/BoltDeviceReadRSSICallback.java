/*
 * Receives the result of reading a device's signal strength (RSSI).
 */
package com.evlaria.bolt.listener.external;

import com.evlaria.bolt.BoltDevice;

public interface BoltDeviceReadRSSICallback {
    public void onCompleted(BoltDevice device, int rssi);
}
