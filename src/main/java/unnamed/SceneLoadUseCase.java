/*
 * Reads the ordered scenes from the scene manager and posts them unchanged on the bus as a
 * SceneListEvent.
 */
package unnamed;

import com.evlaria.home.models.Scene;
import com.squareup.otto.Bus;

import java.util.List;

public class SceneLoadUseCase extends AsyncUseCase{

    private SceneManager sceneRepo;
    private final Bus bus;

    public SceneLoadUseCase(SceneManager repo, Bus bus) {
        this.sceneRepo = repo;
        this.bus = bus;
    }
    @Override
    public void run() {
        List<Scene> scenes = sceneRepo.getOrderedScenes();
        bus.post(new SceneListEvent(scenes));
    }
}
