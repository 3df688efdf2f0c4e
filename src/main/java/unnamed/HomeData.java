/*
 * Bundles the sunrise, the chosen scene and room, the room list, the bulbs, the bulbs without a
 * room and the scenes. HomeDataInitUseCase posts it on the bus as one event.
 */
package unnamed;

import com.evlaria.home.models.Bulb;
import com.evlaria.home.models.Room;
import com.evlaria.home.models.Scene;
import com.evlaria.home.models.Sunrise;

import java.util.List;

public class HomeData {
    private Sunrise sunrise;
    private Scene scene;
    private Room room;
    private List<Room> rooms;
    private List<Bulb> bulbs;
    private List<Bulb> otherBulbs;
    private List<Scene> scenes;

    /**
     * Any list may be null. The init use case passes null rooms or bulbs after a failed remote
     * load, and null scenes on the local path.
     */
    public HomeData(Sunrise sunrise, Scene scene, Room room, List<Room> rooms, List<Bulb> bulbs, List<Bulb> otherBulbs, List<Scene> scenes) {
        this.sunrise = sunrise;
        this.scene = scene;
        this.room = room;
        this.rooms = rooms;
        this.bulbs = bulbs;
        this.otherBulbs = otherBulbs;
        this.scenes = scenes;
    }

    public Sunrise getSunrise() {
        return sunrise;
    }

    public Scene getScene() {
        return scene;
    }

    public Room getRoom() {
        return room;
    }

    public List<Room> getRooms() {
        return rooms;
    }

    public List<Bulb> getBulbs() {
        return bulbs;
    }

    public List<Bulb> getOtherBulbs() {
        return otherBulbs;
    }
}
