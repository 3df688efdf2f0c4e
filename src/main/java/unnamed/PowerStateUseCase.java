/*
 * Posts a BooleanEvent only when bulbStore's "has disconnected bulbs" answer changes between runs.
 * lastState keeps the previous answer from one run to the next.
 */
package unnamed;

import com.squareup.otto.Bus;

public class PowerStateUseCase extends AsyncUseCase implements AsyncTask2 {
    private final Bus bus;
    /**
     * Starts false, so a first run with no disconnected bulbs posts nothing, while a first run
     * with some posts true.
     */
    private boolean lastState = false;
    private SceneHelper bulbStore;

    public PowerStateUseCase(Bus bus, SceneHelper bulbStore) {
        this.bus = bus;
        this.bulbStore = bulbStore;
    }

    @Override
    public void run() {
        boolean newState = bulbStore.hasDisconnectedBulbs();
        // Posts true on a change from false to true, and false on a change back; repeated equal
        // answers post nothing.
        if (newState) {
            if (!lastState) {
                lastState = true;
                bus.post(new BooleanEvent(true));
            }
        } else {
            if (lastState) {
                lastState = false;
                bus.post(new BooleanEvent(false));
            }
        }
    }
}
