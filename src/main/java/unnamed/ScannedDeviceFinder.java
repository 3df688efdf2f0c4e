package unnamed;

import com.evlaria.bolt.BoltDevice;
import com.evlaria.bolt.enums.external.BoltDeviceState;
import com.evlaria.home.models.Firmware;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks, from the infos of a scan, the devices a firmware update can be offered to: those already
 * in OAD mode, and those whose firmware supports OAD and is older than the latest on the server
 * (image B against the "leo" firmware, image A against the "leoA" one).
 */
public class ScannedDeviceFinder {
    public static List<BoltDevice> findDevices(BoltDeviceState2[] infos) {
        List<BoltDevice> devices = new ArrayList<>();
        if (infos != null) {
            for (BoltDeviceState2 info : infos) {
                BoltDevice device = info.getDevice();
                if (device != null && (info.supportsOad() && isOutdated(info)
                        || device.getState() == BoltDeviceState.OAD)) {
                    devices.add(device);
                }
            }
        }
        return devices;
    }

    private static boolean isOutdated(BoltDeviceState2 info) {
        return isOlder(info.getImageBFirmwareVersion(), PrimarySyncTask.getInstance().getFirmware())
                || isOlder(info.getImageAFirmwareVersion(), SecondarySyncTask.getInstance().getFirmware());
    }

    private static boolean isOlder(String version, Firmware latest) {
        try {
            return latest != null && Version.parse(version).compareTo(Version.parse(latest.getVersionNumber())) < 0;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
