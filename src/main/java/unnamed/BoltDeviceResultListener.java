/*
 * Callback pair for an action's BoltDeviceActionResult and for a single primitive byte from a
 * device.
 */
package unnamed;

import com.evlaria.bolt.BoltDevice;
import com.evlaria.bolt.enums.external.BoltDeviceActionResult;

public interface BoltDeviceResultListener
{
    void onResultReceived(BoltDevice device, BoltDeviceActionResult result);

    void onByteReceived(BoltDevice device, byte data);
}
