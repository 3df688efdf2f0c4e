package unnamed;

import com.squareup.otto.Subscribe;

public class BulbRemovePresenter extends BusSubscriber {

    private AppVersionUseCase bulbRemover;
    private LoadCallback view;

    public BulbRemovePresenter(LoadCallback view) {
        this.view = view;
        this.bulbRemover = new AppVersionUseCase(AppBus.INSTANCE, PreferencesManager.getInstance());
    }

    /**
     * Attempt to remove a bulb.
     *
     * @param serialNumber
     */
    public void removeBulb(int serialNumber) {
        bulbRemover.checkAppUpgrade(serialNumber);
    }

    @Subscribe
    public void handleBulbRemoveFinished(UpgradeNeededEvent event) {
        // On success, the value returned by getCurrentVersionCode is used as the index for a further
        // removal. On failure only showHome runs.
        if (event.getFlag()) {
            view.showIntro();
            removeBulbAt(view.getCurrentVersionCode());
        } else {
            view.showHome();
        }
    }

    /**
     * Attempt to remove the bulb at the given index.
     *
     * @param index
     */
    public void removeBulbAt(int index) {
        bulbRemover.saveVersionCode(index);
    }
}
