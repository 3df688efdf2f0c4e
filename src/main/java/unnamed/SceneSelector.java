/*
 * On a background thread, marks the held scene as current in the list by id and clears the flag on
 * every other non-null entry. It then posts a SceneSelectedEvent with the previous and new list
 * indices, but only when they differ. The list's Scene objects are changed in place.
 */
package unnamed;

import com.evlaria.home.models.Scene;
import com.squareup.otto.Bus;

import java.util.List;

/**
 * Selects a scene and update other scenes' selection status
 */
public class SceneSelector extends AsyncUseCase {

    private Scene scene;

    private List<Scene> scenes;

    private Bus bus;

    public SceneSelector(Bus bus, Scene scene, List<Scene> scenes) {
        this.bus = bus;
        this.scene = scene;
        this.scenes = scenes;
    }

    /**
     * updates scene model objects using this scene's id
     */
    public void markCurrentScene() {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                // If several entries are flagged, the last one wins, since the loop does not stop
                // at the first.
                int oldSelected = -1;
                for (int i = 0; i < scenes.size(); i++) {
                    Scene scene = scenes.get(i);
                    if (scene != null && scene.isCurrentSelected()) {
                        oldSelected = i;
                    }
                }
                int newSelected = -1;
                for (int i = 0; i < scenes.size(); i++) {
                    Scene scene = scenes.get(i);
                    if (scene != null) {
                        // Matches by id rather than by reference, so a different object for the
                        // same scene still matches. If no entry matches, newSelected stays -1 and
                        // every flag is cleared.
                        if (scene.getId() == SceneSelector.this.scene.getId()) {
                            scene.setIsCurrentSelected(true);
                            newSelected = i;
                        } else {
                            scene.setIsCurrentSelected(false);
                        }
                    }
                }
                // Reselecting the current scene posts nothing. Moving from index 1 to 3 posts (1,
                // 3), and a scene absent from the list posts (old, -1) when something was selected
                // before.
                if (oldSelected != newSelected) {
                    bus.post(new SceneSelectedEvent(oldSelected, newSelected));
                }
            }
        });
    }
}
