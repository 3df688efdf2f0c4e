/*
 * Holds one bulb's move from a source room to a target room, together with a selected flag; all
 * four values are set in the constructor and only read afterwards.
 */
package unnamed;

import com.evlaria.home.models.Bulb;
import com.evlaria.home.models.Room;

public class RoomMove {

    private Room fromRoom;
    private Room toRoom;
    private Bulb bulb;
    private boolean selected;

    public RoomMove(Room fromRoom, Room toRoom, Bulb bulb, boolean selected) {
        this.fromRoom = fromRoom;
        this.toRoom = toRoom;
        this.bulb = bulb;
        this.selected = selected;
    }

    public Room getFromRoom() {
        return fromRoom;
    }

    public Room getToRoom() {
        return toRoom;
    }

    public Bulb getBulb() {
        return bulb;
    }

    public boolean isSelected() {
        return selected;
    }
}
