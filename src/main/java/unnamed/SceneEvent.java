/*
 * Bus event carrying one scene whose light-show tutorial is still due.
 */
package unnamed;

import com.evlaria.home.models.Scene;

public class SceneEvent {
    private Scene scene;

    public SceneEvent(Scene scene) {
        this.scene = scene;
    }

    public Scene getScene() {
        return scene;
    }
}
