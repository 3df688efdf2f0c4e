/*
 * Looks up a stored bulb by the given serial, sets its status to 0 and saves it. When no bulb
 * matches, it does nothing.
 */
package unnamed;

import com.evlaria.home.models.Bulb;

public class TurnOffBulbUseCase extends AsyncUseCase implements AsyncTask2 {
    private String serialNumber;
    private DatabaseManager bulbRepository;

    public TurnOffBulbUseCase(String serialNumber, DatabaseManager bulbRepository) {
        this.serialNumber = serialNumber;
        this.bulbRepository = bulbRepository;
    }

    @Override
    public void run() {
        // The serial passed to the constructor is used as the key for the MAC address lookup.
        Bulb bulb = bulbRepository.getBulbByMacAddress(serialNumber);
        if (bulb != null) {
            bulb.setStatus(0);
            bulbRepository.save(bulb);
        }
    }
}
