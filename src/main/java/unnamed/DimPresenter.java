package unnamed;

import com.evlaria.home.models.Dim;
import com.evlaria.home.models.Room;
import com.squareup.otto.Subscribe;

/**
 * dimActive says whether a SleepTimerTask session is running; setDimRunning passes it on to the
 * view.
 */
public class DimPresenter extends BusSubscriber {
    private Dim dim;
    private boolean dimActive = false;
    private DimView view;
    private SleepTimerTask dimSession;

    public DimPresenter(DimView view) {
        this.view = view;
    }

    /**
     * Stops any running dim session and reloads the dim settings.
     */
    public void resetDim() {
        // Any running session is stopped before the dim settings are reloaded. The result arrives
        // in handleInitializeDimFinished.
        this.dimActive = false;
        if (this.dimSession != null) {
            this.dimSession.stopTimer();
        }
        this.view.setDimRunning(dimActive);
        new DimLoader(AppBus.INSTANCE, DatabaseManager.getInstance()).execute();
    }

    /**
     * Called when the dim settings are loaded.
     *
     * @param event
     */
    @Subscribe
    public void handleInitializeDimFinished(DimHolder event) {
        this.dim = event.getDim();
        this.view.showDim(this.dim);
    }


    /**
     * Stops the running dim session, or starts a new one for the room.
     *
     * @param currentRoom
     */
    public void toggleDim(Room currentRoom) {
        if (this.dimActive) {
            this.dimActive = false;
            if (this.dimSession != null) {
                this.dimSession.stopTimer();
                // dim must already be loaded by handleInitializeDimFinished, because its duration
                // is formatted here.
                this.view.setDimTimeText(TimeUtils.formatDuration(this.dim.getDuration()));
            }
        } else {
            this.dimActive = true;
            // Each start replaces the kept session reference with a new one.
            this.dimSession = new SleepTimerTask(AppBus.INSTANCE, DatabaseManager.getInstance(), currentRoom);
            this.dimSession.execute();
        }
        this.view.setDimRunning(this.dimActive);
    }


    /**
     * Stops the dim session if one is running.
     */
    public void stopDimIfActive() {
        // Does nothing when no session is active.
        if (this.dimActive && this.dimSession != null) {
            this.dimActive = false;
            this.dimSession.stopTimer();
            this.view.setDimTimeText(TimeUtils.formatDuration(this.dim.getDuration()));
            this.view.setDimRunning(this.dimActive);
        }
    }

    /**
     * Cancel everything and show user.
     *
     * @param event
     */
    @Subscribe
    public void handleWhenNoBoltsConnected(NoBoltsConnectedEvent event) {
        // Clears the flag so the next toggleDim starts a new session.
        this.dimActive = false;
        this.view.setDimRunning(this.dimActive);
        this.view.showBoltDisconnectedAlert();
    }

    /**
     * Does some UI updating.
     *
     * @param event
     */
    @Subscribe
    public void handleDimTimeChangedEvent(DimTimeChangedEvent event) {
        this.view.setDimTimeText(event.getDuration());
    }

    /**
     * Notify the user that the timer has finished.
     *
     * @param payload
     */
    @Subscribe
    public void handleDimFinishedEvent(DimFinishedEvent payload) {
        // Clears the flag and refreshes the view with the loaded dim settings.
        this.dimActive = false;
        this.view.setDimRunning(this.dimActive);
        this.view.showDim(this.dim);
    }

    /**
     * @param payload
     */
    @Subscribe
    public void handleStopSunriseEvent(SleepTimerWarningEvent payload) {
        this.view.showDimmerInterruptedAlert();
    }
}
