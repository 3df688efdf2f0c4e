/*
 * Gathers the data for the home view and posts it on the bus as one HomeData. run loads the
 * sunrise, picks a room, then resolves the scene. Without remote loading, it reads rooms and bulbs
 * from the local cache and posts at once. With remote loading, scenes, rooms and bulbs are
 * requested one after another, each success triggering the next step. Bulb results are then saved
 * and re-read from the cache. A failed request posts a partial HomeData instead. Both setters must
 * be called before run, because run reads the flags.
 */
package unnamed;

import android.util.Log;

import com.android.volley.VolleyError;
import com.evlaria.home.models.Bulb;
import com.evlaria.home.models.Room;
import com.evlaria.home.models.Scene;
import com.evlaria.home.models.Sunrise;
import com.squareup.otto.Bus;

import java.util.ArrayList;
import java.util.List;

public class HomeDataInitUseCase extends AsyncUseCase implements HomeDataInitListener {

    private SunriseManager sunriseRepo;
    private SceneHelper bulbManager;
    private RoomManager roomRepo;
    private SceneManager sceneRepo;
    private DatabaseManager homeCache;

    private final Bus bus;
    private BulbManager bulbRepo;

    /**
     * State filled in by run and then by the callbacks. The remote chain builds up scenes, rooms
     * and bulbs here across asynchronous responses.
     */
    private Sunrise sunrise;
    private Scene scene;
    private Room room;
    private List<Bulb> bulbs;
    private List<Scene> scenes;
    private List<Room> rooms;

    /**
     * Both flags start false, which means the room's scene and local data only.
     */
    private boolean useDefaultScene = false;
    private boolean loadRemote = false;

    public HomeDataInitUseCase(Bus bus, SunriseManager sunriseRepo, SceneHelper bulbManager, DatabaseManager homeCache, RoomManager roomRepo, SceneManager sceneRepo, BulbManager bulbRepo) {
        this.bus = bus;
        this.sunriseRepo = sunriseRepo;
        this.bulbManager = bulbManager;
        this.homeCache = homeCache;
        this.roomRepo = roomRepo;
        this.sceneRepo = sceneRepo;
        this.bulbRepo = bulbRepo;
    }

    /**
     * Tries the room last selected by name, then the cached all-bulbs room, and finally creates
     * the all-bulbs room.
     */
    public void resolveRoom() {
        room = getLastSelectedRoom();

        if (room == null) {
            room = homeCache.getAllBulbsRoom();
        }
        if (room == null) {
            room = roomRepo.createAllBulbsRoom();
        }
    }

    public void loadSunrise() {
        sunrise = sunriseRepo.getOrCreateSunrise(true);
    }

    /**
     * Depends on room, so it must run after resolveRoom. The default-scene flag ignores the room
     * and takes the first scene. Otherwise the room's own scene is used, then the fallback scene.
     */
    public void resolveScene() {
        if (useDefaultScene) {
            scene = sceneRepo.getFirstScene();
        } else {
            scene = room.getScene();
            if (scene == null) {
                scene = sceneRepo.getFallbackScene();
            }
        }
    }

    @Override
    public void run() {

        loadSunrise();
        resolveRoom();
        resolveScene();

        if (loadRemote) {
            fetchScenes();
        } else {

            // On the local path, the posted scene list is null.
            List<Room> rooms = homeCache.getRooms();
            List<Bulb> bulbs = homeCache.getBulbs();
            List<Bulb> otherBulbs = homeCache.getBulbsWithoutRoom();

            // Hands the selected room's bulbs to the bulb manager before the event is posted.
            saveBulbs();

            bus.post(new HomeData(sunrise, scene, room, rooms, bulbs, otherBulbs, null));
        }
    }

    protected Room getLastSelectedRoom() {
        PreferencesManager manager = PreferencesManager.getInstance();

        // An empty default stands for no stored name. A blank name skips the lookup and returns
        // null, so resolveRoom moves on to its fallbacks.
        String roomName = manager.getStringIn("shared_ref", "last_selected_room_name", "");
        Room room = null;

        if (StringUtils.isNotBlank(roomName)) {
            room = homeCache.getRoomByName(roomName);
        }

        return room;
    }

    protected void fetchScenes() {
        ApiRequests.HomeRequests.listScenes(sceneCallback);
    }

