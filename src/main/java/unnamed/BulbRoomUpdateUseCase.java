/*
 * Moves a bulb from one room to another. It can delete the old room, then saves the bulb with its
 * new room. It reloads the new room by id and moves the bulb into it. Finally it posts a RoomPair
 * describing the change.
 */
package unnamed;

import com.evlaria.home.models.Bulb;
import com.evlaria.home.models.Room;
import com.squareup.otto.Bus;

public class BulbRoomUpdateUseCase extends AsyncUseCase {
    private Bulb bulb;
    private Room oldRoom;
    private Room newRoom;
    private Boolean wasAssigned;
    private RoomManager roomRepo;
    private BulbManager bulbRepo;
    private final Bus bus;

    public BulbRoomUpdateUseCase(Bulb bulb, Room oldRoom, Room newRoom, boolean wasAssigned, RoomManager roomRepo, BulbManager bulbRepo, Bus bus) {
        this.bulb = bulb;
        this.oldRoom = oldRoom;
        this.newRoom = newRoom;
        this.wasAssigned = wasAssigned;
        this.roomRepo = roomRepo;
        this.bulbRepo = bulbRepo;
        this.bus = bus;
    }

    @Override
    public void run() {
        boolean addedNew = false;
        if (wasAssigned && oldRoom != null) {
            roomRepo.deleteRoom(oldRoom);
            // addedNew becomes true only when the old room was deleted here, and it is passed as
            // RoomPair's third value.
            addedNew = true;
        }
        bulb.setRoom(newRoom);
        bulbRepo.saveBulb(bulb);
        if (newRoom != null) {
            // Reloads by id so moveBulbToRoom gets the room manager's current copy; a null newRoom
            // is passed through unchanged.
            newRoom = roomRepo.getRoomById(newRoom.getId());
        }
        bulbRepo.moveBulbToRoom(newRoom, bulb);
        bus.post(new RoomPair(oldRoom, newRoom, addedNew));
    }
}
