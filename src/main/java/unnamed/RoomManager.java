/*
 * Manages rooms in the local database and links them to bulbs, scenes and the remote home service.
 * The singleton fetches DatabaseManager and SceneManager once in its constructor and reuses them
 * for all calls. syncRooms stores server rooms, and assignRoomsToBulbs attaches the bulbs listed
 * by each room, creating placeholder bulbs for unknown serial numbers. Scene changes are saved
 * locally first and then pushed with updateRoomRemote. A room named "ALL BULBS" stands for every
 * bulb.
 */
package unnamed;

import android.util.Log;

import com.android.volley.VolleyError;
import com.evlaria.bolt.BoltDevice;
import com.evlaria.home.models.Bulb;
import com.evlaria.home.models.Room;
import com.evlaria.home.models.Scene;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RoomManager
{
    private static RoomManager instance;
    private DatabaseManager database;
    private SceneManager sceneManager;

    /**
     * The handler reads the failure as an ApiError to log its message, so it expects errors of
     * that type. It is used by setRoomScene.
     */
    Callback<RoomRequest> updateRoomListener = new Callback<RoomRequest>() {

        @Override
        public void onResponse(RoomRequest response) {
            handleUpdateResponse(response);
        }

        @Override
        public void onErrorResponse(final VolleyError error) {
            Log.d("RoomManager",
                    String.format("Update room to remote fail, reason:%s", ((ApiError)error).errorMessage.getMessage()));
        }

        public void handleUpdateResponse(RoomRequest response) {
            Log.d("RoomManager", "Update room success!");
        }
    };

    public static synchronized RoomManager getInstance()
    {
        if (instance == null)
        {
            instance = new RoomManager();
        }
        return instance;
    }

    private RoomManager()
    {
        database = DatabaseManager.getInstance();
        sceneManager = SceneManager.getInstance(database);
    }

    /**
     * Calls getScenes before reading the fallback scene. It then saves a new room under the name
     * that getBulbsInRoom checks for.
     */
    public Room createAllBulbsRoom()
    {

        sceneManager.getScenes();
        Room allRoom = new Room();
        allRoom.setName("ALL BULBS");
        allRoom.setScene(sceneManager.getFallbackScene());
        database.save(allRoom);
        return allRoom;
    }

    public List<Bulb> getBulbsInRoom(Room room)
    {
        List<Bulb> bulbs;
        if (room != null)
        {
            // The room is reloaded by id rather than trusting the passed object. A null room or an
            // unknown id falls back to all stored bulbs.
            Room theRoom = database.getRoom(room.getId());
            if (theRoom != null)
            {
                if ("ALL BULBS".equals(theRoom.getName()))
                {
                    bulbs = database.getBulbs();
                } else
                {
                    bulbs = theRoom.getStanderBulbs();
                }
            } else
            {
                bulbs = database.getBulbs();
            }
        } else
        {
            bulbs = database.getBulbs();
        }

        return bulbs;
    }

    public void saveRoom(Room r)
    {
        database.save(r);
    }

    public void syncRooms(List<Room> rooms)
    {

        if (CollectionUtils.isNotEmpty(rooms))
        {
            for (Room room : rooms)
            {
                // Matching uses the server id. A stored room keeps its local identity and takes
                // the server's name and scene id, while an unknown room is saved as received.
                Room persisted = database.getRoomByServerId(room.getServerId());
                Scene scene = sceneManager.findScene(room.getSceneId());
                if (persisted != null)
                {
                    persisted.setName(room.getName());
                    persisted.setSceneId(room.getSceneId());
                    persisted.setScene(scene);
                    database.save(persisted);
                } else
                {
                    room.setScene(scene);
                    database.save(room);
                }
            }
        }
    }

    public boolean updateRoomRemote(Room room, Callback<RoomRequest> listener)
    {
        boolean needUpdate = false;
        // Sends nothing and returns false unless the room has a scene and a non-blank server id.
        // Returns true once the request is queued, not when it succeeds.
        if (room.getScene() != null && StringUtils.isNotBlank(room.getServerId()))
        {
            Map<String, Object> changedValues = room.getChangedValues();
            // The room's own changedValues map is reused and cleared, so only id, name and
            // scene_id are sent.
            changedValues.clear();
            changedValues.put("id", room.getServerId());
            changedValues.put("name", room.getName());
            changedValues.put("scene_id", room.getSceneId());
            ApiRequests.homeRequests.updateRoom(changedValues, listener);
            needUpdate = true;
        }
        return needUpdate;
    }

    public void assignRoomsToBulbs(List<Room> rooms)
    {
        for (Room r : rooms)
        {
            List<String> bulbUUIDs = r.getBulbUUIDList();
            if (CollectionUtils.isNotEmpty(bulbUUIDs))
            {
                for (String bulbUUID : bulbUUIDs)
                {
                    // An unknown serial number becomes a saved placeholder bulb: name "Bulb",
                    // status 0, not new. An existing bulb is assigned a room only if it has none,
                    // so a serial number listed by two rooms keeps the first room processed.
                    Bulb theBulb = database.getBulbBySerialNumber(bulbUUID);
                    if (theBulb == null)
                    {
                        theBulb = new Bulb();
                        theBulb.setSerialNumber(bulbUUID);
                        theBulb.setRoom(r);
                        theBulb.setName("Bulb");
                        theBulb.setNew(false);
                        theBulb.setStatus(0);
                        database.save(theBulb);
                    } else if (theBulb.getRoom() == null)
                    {
                        theBulb.setRoom(r);
                        database.save(theBulb);
                    }
                }
            }
        }
    }

    public void setRoomScene(Scene scene, Room room)
    {
        // A null room is ignored, but scene must be non-null because its identifier is read. The
        // local save happens before the remote push.
        if (room != null)
        {
            room.setScene(scene);
            room.setSceneId(scene.getIdentifier());
            saveRoom(room);
            updateRoomRemote(room, updateRoomListener);
        }
    }

    public void ensureRoomScene(Room r)
    {
        // Saves only when a scene is missing, so calling this on a room that has a scene writes
        // nothing.
        if (r.getScene() == null)
        {
            r.setScene(sceneManager.getFallbackScene());
            saveRoom(r);
        }
    }

    public void removeRoomBulbs(Room room)
    {
        // Each bulb is detached and saved before the room's list is cleared and the room is saved.
        for (Bulb b : room.getBulbs())
        {
            b.setRoom(null);
            database.save(b);
        }
        room.setBulbs(null);
        database.save(room);
    }

    public List<BoltDevice> filterUnresetDevices(List<BoltDevice> unknownDevices)
    {
        List<BoltDevice> unresetDeviceList = new ArrayList<BoltDevice>();
        if(CollectionUtils.isNotEmpty(unknownDevices)) {
            BoltCommunicator communicator = BoltCommunicator.ensureInstance();
            for (BoltDevice device : unknownDevices) {
                // A device is kept when no bulb is stored for its serial number, or when the
                // stored bulb is not marked reset.
                String serialNumber = communicator.getBoltInfo(device).getSerialNumber();
                Bulb bulb = database.getBulbBySerialNumber(serialNumber);
                if (bulb == null || !bulb.isReset()) {
                    unresetDeviceList.add(device);
                }
            }
        }

        return unresetDeviceList;
    }

    public void deleteDevices(List<BoltDevice> devices) {
        if(CollectionUtils.isNotEmpty(devices)) {
            BoltCommunicator communicator = BoltCommunicator.ensureInstance();
            for (BoltDevice device : devices) {
                // Stored bulbs are reset by serial number rather than deleted.
                String serialNumber = communicator.getBoltInfo(device).getSerialNumber();
                database.resetBulb(serialNumber);
            }
        }
    }

    public void saveLastSelectedRoomName(String name){
        // Stored under the "last_selected_room_name" key in the "shared_ref" preferences.
        PreferencesManager.getInstance().putStringIn("shared_ref", "last_selected_room_name", name);
    }

    public void deleteRoom(Room r) {
        database.delete(r);
    }

    public Room getRoomById(int roomId) {
        return database.getRoom(roomId);
    }
}
