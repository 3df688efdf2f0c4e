/*
 * Event pairing a room with its index in a list. WidgetSettingsTask posts position -1 with a null
 * room when nothing matches.
 */
package unnamed;

import com.evlaria.home.models.Room;

public class RoomPosition {

    private final int position;

    private final Room room;

    public RoomPosition(int position, Room room) {
        this.position = position;
        this.room = room;
    }

    public int getPosition() {
        return position;
    }

    public Room getRoom() {
        return room;
    }
}
