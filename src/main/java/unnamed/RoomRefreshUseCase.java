/*
 * Reloads a room by its id and posts the fresh copy as a RoomEvent. Each run logs a
 * pull-to-refresh event to both analytics managers.
 */
package unnamed;

import com.evlaria.home.models.Room;
import com.squareup.otto.Bus;

public class RoomRefreshUseCase extends AsyncUseCase implements AsyncTask2 {

    private Room room;
    private RoomManager roomRepo;
    private final Bus bus;

    public RoomRefreshUseCase(Bus bus, Room room, RoomManager roomRepo) {
        this.bus = bus;
        this.room = room;
        this.roomRepo = roomRepo;
    }

    @Override
    public void run() {
        // The stored room is replaced by the result of the lookup. If no room is found, the
        // analytics events are still logged but nothing is posted.
        room = roomRepo.getRoomById(room.getId());

        FlurryEventManager.getInstance().logEvent("m_home_event_pull_to_refresh");
        AwsAnalyticsManager.getInstance().logEvent("m_home_event_pull_to_refresh");

        if (room != null) {
            bus.post(new RoomEvent(room));
        }
    }
}
