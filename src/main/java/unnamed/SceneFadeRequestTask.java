package unnamed;

import com.evlaria.home.models.Scene;
import com.squareup.otto.Bus;

/**
 * Sets the brightness of the currently selected scene, saves it like SceneBrightnessTask and
 * posts the scene as a SceneHolder. Nothing is posted when no scene is selected.
 */
public class SceneFadeRequestTask extends AsyncUseCase {
    private int brightness;
    private DatabaseManager store;
    private final Bus bus;

    public SceneFadeRequestTask(int brightness, DatabaseManager store, Bus bus) {
        this.brightness = brightness;
        this.store = store;
        this.bus = bus;
    }

    @Override
    public void run() {
        SceneManager sceneManager = SceneManager.getInstance(store);
        for (Scene scene : sceneManager.getScenes()) {
            if (scene.isCurrentSelected()) {
                scene.setBrightness(brightness);
                store.save(scene);
                sceneManager.updateBrightness(scene, brightness);
                bus.post(new SceneHolder(scene));
                return;
            }
        }
    }
}
