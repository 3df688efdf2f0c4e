/*
 * Carries a list of BoltDevice objects as a bus event, storing and returning the same list
 * reference.
 */
package unnamed;

import com.evlaria.bolt.BoltDevice;

import java.util.List;

public class BoltDeviceListEvent {
    private List<BoltDevice> devices;

    public BoltDeviceListEvent(List<BoltDevice> devices) {
        this.devices = devices;
    }

    public List<BoltDevice> getDevices() {
        return devices;
    }
}
