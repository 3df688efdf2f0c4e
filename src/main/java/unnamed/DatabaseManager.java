/*
 * Gives the app one shared entry point to its ORMLite tables of bulbs, rooms, scenes, positions,
 * sunrise, dim and bolt status. Each method asks the helper for the table's DAO and builds a query
 * or update on it. Each method here catches SQLException and logs or prints it, so callers get
 * null, an empty list or a silent no-op instead of an exception. Lookups by a column other than id
 * return the first matching row. The room named "ALL BULBS" is special: when it is read by id or
 * by name, its bulb list is replaced with every stored bulb.
 */
package unnamed;

import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.evlaria.home.models.BoltStatus;
import com.evlaria.home.models.Bulb;
import com.evlaria.home.models.Dim;
import com.evlaria.home.models.Position;
import com.evlaria.home.models.Room;
import com.evlaria.home.models.Scene;
import com.evlaria.home.models.Sunrise;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class DatabaseManager {

    /**
     * Created lazily by getInstance; holds the helper that every method goes through.
     */
    private static DatabaseManager instance;
    private DatabaseHelper dbHelper;

    private DatabaseManager() {
    }

    /**
     * Synchronized so concurrent first calls build one instance, and the helper is attached inside
     * the same lock, so no caller gets an instance without it.
     */
    public synchronized static DatabaseManager getInstance() {
        if (instance == null) {
            instance = new DatabaseManager();
            instance.dbHelper = DatabaseHelper.getInstance();
        }
        return instance;
    }

    /**
     * The helper's getDao leaves the id type open; every table here has an Integer id.
     */
    private <T> Dao<T, Integer> dao(Class<T> clazz) throws SQLException {
        return dbHelper.getDao(clazz);
    }

    public void save(Object obj) {
        dbHelper.save(obj);
    }

    /**
     * Runs a query with no WHERE clause, so it returns every row of the given model's table; on a
     * failed query it returns null, not an empty list.
     */
    public List<? extends BaseModel> getAll(Class<? extends BaseModel> clz) {
        List<? extends BaseModel> results = null;
        try {
            results = dao(clz).queryBuilder().query();
        } catch (SQLException e) {
            Log.e(getClass().getName(), "SQL QUERY ERROR", e);
        }
        return results;
    }

    public List<Bulb> getBulbsWithoutRoom() {
        List<Bulb> bulbs = null;
        try {
            QueryBuilder<Bulb, Integer> queryBuilder = dao(Bulb.class).queryBuilder();
            // A bulb with no room has a NULL room_id foreign key column.
            queryBuilder.where().isNull("room_id");
            bulbs = queryBuilder.query();
        } catch (SQLException e) {
            Log.e(getClass().getName(), "SQL QUERY ERROR", e);
        }
        // Unlike getAll, this never returns null: a failed query yields an empty list.
        if (bulbs == null) bulbs = new ArrayList<Bulb>();
        return bulbs;
    }

    public void delete(Object obj) {
        dbHelper.delete(obj);
    }

    /**
     * Unchecked cast of getAll's result, which can be null when the query failed.
     */
    public List<Bulb> getBulbs() {
        return (List<Bulb>) getAll(Bulb.class);
    }

    public List<Room> getRooms() {
        return (List<Room>) getAll(Room.class);
    }

    /**
     * Returns the first room named "ALL BULBS", or null if there is none or the query fails;
     * unlike getRoom and getRoomByName, it does not fill in the room's bulbs.
     */
    public Room getAllBulbsRoom() {
        try {
            QueryBuilder<Room, Integer> queryBuilder = dao(Room.class).queryBuilder();
            queryBuilder.where().eq("name", "ALL BULBS");
            List<Room> rooms = queryBuilder.query();
            if (CollectionUtils.isNotEmpty(rooms)) {
                return rooms.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void savePositions(final List<Position> positions) {
        try {
            final Dao<Position, Integer> dao = dao(Position.class);
            // callBatchTasks runs every create inside one batch call; the second catch is needed
            // because callBatchTasks declares a plain Exception as well as SQLException.
            dao.callBatchTasks(new Callable<Void>() {
                public Void call() throws SQLException {
                    for (Position profile : positions) {
                        // create inserts each position as a new row.
                        dao.create(profile);
                    }
                    return null;
                }
            });
        } catch (SQLException e) {
            Log.e(getClass().getName(), "SQL QUERY ERROR", e);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveScenes(final List<Scene> scenes) {
        try {
            final Dao<Scene, Integer> dao = dao(Scene.class);
            // Same batch pattern as savePositions, inserting each scene as a new row.
            dao.callBatchTasks(new Callable<Void>() {
                public Void call() throws SQLException {
                    for (Scene profile : scenes) {
                        dao.create(profile);
                    }
                    return null;
                }
            });
        } catch (SQLException e) {
            Log.e(getClass().getName(), "SQL QUERY ERROR", e);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateScenes(final List<Scene> scenes) {
        try {
            final Dao<Scene, Integer> dao = dao(Scene.class);
            dao.callBatchTasks(new Callable<Void>() {
                public Void call() throws SQLException {
                    for (Scene profile : scenes) {
                        // update writes each scene over the stored row with the same id.
                        dao.update(profile);
                    }
                    return null;
                }
            });
        } catch (SQLException e) {
            Log.e(getClass().getName(), "SQL QUERY ERROR", e);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Room getRoom(int id) {
        Room room = null;
        try {
            // queryForId returns null when no room has this id, and the special case below is then
            // skipped.
            room =  dao(Room.class).queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // The "ALL BULBS" room is filled with every stored bulb
        if (room != null && "ALL BULBS".equals(room.getName())) {
            // Replaces the room's stored bulbs with the full list from getBulbs, which is null if
            // that query failed.
            room.setStanderBulbs(getBulbs());
        }
        return room;
    }

    public List<Scene> getScenes() {
        List<Scene> scenes = null;
        try {
            QueryBuilder<Scene, Integer> queryBuilder = dao(Scene.class).queryBuilder();
            // false sorts descending, so the scene with the highest id comes first.
            queryBuilder.orderBy("id", false);
            scenes = queryBuilder.query();
        } catch (SQLException e) {
            Log.e(getClass().getName(), "SQL QUERY ERROR", e);
        }
        // A failed query yields an empty list rather than null.
        if (scenes == null) scenes = new ArrayList<Scene>();
        return scenes;
    }

    public Scene getScene(int id) {
        Scene scene = null;
        try {
            scene = dao(Scene.class).queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return scene;
    }

    public Scene getSceneByServerId(String serverId) {
        try {
            QueryBuilder<Scene, Integer> queryBuilder = dao(Scene.class).queryBuilder();
            // If several scenes share a server id, only the first returned is used.
            queryBuilder.where().eq("serverId", serverId);
            List<Scene> scenes = queryBuilder.query();
            if (CollectionUtils.isNotEmpty(scenes)) {
                return scenes.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public Bulb getBulbBySerialNumber(String serialNumber) {
        try {
            QueryBuilder<Bulb, Integer> q = dao(Bulb.class).queryBuilder();

            // Serial numbers are matched exactly; the first matching bulb is returned, or null if
            // there is none.
            q.where().eq("serialNumber", serialNumber);

            List<Bulb> bulbs = q.query();
            if (CollectionUtils.isNotEmpty(bulbs)) {
                return bulbs.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public Room getRoomByServerId(String serverId) {
        try {
            QueryBuilder<Room, Integer> q = dao(Room.class).queryBuilder();

            q.where().eq("serverId", serverId);

            List<Room> rooms = q.query();
            if (CollectionUtils.isNotEmpty(rooms)) {
                return rooms.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public Scene getSceneByName(String sceneName) {
        try {
            QueryBuilder<Scene, Integer> q = dao(Scene.class).queryBuilder();

            q.where().eq("name", sceneName);

            List<Scene> scenes = q.query();
            if (CollectionUtils.isNotEmpty(scenes)) {
                return scenes.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<Scene> getScenesWithoutImage() {
        List<Scene> scenes = null;
        try {
            QueryBuilder<Scene, Integer> queryBuilder = dao(Scene.class).queryBuilder();
            // Only scenes whose nameImageRes is 0, highest id first as in getScenes.
            queryBuilder.where().eq("nameImageRes", 0);
            queryBuilder.orderBy("id", false);
            scenes = queryBuilder.query();
        } catch (SQLException e) {
            Log.e(getClass().getName(), "SQL QUERY ERROR", e);
        }
        if (scenes == null) scenes = new ArrayList<Scene>();
        return scenes;
    }

    public Room getRoomByName(String roomName) {
        Room room = null;
        try {
            QueryBuilder<Room, Integer> q = dao(Room.class).queryBuilder();

            q.where().eq("name", roomName);

            List<Room> rooms = q.query();
            if (CollectionUtils.isNotEmpty(rooms)) {
                room = rooms.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Tests the requested name rather than the loaded room's name; both agree because the
        // query matched on that name, so getRoomByName("ALL BULBS") comes back with every bulb
        // attached.
        if (room != null && "ALL BULBS".equals(roomName)) {
            room.setStanderBulbs(getBulbs());
        }
        return room;
    }

    public Sunrise getSunrise() {
        try {
            // Reads every row but returns only the first; null if the table is empty.
            List<Sunrise> sunrises = dao(Sunrise.class).queryForAll();
            if (CollectionUtils.isNotEmpty(sunrises)) {
                return sunrises.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void resetBulb(String serialNumber) {
        try {
            UpdateBuilder<Bulb, Integer> ub = dao(Bulb.class).updateBuilder();
            // Sets reset to true in the database on every bulb row with this serial number; the
            // count of updated rows is ignored and nothing is returned.
            ub.updateColumnValue("reset", true);
            ub.where().eq("serialNumber", serialNumber);
            ub.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public Bulb getBulbByMacAddress(String macAddress) {
        try {
            QueryBuilder<Bulb, Integer> q = dao(Bulb.class).queryBuilder();
            q.where().eq("macAddress", macAddress);
            List<Bulb> bulbs = q.query();
            if (CollectionUtils.isNotEmpty(bulbs)) {
                return bulbs.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public Dim getDim() {
        try {
            QueryBuilder<Dim, Integer> q = dao(Dim.class).queryBuilder();
            // As with getSunrise, only the first Dim row is used, and null is returned for an
            // empty table.
            List<Dim> dims = q.query();
            if (CollectionUtils.isNotEmpty(dims)) {
                return dims.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public BoltStatus getBoltStatus(String serialNumber) {
        BoltStatus status = null;
        try {
            QueryBuilder<BoltStatus, Integer> q = dao(BoltStatus.class).queryBuilder();
            q.where().eq("serialNumber", serialNumber);
            List<BoltStatus> statuses = q.query();
            if (CollectionUtils.isNotEmpty(statuses)) {
                status = statuses.get(0);
            }
            if (status != null) {
                // applyModelType runs on the loaded status before it is returned, so callers
                // receive it already applied; it is skipped when no row matched.
                status.applyModelType();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return status;
    }
}
