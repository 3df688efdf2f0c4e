package unnamed;

import com.evlaria.bolt.BoltDevice;
import com.evlaria.bolt.enums.external.BoltDeviceState;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the devices of a scan that are in OAD mode, or whose older firmware predates OAD.
 */
public class OadDeviceFinder {
    public static List<BoltDevice> findOadDevices(BoltDeviceState2[] infos) {
        List<BoltDevice> devices = new ArrayList<>();
        if (infos != null) {
            for (BoltDeviceState2 info : infos) {
                if (info.getDevice() != null && info.getDevice().getState() == BoltDeviceState.OAD) {
                    devices.add(info.getDevice());
                }
            }
        }
        return devices;
    }

    /**
     * Connected devices whose firmware is below the OAD version and that are not in OAD mode.
     */
    public static List<BoltDevice> findFallbackDevices(BoltDeviceState2[] infos) {
        List<BoltDevice> devices = new ArrayList<>();
        if (infos != null) {
            for (BoltDeviceState2 info : infos) {
                BoltDevice device = info.getDevice();
                if (device != null && !info.supportsOad() && device.getState() != BoltDeviceState.OAD) {
                    devices.add(device);
                }
            }
        }
        return devices;
    }

    /**
     * An update can start only while no OTA session is running.
     */
    public static boolean isOadReady() {
        return !BoltCommunicator.ensureInstance().getOtaSession().isActive();
    }
}