    /**
     * Each callback stores its list in the outer field on success and continues the chain. On
     * error it logs and posts whatever has been resolved so far.
     */
    private Callback<SceneRequest> sceneCallback = new Callback<SceneRequest>() {
        @Override
        public void onResponse(SceneRequest sceneRequest) {
            handleResponse(sceneRequest);
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {

            Log.d("HomeDataInitUseCase", String.format("Load scene from remote fail, reason:%s", AndroidUtils.getFriendlyErrorMessage(volleyError)));

            // A failure at the scene step posts null rooms, bulbs and scenes with an empty list of
            // other bulbs.
            List<Room> rooms = null;
            List<Bulb> bulbs = null;
            List<Bulb> otherBulbs = new ArrayList<Bulb>();

            bus.post(new HomeData(sunrise, scene, room, rooms, bulbs, otherBulbs, null));
        }

        public void handleResponse(SceneRequest sceneRequest) {
            HomeDataInitUseCase.this.scenes = sceneRequest.sceneList;
            onScenesLoaded();
        }
    };

    private Callback<RoomRequest> roomCallback = new Callback<RoomRequest>() {
        @Override
        public void onResponse(RoomRequest roomRequest) {
            handleResponse(roomRequest);
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {

            Log.d("HomeDataInitUseCase", String.format("Load rooms from remote fail, reason:%s", AndroidUtils.getFriendlyErrorMessage(volleyError)));

            // Scenes that were already fetched are still included, even though the rooms request
            // failed.
            List<Room> rooms = null;
            List<Bulb> bulbs = null;
            List<Bulb> otherBulbs = new ArrayList<Bulb>();

            bus.post(new HomeData(sunrise, scene, room, rooms, bulbs, otherBulbs, scenes));
        }

        public void handleResponse(RoomRequest roomRequest) {
            rooms = roomRequest.roomList;
            onRoomsLoaded();
        }
    };

    private Callback<BulbRequest> bulbCallback = new Callback<BulbRequest>() {
        @Override
        public void onResponse(BulbRequest bulbRequest) {
            handleResponse(bulbRequest);
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {

            Log.d("HomeDataInitUseCase", String.format("Load bulbs from remote fail, reason:%s", AndroidUtils.getFriendlyErrorMessage(volleyError)));

            // At the bulb step, rooms are read from the cache rather than taken from the list just
            // fetched.
            List<Room> rooms = homeCache.getRooms();
            List<Bulb> bulbs = null;
            List<Bulb> otherBulbs = new ArrayList<Bulb>();

            bus.post(new HomeData(sunrise, scene, room, rooms, bulbs, otherBulbs, scenes));
        }

        public void handleResponse(BulbRequest bulbRequest) {
            bulbs = bulbRequest.bulbList;
            onBulbsLoaded();
        }
    };

    @Override
    public void setUseDefaultScene(boolean value) {
        this.useDefaultScene = value;
    }

    @Override
    public void setLoadRemote(boolean value) {
        this.loadRemote = value;
    }

    private void onScenesLoaded() {
        // Scenes are saved in a background task, and the rooms request is only issued after that
        // save.
        runInBackground(new Runnable() {
            @Override
            public void run() {
                sceneRepo.saveScenes(scenes);
                fetchRooms();
            }
        });
    }

    private void fetchRooms() {
        ApiRequests.HomeRequests.listRooms(roomCallback);
    }

    /**
     * Rooms are not stored at this point. They are synced only after the bulbs arrive.
     */
    private void onRoomsLoaded() {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                fetchBulbs();
            }
        });
    }

    private void fetchBulbs() {
        ApiRequests.HomeRequests.listBulbs(bulbCallback);
    }

    private void onBulbsLoaded() {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                // Rooms are synced and bulbs saved before rooms are assigned to bulbs. The posted
                // lists are then re-read from the cache instead of using the responses.
                roomRepo.syncRooms(rooms);
                bulbRepo.saveBulbs(bulbs);

                roomRepo.assignRoomsToBulbs(rooms);

                saveBulbs();

                // These locals shadow the fields of the same names, so the fields keep the raw
                // response lists.
                List<Room> rooms = homeCache.getRooms();
                List<Bulb> bulbs = homeCache.getBulbs();
                List<Bulb> otherBulbs = homeCache.getBulbsWithoutRoom();

                bus.post(new HomeData(sunrise, scene, room, rooms, bulbs, otherBulbs, scenes));
            }
        });
    }

    /**
     * Uses the current room, so it must run after resolveRoom.
     */
    public void saveBulbs() {
        List<Bulb> bulbs = roomRepo.getBulbsInRoom(room);
        bulbManager.setBulbs(bulbs);
    }
}
