/*
 * Carries a list of scenes as an event, such as the ordered list SceneLoadUseCase posts.
 */
package unnamed;

import com.evlaria.home.models.Scene;

import java.util.List;

public class SceneListEvent {

    private List<Scene> scenes;

    public SceneListEvent(List<Scene> scenes) {
        this.scenes = scenes;
    }

    public List<Scene> getScenes() {
        return scenes;
    }
}
