package unnamed;

import com.evlaria.bolt.BoltDevice;
import com.evlaria.bolt.enums.external.BoltDeviceState;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks, from the infos of a scan, the devices a firmware update can be offered to: those whose
 * firmware supports OAD and those already in OAD mode.
 */
public class ScannedDeviceFinder {
    public static List<BoltDevice> findDevices(BoltDeviceState2[] infos) {
        List<BoltDevice> devices = new ArrayList<>();
        if (infos != null) {
            for (BoltDeviceState2 info : infos) {
                BoltDevice device = info.getDevice();
                if (device != null && (info.supportsOad() || device.getState() == BoltDeviceState.OAD)) {
                    devices.add(device);
                }
            }
        }
        return devices;
    }
}
