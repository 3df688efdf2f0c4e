/*
 * Receives a device whose link dropped unexpectedly.
 */
package com.evlaria.bolt.listener.external;

import com.evlaria.bolt.BoltDevice;

public interface BoltDeviceCallback {
    public void onDisconnectUnexpectedly(BoltDevice device);
}
