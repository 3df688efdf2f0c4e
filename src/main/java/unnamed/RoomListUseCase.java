/*
 * Loads all rooms from the DatabaseManager singleton in a background runnable and posts them as a
 * RoomListEvent; loadRooms returns before the list is ready.
 */
package unnamed;

import com.evlaria.home.models.Room;
import com.squareup.otto.Bus;

import java.util.List;

public class RoomListUseCase extends AsyncUseCase {

    private Bus bus;

    public RoomListUseCase(Bus bus) {
        this.bus = bus;
    }

    public void loadRooms() {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                List<Room> rooms = DatabaseManager.getInstance().getRooms();
                bus.post(new RoomListEvent(rooms));
            }
        });
    }
}
