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
     * @param duration
     * @param dimStyle
     */
    public void saveDimSettings(int duration, int dimStyle) {
        new DimSaveUseCase(AppBus.INSTANCE, DatabaseManager.getInstance(), duration, dimStyle).execute();
    }

    /**
     * Initialize seekbars in accordance with saved settings.
     *
     * @param event
     */
    @Subscribe
    public void handleInitializationFinished(DimSettingsEvent event) {
        view.onDurationIndexLoaded(event.getDurationIndex());
        view.onDimStyleLoaded(event.getDimStyle());
    }

    /**
     * @param payload
     */
    @Subscribe
    public void handleSaveDimSettingFinished(SaveDimSettingEvent payload) {
        view.onDimSettingsSaved();
    }

}
