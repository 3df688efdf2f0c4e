/*
 * Sets a scene's brightness, saves the scene, then passes the scene and the value to
 * SceneManager.updateBrightness. A null scene makes run do nothing. The SceneManager is fetched
 * once in the constructor, using the same DatabaseManager.
 */
package unnamed;

import com.evlaria.home.models.Scene;

public class SceneBrightnessTask extends AsyncUseCase {

    private Scene scene;

    private int brightness;

    private DatabaseManager store;

    private SceneManager updater;


    public SceneBrightnessTask(Scene scene, int brightness, DatabaseManager store) {
        this.scene = scene;
        this.brightness = brightness;
        this.store = store;
        this.updater = SceneManager.getInstance(this.store);
    }


    @Override
    public void run() {
        if (scene != null) {
            scene.setBrightness(brightness);
            // The scene is saved before the manager call, so the stored scene already holds the
            // new value when updateBrightness runs.
            store.save(scene);
            updater.updateBrightness(scene, brightness);
        }
    }
}
