/*
 * Carries one room as an event payload.
 */
package unnamed;

import com.evlaria.home.models.Room;

public class RoomEvent {

    private Room room;

    public RoomEvent(Room room) {
        this.room = room;
    }

    public Room getRoom() {
        return room;
    }
}
