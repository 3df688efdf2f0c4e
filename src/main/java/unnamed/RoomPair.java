/*
 * Holds two rooms and a boolean, each set once in the constructor and read through getters.
 */
package unnamed;

import com.evlaria.home.models.Room;

public class RoomPair {

    private Room first;
    private Room second;
    private boolean flag;

    public RoomPair(Room first, Room second, boolean flag) {

        this.first = first;
        this.second = second;
        this.flag = flag;
    }

    public Room getFirst() {
        return first;
    }

    public Room getSecond() {
        return second;
    }

    public boolean isFlag() {
        return flag;
    }
}
