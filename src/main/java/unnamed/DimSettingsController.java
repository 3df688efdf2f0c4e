package unnamed;

import com.squareup.otto.Subscribe;

public class DimSettingsController extends BusSubscriber {

    private SeekCallback view;

    /**
     * Loaded settings arrive as DimSettingsEvent and save completion arrives as
     * SaveDimSettingEvent.
     */
    public DimSettingsController(SeekCallback view) {
        this.view = view;
    }

    /**
     * Load saved dim settings asynchronously.
     */
    public void loadDimSettings() {
        new DimStatusTask(AppBus.INSTANCE, DatabaseManager.getInstance()).execute();
    }

    /**
     * Save dim settings asynchronously.
     *
     * @param brightness
     * @param duration
     */
    public void saveDimSettings(int brightness, int duration) {
        new DimSaveUseCase(AppBus.INSTANCE, DatabaseManager.getInstance(), brightness, duration).execute();
    }

    /**
     * Initialize seekbars in accordance with saved settings.
     *
     * @param event
     */
    @Subscribe
    public void handleInitializationFinished(DimSettingsEvent event) {
        // Brightness goes to onSeekStop and duration to onSeekChanged.
        view.onSeekStop(event.getBrightness());
        view.onSeekChanged(event.getDuration());
    }

    /**
     * @param payload
     */
    @Subscribe
    public void handleSaveDimSettingFinished(SaveDimSettingEvent payload) {
        view.onDimSettingsSaved();
    }

}
