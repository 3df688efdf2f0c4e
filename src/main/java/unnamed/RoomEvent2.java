/*
 * Carries one room; HomeScreenController's handler reselects it on arrival.
 */
package unnamed;

import com.evlaria.home.models.Room;

public class RoomEvent2 {
    private Room room;

    public RoomEvent2(Room room) {
        this.room = room;
    }

    public Room getRoom() {
        return room;
    }
}
