/*
 * When run, reads the stored Dim settings and posts them on the bus wrapped in a DimHolder. If
 * none are stored yet, a default is built and saved before it is posted, so later loads find it.
 */
package unnamed;

import com.evlaria.home.models.Dim;
import com.squareup.otto.Bus;

/**
 * load dim data from db
 */
public class DimLoader extends AsyncUseCase implements AsyncTask2 {

    private final Bus bus;

    private DatabaseManager store;

    public DimLoader(Bus bus, DatabaseManager store) {
        this.bus = bus;
        this.store = store;
    }

    @Override
    public void run() {
        Dim dim = store.getDim();
        if (dim == null) {
            dim = createDefaultDim();
            store.save(dim);
        }
        bus.post(new DimHolder(dim));
    }

    /**
     * The default is style 0 and 900 seconds. SleepTimerTask counts this down as 15 minutes, and
     * DimStatusTask maps it to index 2.
     */
    private Dim createDefaultDim() {
        Dim dim = new Dim();
        dim.setDimStyle(0);
        dim.setDuration(15 * 60);
        return dim;
    }
}
