package unnamed;

import com.evlaria.home.models.Dim;
import com.squareup.otto.Bus;

/**
 * Stores the dim settings, creating the row when none exists, then posts SaveDimSettingEvent.
 */
public class DimSaveUseCase extends AsyncUseCase implements AsyncTask2 {

    private final Bus bus;

    private DatabaseManager store;

    private int duration;

    private int dimStyle;

    /**
     * Takes the duration in seconds and the dim style, in the order SetDimActivity passes them.
     */
    public DimSaveUseCase(Bus bus, DatabaseManager store, int duration, int dimStyle) {
        this.bus = bus;
        this.store = store;
        this.duration = duration;
        this.dimStyle = dimStyle;
    }

    @Override
    public void run() {
        Dim dim = store.getDim();
        if (dim == null) {
            dim = new Dim();
        }
        dim.setDimStyle(dimStyle);
        dim.setDuration(duration);
        store.save(dim);
        bus.post(new SaveDimSettingEvent());
    }
}
