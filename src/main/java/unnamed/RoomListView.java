/*
 * View contract for showing the room list and replacing the room at one index.
 */
package unnamed;

import com.evlaria.home.models.Room;

import java.util.List;

public interface RoomListView {

    void showRoomItems(List<Room> rooms);

    void onRoomUpdated(int index, Room room);
}
