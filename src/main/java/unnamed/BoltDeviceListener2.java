/*
 * Callback through which code reports a list of found BoltDevice objects.
 */
package unnamed;

import com.evlaria.bolt.BoltDevice;

import java.util.List;

public interface BoltDeviceListener2 {
    public void onDevicesFound(List<BoltDevice> result);
}
