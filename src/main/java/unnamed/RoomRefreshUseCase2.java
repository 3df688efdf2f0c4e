/*
 * Refreshes one room looked up by name. It makes sure the room has a scene and saves it as the
 * last selected room. It then hands the room's bulbs to the SceneHelper and posts the room and its
 * scene as a RoomSceneEvent.
 */
package unnamed;

import com.evlaria.home.models.Bulb;
import com.evlaria.home.models.Room;
import com.evlaria.home.models.Scene;
import com.squareup.otto.Bus;

import java.util.List;

public class RoomRefreshUseCase2 extends AsyncUseCase implements AsyncTask2 {
    private DatabaseManager roomRepo;
    private RoomManager bulbRepo;
    private String roomId;
    private SceneHelper bulbManager;
    private final Bus bus;

    public RoomRefreshUseCase2(String roomId, DatabaseManager roomRepo, RoomManager bulbRepo, SceneHelper bulbManager, Bus bus) {
        this.roomId = roomId;
        this.roomRepo = roomRepo;
        this.bulbRepo = bulbRepo;
        this.bulbManager = bulbManager;
        this.bus = bus;
    }

    @Override
    public void run() {
        // roomId holds a room name here; when no room matches, nothing is saved or posted.
        Room room = roomRepo.getRoomByName(roomId);
        if (room != null) {
            bulbRepo.ensureRoomScene(room);
            // Read after ensureRoomScene has run, so any change that call makes to the room's
            // scene is the one posted.
            Scene scene = room.getScene();
            bulbRepo.saveLastSelectedRoomName(roomId);
            updateBulbs(room);
            bus.post(new RoomSceneEvent(room, scene));
        }
    }

    protected void updateBulbs(Room room) {
        List<Bulb> list = bulbRepo.getBulbsInRoom(room);
        bulbManager.setBulbs(list);
    }
}
