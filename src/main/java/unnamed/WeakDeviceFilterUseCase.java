/*
 * Scans connected devices and collects the info of each whose getSequence() value is below -80. It
 * posts them as a WeakDeviceListEvent, or posts RssiGoodEvent when the list is empty.
 */
package unnamed;

import com.evlaria.bolt.BoltDevice;
import com.squareup.otto.Bus;

import java.util.ArrayList;
import java.util.List;

public class WeakDeviceFilterUseCase extends AsyncUseCase implements AsyncTask2 {

    /**
     * Filled by run and not cleared between runs, so a second run adds its matches to the earlier
     * ones.
     */
    private List<BoltDeviceState2> weakDevices;
    private final Bus bus;

    public WeakDeviceFilterUseCase(Bus bus) {
        this.bus = bus;
        weakDevices = new ArrayList<>();
    }

    @Override
    public void run() {
        BoltCommunicator communicator = BoltCommunicator.ensureInstance();
        BoltDevice[] devices = communicator.getConnectedDevices();
        for (BoltDevice device : devices) {
            BoltDeviceState2 info = communicator.getBoltInfo(device);
            // A value of exactly -80 does not count; only strictly lower values are collected.
            if (info.getSequence() < -80) {
                weakDevices.add(info);
            }
        }
        if (weakDevices.size() > 0) {
            bus.post(new WeakDeviceListEvent(weakDevices));
        } else {
            bus.post(new RssiGoodEvent());
        }
    }
}
