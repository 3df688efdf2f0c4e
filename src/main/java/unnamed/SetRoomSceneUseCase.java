/*
 * Assigns a scene to a room and saves the room, then posts RoomEvent2. When no scene is given, it
 * falls back to the scene manager's fallback scene.
 */
package unnamed;

import com.evlaria.home.models.Room;
import com.evlaria.home.models.Scene;
import com.squareup.otto.Bus;

public class SetRoomSceneUseCase extends AsyncUseCase {
    private Room room;
    private Scene scene;
    private SceneManager sceneRepo;
    private DatabaseManager roomRepo;
    private Bus bus;

    public SetRoomSceneUseCase(Bus bus, Room room, Scene scene, DatabaseManager roomRepo) {
        this.bus = bus;
        this.room = room;
        this.scene = scene;
        this.roomRepo = roomRepo;
        // The scene manager is obtained from the same DatabaseManager that is used for saving.
        this.sceneRepo = SceneManager.getInstance(roomRepo);
    }

    @Override
    public void run() {
        // A null room makes run do nothing, so no room is saved and no event is posted.
        if (room != null) {
            Scene newScene;
            Scene targetScene = this.scene;
            if (targetScene == null) {
                newScene = sceneRepo.getFallbackScene();
            } else {
                newScene = targetScene;
            }
            room.setScene(newScene);
            roomRepo.save(room);
            bus.post(new RoomEvent2(room));
        }
    }
}
