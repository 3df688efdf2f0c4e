/*
 * Callback through which code reports an updated list of BoltDevice objects.
 */
package unnamed;

import com.evlaria.bolt.BoltDevice;

import java.util.List;

public interface BoltDeviceUpdateListener {
    public void onDevicesUpdated(List<BoltDevice> result);
}
