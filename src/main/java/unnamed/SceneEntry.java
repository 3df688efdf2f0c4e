/*
 * Pairs a Scene with a selection flag; both are fixed by the constructor and exposed only through
 * getters.
 */
package unnamed;

import com.evlaria.home.models.Scene;

public class SceneEntry {

    private Scene scene;
    private boolean selected;

    public SceneEntry(Scene scene, boolean selected) {
        this.scene = scene;
        this.selected = selected;
    }

    public Scene getScene() {
        return scene;
    }

    public boolean getSelected() {
        return selected;
    }

}
