/*
 * Checks every connected device's image B firmware version against a minimum of "3.7.8". It
 * collects the outdated ones and posts them as a BoltDeviceListEvent. Nothing is posted when no
 * device is outdated.
 */
package unnamed;

import com.evlaria.bolt.BoltDevice;
import com.squareup.otto.Bus;

import java.util.ArrayList;
import java.util.List;

public class DeviceVersionFilterUseCase extends AsyncUseCase implements AsyncTask2 {

    private Version minVersion;
    private final Bus bus;

    public DeviceVersionFilterUseCase(Bus bus) {
        this.bus = bus;
        try {
            minVersion = Version.parse("3.7.8");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        BoltCommunicator communicator = BoltCommunicator.ensureInstance();
        BoltDevice[] devices = communicator.getConnectedDevices();
        List<BoltDevice> oldVersionDevices = new ArrayList<>();
        for (BoltDevice device : devices) {
            BoltDeviceState2 info = communicator.getBoltInfo(device);
            String fwVersion = info.getImageBFirmwareVersion();
            try {
                // A blank version counts as outdated, while a version that throws while parsing or
                // comparing is only logged and the device is left off the list.
                if (StringUtils.isNotBlank(fwVersion)) {
                    Version deviceVersion = Version.parse(fwVersion);
                    // Only versions strictly below minVersion are listed; a device reporting
                    // exactly "3.7.8" passes.
                    if (deviceVersion.compareTo(minVersion) < 0) {
                        oldVersionDevices.add(device);
                    }
                } else {
                    oldVersionDevices.add(device);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (oldVersionDevices.size() > 0) {
            bus.post(new BoltDeviceListEvent(oldVersionDevices));
        }
    }
}
