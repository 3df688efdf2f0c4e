/*
 * Exercises the scene, room and bulb requests of ApiRequests against the test server from
 * ServerTestBase, signing in first and chaining calls through ok. Scenes are created, renamed,
 * given an image, listed, stored locally through SceneManager and deleted. Rooms receive and lose
 * bulbs and take built-in scenes. Bulb ownership is checked across two users, then bulbs are
 * linked, renamed and unlinked. Each list call reads the server's state back, so the later
 * assertions depend on the order of the earlier calls.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.evlaria.home.models.Bulb;
import com.evlaria.home.models.Color;
import com.evlaria.home.models.Room;
import com.evlaria.home.models.Scene;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import server.HomeServer;

public class HomeRequestsTest extends ServerTestBase {
    /**
     * A bulb with only a serial number and firmware; an empty or null firmware is also sent by the
     * tests.
     */
    private static Bulb bulb(String serial, String firmware) {
        Bulb bulb = new Bulb();
        bulb.setSerialNumber(serial);
        bulb.setFwVersion(firmware);
        return bulb;
    }

    /**
     * Builds a map from alternating keys and values; fields("id", "x", "name", "y") gives {id=x,
     * name=y}. An odd count of arguments throws at the last key.
     */
    private static Map<String, Object> fields(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * Asserts that exactly one room exists and returns its serial list in the order the server
     * keeps.
     */
    private List<String> serialsInOnlyRoom() {
        RoomRequest list = ok(RoomRequest.class, cb -> ApiRequests.HomeRequests.listRooms(cb));
        assertEquals(1, list.roomList.size());
        return list.roomList.get(0).getBulbUUIDList();
    }

    @Test
    public void scenesCreateUpdateUploadImageListDelete() throws Exception {
        signIn("sue@example.com");
        Scene scene = new Scene();
        scene.setName("Reading");
        scene.setBrightness(70);
        scene.setPictureScene(true);
        Color color = new Color();
        color.setBulbId("A1");
        color.setColor(0x336699);
        color.setxPositionRatio(0.25f);
        color.setyPositionRatio(0.5f);
        scene.setColors(Arrays.asList(color));
        // The request object keeps the same Scene instance it sent, and the server assigns an id
        // longer than three characters.
        SceneRequest created = ok(SceneRequest.class, cb -> ApiRequests.HomeRequests.createScene(scene, cb));
        assertTrue(created.sceneId.length() > 3);
        assertTrue(created.scene == scene);
        // The server id must be on the scene before the image upload below.
        scene.setServerId(created.sceneId);

        ok(SceneRequest.class, cb -> ApiRequests.HomeRequests.updateScene(fields("id", created.sceneId, "name", "Evening"), cb));
        // A few bytes framed by the JPEG start and end markers, sent as Base64 and expected back
        // unchanged from the scene's image URL.
        byte[] jpeg = {(byte) 0xff, (byte) 0xd8, 1, 2, 3, 4, 5, (byte) 0xff, (byte) 0xd9};
        scene.setBackgroundImage(Base64.encodeToString(jpeg, Base64.DEFAULT));
        ok(SceneRequest.class, cb -> ApiRequests.HomeRequests.uploadSceneImage(scene, cb));

        List<Scene> scenes = ok(SceneRequest.class, cb -> ApiRequests.HomeRequests.listScenes(cb)).sceneList;
        assertEquals(1, scenes.size());
        Scene listed = scenes.get(0);
        assertEquals("Evening", listed.getName());
        assertEquals(70, listed.getBrightness());
        assertEquals(0x336699, listed.getColors().get(0).getColor());
        try (InputStream in = new URL(listed.getImageUrl()).openStream()) {
            assertArrayEquals(jpeg, in.readAllBytes());
        }
        // The app stores the listed scenes with their colours as positions.
        SceneManager.getInstance(DatabaseManager.getInstance()).saveScenes(scenes);
        Scene stored = DatabaseManager.getInstance().getSceneByServerId(created.sceneId);
        // A scene stored from the server list gets type 0, and its colour's bulb id becomes the
        // position's serial number.
        assertEquals(0, stored.getType());
        assertEquals("A1", stored.getStanderPositions().get(0).getBulbSerialNumber());

        ok(SceneRequest.class, cb -> ApiRequests.HomeRequests.deleteScene(created.sceneId, cb));
        assertTrue(ok(SceneRequest.class, cb -> ApiRequests.HomeRequests.listScenes(cb)).sceneList.isEmpty());
    }

    @Test
    public void roomsCreateUpdateMoveBulbsDelete() {
        signIn("ray@example.com");
        // Both bulbs must be linked to the account before they can be placed in a room.
        ok(BulbRequest.class, cb -> ApiRequests.home.batchLinkBulbs(Arrays.asList(bulb("A1", null), bulb("B2", null)), cb));
        Room room = new Room();
        room.setName("Kitchen");
        room.setBulbUUIDList(new ArrayList<>(Arrays.asList("A1")));
        RoomRequest created = ok(RoomRequest.class, cb -> ApiRequests.HomeRequests.createRoom(room, cb));
        String roomId = created.roomId;
        assertEquals(Arrays.asList("A1"), serialsInOnlyRoom());

        // Moves B2 from no room (empty source) into the room.
        ok(RoomRequest.class, cb -> ApiRequests.HomeRequests.moveBulbsToRoom(Arrays.asList("B2"), "", roomId, cb));
        assertEquals(Arrays.asList("A1", "B2"), serialsInOnlyRoom());
        // Moves A1 out of the room with a single-space target, leaving only B2.
        ok(RoomRequest.class, cb -> ApiRequests.HomeRequests.moveBulbsToRoom(Arrays.asList("A1"), roomId, " ", cb));
        assertEquals(Arrays.asList("B2"), serialsInOnlyRoom());

        // A built-in scene travels as its number and must come back as the same scene.
        SceneManager scenes = SceneManager.getInstance(DatabaseManager.getInstance());
        for (Scene builtIn : scenes.getScenes()) {
            // Each built-in scene is sent by its identifier, and findScene must map the listed
            // scene id back to a scene of the same name.
            ok(RoomRequest.class, cb -> ApiRequests.HomeRequests.updateRoom(fields("id", roomId, "name", "Den", "scene_id", builtIn.getIdentifier()), cb));
            Room listed = ok(RoomRequest.class, cb -> ApiRequests.HomeRequests.listRooms(cb)).roomList.get(0);
            assertEquals("Den", listed.getName());
            assertEquals(builtIn.getName(), scenes.findScene(listed.getSceneId()).getName());
        }

        ok(RoomRequest.class, cb -> ApiRequests.HomeRequests.moveBulbsToRoom(Arrays.asList("A1"), "", roomId, cb));
        // An empty target takes B2 out of the room, leaving only A1, which was moved back in the
        // line above.
        ok(RoomRequest.class, cb -> ApiRequests.homeRequests.moveBulbToRoom("B2", "", cb));
        assertEquals(Arrays.asList("A1"), serialsInOnlyRoom());
        ok(RoomRequest.class, cb -> ApiRequests.HomeRequests.deleteRoom(roomId, cb));
        assertTrue(ok(RoomRequest.class, cb -> ApiRequests.HomeRequests.listRooms(cb)).roomList.isEmpty());
        // Deleting the room clears the room id of the bulb that was still in it.
        assertNull(ok(BulbRequest.class, cb -> ApiRequests.HomeRequests.listBulbs(cb)).bulbList.get(0).getRoomId());
    }

    @Test
    public void bulbsCheckLinkListUpdateUnlink() {
        // C3 is linked under another account first, so it reads as taken for the user signed in
        // next.
        server.createUser("other@example.com", "secret1");
        signIn("other@example.com");
        ok(BulbRequest.class, cb -> ApiRequests.home.batchLinkBulbs(Arrays.asList(bulb("C3", null)), cb));
        signIn("liz@example.com");

        // Statuses come back in request order: A1 is free and C3 belongs to someone else.
        List<Bulb> statuses = ok(BulbRequest.class, cb -> ApiRequests.homeRequests.batchCheckStatus(new String[]{"A1", "C3"}, cb)).statusList;
        assertEquals("A1", statuses.get(0).getSerialNumber());
        assertEquals(HomeServer.BULB_FREE, statuses.get(0).getBelongStatus());
        assertEquals(HomeServer.BULB_TAKEN, statuses.get(1).getBelongStatus());

        // Links A1 with a firmware version and B2 with an empty one; one server id is returned per
        // bulb, in order.
        List<String> ids = ok(BulbRequest.class, cb -> ApiRequests.homeRequests.batchLinkBulbs(Arrays.asList(bulb("A1", "3.8.1"), bulb("B2", "")), cb)).idList;
        assertEquals(2, ids.size());
        ok(BulbRequest.class, cb -> ApiRequests.homeRequests.updateBulb(fields("id", ids.get(0), "name", "Desk lamp"), cb));
        List<Bulb> mine = ok(BulbRequest.class, cb -> ApiRequests.HomeRequests.listBulbs(cb)).bulbList;
        assertEquals(ids.get(0), mine.get(0).getServerId());
        assertEquals("Desk lamp", mine.get(0).getName());
        assertEquals(HomeServer.BULB_MINE, mine.get(1).getBelongStatus());

        // Unlinking A1 leaves one bulb on the account and makes A1 free again.
        ok(BulbRequest.class, cb -> ApiRequests.homeRequests.unlinkBulb(ids.get(0), cb));
        assertEquals(1, ok(BulbRequest.class, cb -> ApiRequests.HomeRequests.listBulbs(cb)).bulbList.size());
        assertEquals(HomeServer.BULB_FREE,
                ok(BulbRequest.class, cb -> ApiRequests.HomeRequests.batchCheckStatus(new String[]{"A1"}, cb)).statusList.get(0).getBelongStatus());
    }
}
