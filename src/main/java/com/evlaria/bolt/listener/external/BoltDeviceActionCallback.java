/*
 * Receives the outcome of a device action: the device, a result value and a map of result data
 * keyed by action keys.
 */
package com.evlaria.bolt.listener.external;

import com.evlaria.bolt.BoltDevice;
import com.evlaria.bolt.enums.external.BoltDeviceActionKeys;
import com.evlaria.bolt.enums.external.BoltDeviceActionResult;

import java.util.Map;

public interface BoltDeviceActionCallback {
    /**
     * Data is null unless the result is SUCCESS.
     */
    public void onActionCompletion(BoltDevice device, BoltDeviceActionResult result, Map<BoltDeviceActionKeys, Object> data);
}
