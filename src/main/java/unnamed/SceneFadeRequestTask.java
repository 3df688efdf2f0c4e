package unnamed;

import com.squareup.otto.Bus;

/**
 * Loads the scene with the given id and posts it as a SceneHolder, which selects it on the home
 * screen.
 */
public class SceneFadeRequestTask extends AsyncUseCase {
    private int sceneId;
    private DatabaseManager store;
    private final Bus bus;

    public SceneFadeRequestTask(int sceneId, DatabaseManager store, Bus bus) {
        this.sceneId = sceneId;
        this.store = store;
        this.bus = bus;
    }

    @Override
    public void run() {
        bus.post(new SceneHolder(SceneManager.getInstance(store).getSceneById(sceneId)));
    }
}
