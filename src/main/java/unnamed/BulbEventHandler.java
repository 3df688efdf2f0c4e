/*
 * Bus subscriber that reports bulb-refresh loading state to a StateListener; it hears bus events
 * only while registered through BusSubscriber.
 */
package unnamed;

import com.evlaria.home.models.Bulb;
import com.squareup.otto.Subscribe;

public class BulbEventHandler extends BusSubscriber {

    private StateListener stateListener;

    public BulbEventHandler(StateListener stateListener) {
        this.stateListener = stateListener;
    }

    /**
     * Shows loading before the use case runs; in this class the listener hears back only through
     * the bus event below.
     */
    public void refreshBulb(Bulb bulb) {
        stateListener.onLoading();
        new AddBulbUseCase(AppBus.INSTANCE, DatabaseManager.getInstance(),
                BoltCommunicator.ensureInstance()).addBulb(bulb);
    }

    /**
     * Each BulbRemoveFinishedEvent ends the loading state and then reports an error to the
     * listener, whatever the event holds.
     */
    @Subscribe
    public void handleBulbRemoveFinished(BulbRemoveFinishedEvent event) {
        stateListener.onLoaded();
        stateListener.onError();
    }
}
