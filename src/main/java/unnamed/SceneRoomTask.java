/*
 * Stores a brightness on a scene and links that scene to a room. The scene is saved first, then
 * the room is given the scene object and its identifier and is saved. Neither scene nor room is
 * checked, so both must be non-null.
 */
package unnamed;

import com.evlaria.home.models.Room;
import com.evlaria.home.models.Scene;

public class SceneRoomTask extends AsyncUseCase {

    private Scene scene;

    private int brightness;

    private Room room;

    private DatabaseManager store;


    public SceneRoomTask(Scene scene, int brightness, Room room, DatabaseManager store) {
        this.scene = scene;
        this.brightness = brightness;
        this.room = room;
        this.store = store;
    }


    @Override
    public void run() {
        scene.setBrightness(brightness);
        store.save(scene);
        room.setScene(scene);
        // The room keeps the scene's identifier string, which is read after the scene has been
        // saved.
        String uniqueSceneId = scene.getIdentifier();
        room.setSceneId(uniqueSceneId);
        store.save(room);
    }
}
