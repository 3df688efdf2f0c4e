/*
 * Reads the stored Dim and posts a DimSettingsEvent carrying a duration index and the dim style.
 * Nothing is posted when no Dim is stored.
 */
package unnamed;

import com.evlaria.home.models.Dim;
import com.squareup.otto.Bus;

public class DimStatusTask extends AsyncUseCase implements AsyncTask2 {

    private final Bus bus;

    private DatabaseManager store;

    public DimStatusTask(Bus bus, DatabaseManager store) {
        this.bus = bus;
        this.store = store;
    }

    @Override
    public void run() {
        Dim dim = store.getDim();
        if (dim == null) {
            return;
        }
        int dimType = dim.getDimStyle();
        int duration = dim.getDuration();
        int duraIndex = 0;
        // Only 600, 900, 1800, 2700 and 3600 seconds map to indices 1 to 5. For example, 1800
        // gives 3, while any other value, such as 1200, keeps index 0.
        switch (duration) {
            case 600:
                duraIndex = 1;
                break;
            case 900:
                duraIndex = 2;
                break;
            case 1800:
                duraIndex = 3;
                break;
            case 2700:
                duraIndex = 4;
                break;
            case 3600:
                duraIndex = 5;
                break;
        }

        bus.post(new DimSettingsEvent(duraIndex, dimType));

    }
}
