/*
 * Bus event pairing a room with its scene, so subscribers receive both together after a room
 * refresh.
 */
package unnamed;

import com.evlaria.home.models.Room;
import com.evlaria.home.models.Scene;

public class RoomSceneEvent {
    private Room room;
    private Scene scene;

    public RoomSceneEvent(Room room, Scene scene) {
        this.room = room;
        this.scene = scene;
    }

    public Room getRoom() {
        return room;
    }

    public Scene getScene() {
        return scene;
    }
}
