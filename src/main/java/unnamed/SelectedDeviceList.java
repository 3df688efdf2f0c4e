/*
 * Mutable bus event holding the devices chosen for setup; devices stays null until setDevices is
 * called.
 */
package unnamed;

import com.evlaria.bolt.BoltDevice;

import java.util.List;

public class SelectedDeviceList {
    private List<BoltDevice> devices;

    public List<BoltDevice> getDevices() {
        return devices;
    }

    public void setDevices(List<BoltDevice> devices) {
        this.devices = devices;
    }
}
