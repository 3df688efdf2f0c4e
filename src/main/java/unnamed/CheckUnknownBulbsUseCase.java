/*
 * Posts one BulbMissingEvent when any stored bulb has no connected Bolt device. The check runs on
 * the calling thread.
 */
package unnamed;

import com.evlaria.home.models.Bulb;
import com.squareup.otto.Bus;

import java.util.List;

public class CheckUnknownBulbsUseCase extends AsyncUseCase {
    private Bus bus;
    private DatabaseManager bulbRepository;

    public CheckUnknownBulbsUseCase(Bus bus, DatabaseManager bulbRepository) {
        this.bus = bus;
        this.bulbRepository = bulbRepository;
    }

    public void checkForUnknownBulbs() {
        List<Bulb> bulbs = bulbRepository.getBulbs();
        BoltCommunicator boltDeviceManager = BoltCommunicator.ensureInstance();
        for (Bulb bulb : bulbs) {
            if (boltDeviceManager.getConnectedDevice(bulb.getSerialNumber()) == null) {
                bus.post(new BulbMissingEvent(true));
                // Stops at the first missing device, so at most one event is posted. An empty bulb
                // list posts nothing.
                break;
            }
        }
    }
}
