/*
 * Receives a device's OAD progress as a percent in one byte.
 */
package com.evlaria.bolt.listener.external;

import com.evlaria.bolt.BoltDevice;

public interface BoltDeviceOADCallback {
    public void onUpdateOADProgress(BoltDevice device, byte percent);
}
