/*
 * Wraps a single Scene so it can be passed as one object.
 */
package unnamed;

import com.evlaria.home.models.Scene;

public class SceneHolder {

    private Scene scene;

    public SceneHolder(Scene scene) {
        this.scene = scene;
    }

    public Scene getScene() {
        return scene;
    }
}
