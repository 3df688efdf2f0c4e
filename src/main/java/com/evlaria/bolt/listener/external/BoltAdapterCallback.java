/*
 * Receives a discovered device with its RSSI, an unexpected scan stop, or a Bluetooth state
 * change.
 */
package com.evlaria.bolt.listener.external;

import com.evlaria.bolt.BoltDevice;

public interface BoltAdapterCallback {
    public void onDiscovered(BoltDevice device, int rssi);

    public void onDidStopScanningUnexpectedly();

    public void onBluetoothStateChanged(int state);
}
