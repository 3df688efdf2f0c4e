package unnamed;

import com.evlaria.home.models.Room;

import java.util.List;

/**
 * The nav drawer's room list on the home screen.
 */
public interface RoomsView {
    void highlightRoom(String name);

    void removeRoomItem(Room room);

    void updateRooms(List<Room> rooms);

    void setCurrentRoom(Room room);
}
