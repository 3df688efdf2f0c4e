/*
 * Carries the ordered scene list; HomeScreenController shows it, then calls onScenesLoaded.
 */
package unnamed;

import com.evlaria.home.models.Scene;

import java.util.List;

public class SceneListEvent2 {
    private List<Scene> scenes;

    public SceneListEvent2(List<Scene> scenes) {
        this.scenes = scenes;
    }

    public List<Scene> getScenes() {
        return scenes;
    }
}
