/*
 * Lazily created singleton that drives devices through three collaborators supplied by setters.
 * applyWelcomeScene sends the "Welcome Home" scene's temperature and brightness to each device.
 * turnOnDevices and turnOffDevices hand the list to the SceneHelper and schedule its default color
 * or welcome-home behaviour. The setters must run before those methods, because the fields start
 * null.
 */
package unnamed;

import com.evlaria.bolt.BoltDevice;
import com.evlaria.home.models.SceneData;

import java.util.List;

public class LightManager {
    private static LightManager instance;
    private SceneHelper bulbManager;
    private BoltCommunicator deviceRepo;
    private SceneManager sceneRepo;

    private LightManager() {
    }

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized LightManager getInstance() {
        if (instance == null) {
            instance = new LightManager();
        }
        return instance;
    }

    public void setDeviceRepo(BoltCommunicator deviceRepo) {
        this.deviceRepo = deviceRepo;
    }

    public void setSceneRepo(SceneManager sceneRepo) {
        this.sceneRepo = sceneRepo;
    }

    public void setBulbManager(SceneHelper bulbManager) {
        this.bulbManager = bulbManager;
    }

    public void applyWelcomeScene(List<BoltDevice> devices) {
        SceneData data = sceneRepo.getSceneData("Welcome Home");
        for (BoltDevice device : devices) {
            // Temperature and brightness are narrowed to short and byte, so out-of-range values
            // wrap; a brightness of 200 becomes -56 as a byte.
            deviceRepo.setColorTemperature(device, (short) data.getTemperature(), (byte) data.getBrightness(), 6);
        }
    }

    public void turnOnDevices(List<BoltDevice> devices) {
        bulbManager.setDevices(devices);
        bulbManager.scheduleDefaultColor();
    }

    public void turnOffDevices(List<BoltDevice> devices) {
        bulbManager.setDevices(devices);
        bulbManager.scheduleWelcomeHome();
    }
}
