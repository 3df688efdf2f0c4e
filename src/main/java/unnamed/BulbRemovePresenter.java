package unnamed;

import com.squareup.otto.Subscribe;

public class BulbRemovePresenter extends BusSubscriber {

    private AppVersionUseCase versionCheck;
    private LoadCallback view;

    public BulbRemovePresenter(LoadCallback view) {
        this.view = view;
        this.versionCheck = new AppVersionUseCase(AppBus.INSTANCE, PreferencesManager.getInstance());
    }

    /**
     * Checks whether the app is newer than the version code stored.
     *
     * @param versionCode
     */
    public void checkAppUpgrade(int versionCode) {
        versionCheck.checkAppUpgrade(versionCode);
    }

    @Subscribe
    public void handleUpgradeNeededEvent(UpgradeNeededEvent event) {
        // When an upgrade is due, the intro shows and the current version code is stored; otherwise
        // home shows.
        if (event.getFlag()) {
            view.showIntro();
            saveVersionCode(view.getCurrentVersionCode());
        } else {
            view.showHome();
        }
    }

    /**
     * Stores the version code.
     *
     * @param versionCode
     */
    public void saveVersionCode(int versionCode) {
        versionCheck.saveVersionCode(versionCode);
    }
}
