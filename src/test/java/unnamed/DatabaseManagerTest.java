/*
 * Checks that DatabaseManager stores and reads back users, scenes with positions, rooms and bulbs,
 * sunrise, dim, bulb status and failed requests. It also checks that Logger2 can copy the database
 * file and that a version 5 schema is brought to version 6. Each test works on the DatabaseManager
 * singleton fetched in openDatabase; the upgrade test replaces both singletons through reflection
 * so the helper reopens the altered file.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.SparseArray;

import com.evlaria.bolt.enums.external.BoltColorMode;
import com.evlaria.bolt.struct.external.RGB;
import com.evlaria.home.models.BoltStatus;
import com.evlaria.home.models.Bulb;
import com.evlaria.home.models.Dim;
import com.evlaria.home.models.FailedPostRequest;
import com.evlaria.home.models.Position;
import com.evlaria.home.models.Room;
import com.evlaria.home.models.Scene;
import com.evlaria.home.models.Sunrise;
import com.evlaria.home.models.User;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

public class DatabaseManagerTest extends ServerTestBase {
    private DatabaseManager db;

    @Before
    public void openDatabase() {
        db = DatabaseManager.getInstance();
    }

    /**
     * A bulb with only a serial number and a room, which may be null for a bulb without a room.
     */
    private static Bulb bulb(String serial, Room room) {
        Bulb bulb = new Bulb();
        bulb.setSerialNumber(serial);
        bulb.setRoom(room);
        return bulb;
    }

    @Test
    public void userStaysUntilLogout() {
        User.login("amy@example.com", "token-1");
        User stored = (User) db.getAll(User.class).get(0);
        assertEquals("token-1", stored.getAuthToken());
        assertNotNull(stored.getLocalId());
        // A second login for the same address must leave one user row rather than add another.
        User.login("amy@example.com", "token-2");
        assertEquals(1, db.getAll(User.class).size());
        User.logout();
        assertNull(User.currentUser);
        assertTrue(db.getAll(User.class).isEmpty());
    }

    @Test
    public void scenesWithPositions() {
        SceneManager scenes = SceneManager.getInstance(db);
        // Twelve scenes exist before any custom scene is added; the same count must remain after
        // the custom one is deleted.
        assertEquals(12, scenes.getScenes().size());
        Scene custom = scenes.createScene(1, "Party");
        scenes.saveScene(custom);
        Position position = Scene.toPosition(new com.evlaria.home.models.Color());
        position.setRgb(new int[]{1, 2, 3});
        position.setScene(custom);
        // The position is saved apart from the scene and must come back through getScene's
        // positions.
        db.savePositions(Arrays.asList(position));
        Scene loaded = db.getScene(custom.getId());
        assertEquals("Party", loaded.getName());
        assertArrayEquals(new int[]{1, 2, 3}, loaded.getStanderPositions().get(0).getRgb());
        // The new custom scene is the only scene counted by getScenesWithoutImage.
        assertEquals(1, db.getScenesWithoutImage().size());
        // The scene's positions are deleted before the scene row itself.
        scenes.deleteScenePositions(loaded);
        db.delete(loaded);
        assertNull(db.getScene(custom.getId()));
        assertEquals(12, db.getScenes().size());
    }

    @Test
    public void roomsAndBulbs() {
        Room kitchen = new Room();
        kitchen.setName("Kitchen");
        kitchen.setServerId("room-1");
        db.save(kitchen);
        Room all = new Room();
        all.setName(Room.ALL_BULBS);
        db.save(all);
        Bulb lamp = bulb("A1", kitchen);
        lamp.setMacAddress("00:11");
        db.save(lamp);
        db.save(bulb("B2", null));
        // The serial number is unique: a second row with it is not stored.
        db.save(bulb("B2", null));

        assertEquals("A1", db.getRoomByServerId("room-1").getBulbs().iterator().next().getSerialNumber());
        assertEquals("Kitchen", db.getBulbBySerialNumber("A1").getRoom().getName());
        assertEquals("B2", db.getBulbsWithoutRoom().get(0).getSerialNumber());
        // The all-bulbs room reports both bulbs, A1 and B2, though neither was assigned to it.
        assertEquals(2, db.getRoom(all.getId()).getStanderBulbs().size());
        assertEquals(2, db.getRoomByName(Room.ALL_BULBS).getStanderBulbs().size());
        assertEquals(all.getId(), db.getAllBulbsRoom().getId());
        // The reset is made by serial number and read back by MAC address, so both lookups must
        // reach the same row.
        db.resetBulb("A1");
        assertTrue(db.getBulbByMacAddress("00:11").isReset());

        db.delete(lamp);
        db.delete(kitchen);
        // What remains is B2 and the all-bulbs room.
        assertEquals(1, db.getBulbs().size());
        assertEquals(1, db.getRooms().size());
    }

    @Test
    public void sunriseDimBoltStatusAndFailedRequests() {
        Room bedroom = new Room();
        bedroom.setName("Bedroom");
        db.save(bedroom);
        Sunrise sunrise = new Sunrise();
        sunrise.setRoom(bedroom);
        // 7 × 3600 = 25200 seconds.
        sunrise.setStartAlarmSeconds(7 * 3600);
        SparseArray<Boolean> days = new SparseArray<>();
        days.put(1, true);
        sunrise.setWeekDays(days);
        db.save(sunrise);
        Sunrise loaded = db.getSunrise();
        assertEquals("Bedroom", loaded.getRoom().getName());
        assertTrue(loaded.getWeekDays().get(1));
        // A day that was never set reads back as Boolean.FALSE, not null.
        assertEquals(Boolean.FALSE, loaded.getWeekDays().get(2));

        Dim dim = new Dim();
        dim.setDuration(900);
        db.save(dim);
        assertEquals(900, db.getDim().getDuration());

        BoltStatus status = new BoltStatus("A1", (byte) 80, BoltColorMode.RGB, (short) 0, new RGB((short) 10, (short) 20, (short) 30));
        // storeColorState is called before save, and the RGB values must survive the round trip.
        status.storeColorState();
        db.save(status);
        BoltStatus read = db.getBoltStatus("A1");
        assertEquals(BoltColorMode.RGB, read.getColorMode());
        assertEquals(20, read.getRgbColor().getG());

        db.save(new FailedPostRequest("http://127.0.0.1/x", "{}", 1));
        assertEquals("{}", ((FailedPostRequest) db.getAll(FailedPostRequest.class).get(0)).getBody());

        db.delete(loaded);
        db.delete(db.getDim());
        db.delete(read);
        assertNull(db.getSunrise());
        assertNull(db.getDim());
        assertNull(db.getBoltStatus("A1"));
    }

    @Test
    public void feedbackGetsACopyOfTheDatabase() throws Exception {
        // External storage is marked mounted so the database copy can be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A row is saved first so the database holds data before it is copied.
        db.save(new Dim());
        File copy = Logger2.getInstance().getDatabaseFile();
        assertTrue(copy.length() > 0);
    }

    @Test
    public void upgradeFromVersion5AddsDimTableAndMacAddress() throws Exception {
        // Turns the current schema back into version 5 by dropping the dim table and the bulbs
        // macAddress column.
        SQLiteDatabase old = DatabaseHelper.getInstance().getWritableDatabase();
        old.execSQL("DROP TABLE dim");
        old.execSQL("ALTER TABLE bulbs DROP COLUMN macAddress");
        old.setVersion(5);
        // Closes the helper and clears both static instance fields, so the next getInstance opens
        // the file anew and runs the upgrade.
        DatabaseHelper.getInstance().close();
        for (Class<?> c : new Class<?>[]{DatabaseHelper.class, DatabaseManager.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }

        DatabaseManager upgraded = DatabaseManager.getInstance();
        assertNull(upgraded.getDim());
        Dim dim = new Dim();
        upgraded.save(dim);
        assertNotNull(upgraded.getDim());
        Bulb bulb = bulb("C3", null);
        bulb.setMacAddress("AA:BB");
        upgraded.save(bulb);
        assertEquals("C3", upgraded.getBulbByMacAddress("AA:BB").getSerialNumber());
        // The upgrade ends at version 6, with the dim table and the macAddress column usable
        // again.
        assertEquals(6, DatabaseHelper.getInstance().getReadableDatabase().getVersion());
    }
}
