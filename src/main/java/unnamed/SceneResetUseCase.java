package unnamed;

import com.evlaria.home.models.Scene;
import com.evlaria.home.models.SceneData;
import com.squareup.otto.Bus;

import java.util.List;

/**
 * Puts the built-in scenes back to their default brightness, the value createDefaultScenes
 * gives them, and posts the reloaded scenes as a SceneListEvent.
 */
public class SceneResetUseCase extends AsyncUseCase {
    private final Bus bus;
    private DatabaseManager store;

    public SceneResetUseCase(Bus bus, DatabaseManager store) {
        this.bus = bus;
        this.store = store;
    }

    public void reset() {
        execute();
    }

    @Override
    public void run() {
        SceneManager sceneManager = SceneManager.getInstance(store);
        List<Scene> scenes = sceneManager.getOrderedScenes();
        for (Scene scene : scenes) {
            if (!scene.isCustomScene()) {
                SceneData sceneData = sceneManager.getSceneData(scene.getName());
                scene.setBrightness(sceneData.getBrightness() == -1 ? 50 : sceneData.getBrightness());
                store.save(scene);
            }
        }
        bus.post(new SceneListEvent(scenes));
    }
}
