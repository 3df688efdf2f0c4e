/*
 * Saves a chosen scene order as a JSON array of scene ids in preferences, then later reapplies it
 * to a scene list. It also stores a reorder-tutorial flag. Saving, loading and flag writes run
 * through runInBackground. loadOrder returns nothing and instead posts a SceneListEvent2 on the
 * bus. saveOrder and loadOrder share one preference file and key, so each save replaces the order
 * that the next load applies.
 */
package unnamed;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evlaria.home.models.Scene;
import com.squareup.otto.Bus;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class SceneOrderManager extends AsyncUseCase {

    private Bus bus;
    private PreferencesManager prefs;

    private Gson gson;

    public SceneOrderManager(Bus bus, PreferencesManager prefs) {
        this.bus = bus;
        this.prefs = prefs;
        this.gson = new Gson();
    }

    public void saveOrder(final List<Scene> scenes) {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                List<Integer> sceneIds = new ArrayList<>();
                for (Scene scene : scenes) {
                    sceneIds.add(Integer.valueOf(scene.getId()));
                }
                // The array keeps list order, so scenes with ids 3, 1, 2 are stored as [3,1,2].
                String json = gson.toJson(sceneIds);
                prefs.putStringIn("shared_ref", "scene_id_order_json_str", json);
            }
        });
    }

    public void loadOrder(final List<Scene> scenes) {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                String json = prefs.getStringIn("shared_ref", "scene_id_order_json_str", "");
                // The empty default means no order was ever saved, and the input list is then
                // posted unchanged.
                if (!StringUtils.isEmpty(json)) {
                    // Rebuild the scene list following the stored id order
                    List<Scene> orderScenes = new ArrayList<>();
                    Type listType = new TypeToken<List<Integer>>(){}.getType();
                    // Example: stored [3,1] with scenes 1, 2, 3 yields 3, 1, and the second loop
                    // then appends 2.
                    List<Integer> orderIds = gson.fromJson(json, listType);
                    // Scenes whose id is not in the stored order are appended at the end, and stored
                    // ids with no matching scene are skipped.
                    for (int id : orderIds) {
                        for (Scene scene : scenes) {
                            if (scene.getId() == id) {
                                orderScenes.add(scene);
                            }
                        }
                    }
                    for (Scene scene : scenes) {
                        // contains depends on Scene equality, so a scene already placed by id is
                        // not added again.
                        if (!orderScenes.contains(scene)) {
                            orderScenes.add(scene);
                        }
                    }
                    bus.post(new SceneListEvent2(orderScenes));
                } else {
                    bus.post(new SceneListEvent2(scenes));
                }
            }
        });
    }

    public boolean getReorderTutorialState() {
        // Defaults to true when the flag has never been written.
        return prefs.getBooleanIn("shared_ref", "reorder_tutorial_state", true);
    }

    public void setReorderTutorialState(final boolean state) {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                prefs.putBooleanIn("shared_ref", "reorder_tutorial_state", state);
            }
        });
    }

}
