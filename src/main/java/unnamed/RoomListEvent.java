/*
 * Bus event wrapping the room list read from the database, returned as stored.
 */
package unnamed;

import com.evlaria.home.models.Room;

import java.util.List;

public class RoomListEvent {
    private final List<Room> rooms;

    public RoomListEvent(List<Room> rooms) {
        this.rooms = rooms;
    }

    public List<Room> getRooms() {
        return rooms;
    }
}
