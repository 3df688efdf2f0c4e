/*
 * Bus event carrying the device info entries that WeakDeviceFilterUseCase found below its -80
 * threshold.
 */
package unnamed;

import java.util.List;

public class WeakDeviceListEvent {
    private List<BoltDeviceState2> devices;

    public WeakDeviceListEvent(List<BoltDeviceState2> devices) {
        this.devices = devices;
    }

    public List<BoltDeviceState2> getDevices() {
        return devices;
    }
}
