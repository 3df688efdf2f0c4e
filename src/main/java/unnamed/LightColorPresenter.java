/*
 * Resyncs the color of connected bulbs a few seconds after a scene with positive brightness is
 * applied. The constructor wires the shared LightManager and loads the per-user last-color toggle;
 * scheduleColorReset queues refreshTask, which gathers non-OAD connected devices, and
 * startColorSync picks one of two use cases by that toggle.
 */
package unnamed;

import android.os.Handler;

import com.evlaria.bolt.BoltDevice;
import com.evlaria.bolt.enums.external.BoltDeviceState;
import com.evlaria.home.models.Scene;
import com.evlaria.home.models.User;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class LightColorPresenter extends BusSubscriber {
    private BoltCommunicator bulbRepository;
    private BoltDeviceUpdateListener context;
    private SceneManager lightSettings;
    private LightManager lightController;
    private SceneHelper settingsCache;
    /**
     * Passed to DeviceSetupUseCase as its filter flag; the last-color path ignores it.
     */
    private boolean notifyEnabled = false;

    /**
     * Delay in milliseconds before refreshTask runs after a qualifying scene change.
     */
    private static final int DEFAULT_RESET_TIME = 5000;

    /**
     * Created on the constructing thread, so refreshTask runs on that thread's looper.
     */
    private Handler handler = new Handler();

    private boolean refreshActive = false;

    public LightColorPresenter(BoltDeviceUpdateListener context, BoltCommunicator bulbRepository, SceneHelper settingsCache) {
        this.context = context;
        this.bulbRepository = bulbRepository;
        this.settingsCache = settingsCache;
        this.initLightColor();
    }

    /**
     * @param value
     */
    public void setNotifyEnabled(boolean value) {
        this.notifyEnabled = value;
    }

    public void initLightColor() {
        lightSettings = SceneManager.getInstance(DatabaseManager.getInstance());
        lightController = LightManager.getInstance();
        lightController.setDeviceRepo(BoltCommunicator.ensureInstance());
        lightController.setSceneRepo(lightSettings);
        lightController.setBulbManager(settingsCache);

        loadLastColorSetting();
    }

    /**
     * For a scene with positive brightness, schedules a color sync of the connected bulbs after a delay.
     *
     * @param scene
     */
    public void scheduleColorReset(Scene scene) {
        // Only a non-null scene with brightness above zero passes; zero or negative brightness
        // schedules nothing.
        if (scene != null && ((scene == null || scene.getBrightness() != 0) && scene.getBrightness() > 0)) {
            // Dropping the pending task first means repeated calls within 5000 ms restart the
            // delay rather than queue several syncs.
            handler.removeCallbacks(this.refreshTask);
            handler.postDelayed(this.refreshTask, DEFAULT_RESET_TIME);
        }
    }

    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // refreshActive is read when the task fires, so turning refresh off during the delay
            // skips the sync.
            if (refreshActive) {
                collectReadyBulbs();
            }
        }
    };


    public void collectReadyBulbs() {
        List<BoltDevice> readyDevices = new ArrayList<BoltDevice>();
        BoltDevice[] devices = this.bulbRepository.getConnectedDevices();
        // A null device array leaves the list empty, and startColorSync then does nothing.
        if (devices != null) {
            for (BoltDevice boltDevice : devices) {
                // Skip devices in OAD state.
                if (bulbRepository.getBoltInfo(boltDevice).getDevice().getState() != BoltDeviceState.OAD) {
                    readyDevices.add(boltDevice);
                }
            }
        }

        this.startColorSync(readyDevices);
    }

    /**
     * Syncs the color of the given devices, using the last color if that setting is on.
     */
    public void startColorSync(List<BoltDevice> devices) {
        if (CollectionUtils.isNotEmpty(devices)) {
            if (lastColorEnabled) {
                ManagerDeviceListUseCase command = new ManagerDeviceListUseCase(lightController, devices);
                command.execute();
            } else {
                DeviceSetupUseCase command = new DeviceSetupUseCase(lightController, RoomManager.getInstance(), devices, AppBus.INSTANCE);
                command.setShouldFilter(notifyEnabled);
                command.execute();
            }
        }
    }

    @Subscribe
    public void handleResetDefaultSceneFinishEvent(SelectedDeviceList event) {
        if (context != null) {
            // The toggle is reread on each such event, before the listener gets the devices.
            loadLastColorSetting();
            context.onDevicesUpdated(event.getDevices());
        }
    }

    /**
     * Static, so all instances share it; it keeps its old value when User.currentUser is null.
     */
    private static boolean lastColorEnabled = false;

    public void loadLastColorSetting() {
        User user = User.currentUser;
        if (user != null) {
            lastColorEnabled = PreferencesManager.getInstance().getBooleanIn(user.getEmail(), "toggle_last_color", false);
        }
    }

    public void setRefreshEnabled(boolean value) {
        this.refreshActive = value;
    }
}
