package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evlaria.bolt.BoltDevice;
import com.evlaria.bolt.enums.external.BoltColorMode;
import com.evlaria.bolt.struct.external.RGB;
import com.evlaria.home.models.Bulb;
import com.evlaria.standin.AppHost;
import com.evlaria.standin.StandInBulb;
import com.squareup.otto.Subscribe;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The scan and auto-connect pipeline and the commands sent through it, on stand-in bulbs. */
@RunWith(RobolectricTestRunner.class)
public class BoltCommunicatorTest {

    private final StandInBulb one = AppHost.bulb(1);
    /**
     * Its name and the first two firmware strings are checked later as the scanned name, image A
     * and image B versions; "3.9.0" is also expected as the stored bulb's firmware.
     */
    private final StandInBulb two = AppHost.bulb(2).setName("Desk").setFirmware("1.0.3", "3.9.0", false);
    private BoltCommunicator bolts;
    /**
     * Null until a scan finishes; the scan test polls for it becoming non-null.
     */
    private Map<String, BoltDeviceState2> scanned;
    /**
     * Collects every non-scan event in arrival order; last reads and clears it.
     */
    private final List<Object> events = new ArrayList<>();

    @Subscribe
    public void onScanFinished(DeviceRequestMaps event) {
        scanned = event.getRequests();
    }

    /**
     * Otto dispatches by the parameter type, so these handlers differ only in which event class
     * they append.
     */
    @Subscribe
    public void onSunriseSet(DeviceRequestOutcome event) {
        events.add(event);
    }

    @Subscribe
    public void onSunriseStatus(DeviceRequestFlags event) {
        events.add(event);
    }

    @Subscribe
    public void onSunriseIds(DeviceDataResponse event) {
        events.add(event);
    }

    @Subscribe
    public void onSunriseRemoved(DeviceRequestResult event) {
        events.add(event);
    }

    @Subscribe
    public void onColourSet(DeviceStatusUpdate event) {
        events.add(event);
    }

    @Subscribe
    public void onBulbsChecked(BulbScanResult event) {
        events.add(event);
    }

    @Before
    public void setUp() throws Exception {
        AppHost.start(one, two);
        AppHost.signIn("a@b.c");
        bolts = BoltCommunicator.getInstance();
        AppBus.INSTANCE.register(this);
    }

    @After
    public void tearDown() {
        AppBus.INSTANCE.unregister(this);
    }

    /** Starts a scan and waits until the bulb's connection pipeline finished; returns its device. */
    private BoltDevice connected(StandInBulb bulb) {
        assertTrue(bolts.startScan("Manual"));
        // The phase is looked up by the bulb's address, polled for up to 10 s until it equals 66,
        // while the device is then fetched by serial number.
        assertTrue("not connected", AppHost.until(() -> bolts.getSessionPhase(bulb.getAddress()) == 66, 10000));
        return bolts.getConnectedDevice(bulb.getSerialNumber());
    }

    /** The last event of a type posted so far, after waiting for one. */
    private <T> T last(Class<T> type) {
        // Waits up to 5 s until at least one event of the type has arrived.
        assertTrue("no " + type.getSimpleName(), AppHost.until(() -> events.stream().anyMatch(type::isInstance), 5000));
        T found = null;
        // Keeps the last match in arrival order; with events [A1, B, A2] it returns A2.
        for (Object event : events) {
            found = type.isInstance(event) ? type.cast(event) : found;
        }
        // Clears every collected event, not only the matched type, so the next call sees only
        // newer events.
        events.clear();
        return found;
    }

    @Test
    public void scanConnectsEachBulbReportsTheSessionAndLinksTheBulbs() {
        assertTrue(bolts.startScan("Manual"));
        // A manual scan lasts 10 s of real time before the session ends.
        assertTrue("scan did not finish", AppHost.until(() -> scanned != null, 30000));
        // The map is keyed by serial number and must hold both bulbs.
        assertEquals(2, scanned.size());
        for (StandInBulb bulb : new StandInBulb[]{one, two}) {
            assertTrue(bulb.isConnected());
            BoltDeviceState2 info = scanned.get(bulb.getSerialNumber());
            assertEquals(bulb.getAddress(), info.getAddress());
            assertEquals(bulb.getName(), info.getName());
            assertEquals(bulb.getImageAVersion(), info.getImageAFirmwareVersion());
            assertEquals(bulb.getImageBVersion(), info.getImageBFirmwareVersion());
            assertNotNull(bolts.getConnectedDevice(bulb.getSerialNumber()));
            // Each connected bulb's status reports brightness 100.
            assertEquals(100, bolts.getStatus(bulb.getSerialNumber()).getBrightness());
        }
        BoltDeviceState2 first = scanned.get(one.getSerialNumber());
        assertEquals(BoltColorMode.TEMPERATURE, first.getColorMode());
        assertEquals(2700, first.getColorTemperature());
        assertEquals(100, first.getBrightness());

        // Waits until the server has exactly one log entry of kind "scan".
        assertTrue(AppHost.until(() -> AppHost.server.logs("scan").size() == 1, 5000));
        @SuppressWarnings("unchecked")
        Map<String, Object> data = (Map<String, Object>) AppHost.server.logs("scan").get(0).get("data");
        assertEquals(true, AppHost.server.logs("scan").get(0).get("is_successful"));
        assertEquals("Manual", data.get("scanningMode"));
        assertEquals(2, ((Number) data.get("connectedBolts")).intValue());
        // bolts_info is a JSON string, so the name is matched as text.
        assertTrue(((String) data.get("bolts_info")).contains("\"name\":\"Desk\""));

        // Home hands the scan result on as it does on DeviceRequestMaps.
        HomeView view = (HomeView) Proxy.newProxyInstance(HomeView.class.getClassLoader(),
                new Class<?>[]{HomeView.class}, (proxy, method, args) -> null);
        // Starts from an empty map of stored bulbs, so both scanned bulbs count as updated.
        new HomeScreenController(view, DatabaseManager.getInstance()).startRoomSync(scanned,
                new HashMap<String, Bulb>(), bolts.getBoltInfoMap(), RoomManager.getInstance().createAllBulbsRoom());
        assertEquals(2, last(BulbScanResult.class).getUpdatedBulbs().size());
        // Linking runs after the event, so the test polls until both stored bulbs carry a server
        // id.
        assertTrue("not linked", AppHost.until(() -> DatabaseManager.getInstance().getBulbs().stream()
                .filter(b -> b.getServerId() != null).count() == 2, 5000));
        Bulb desk = DatabaseManager.getInstance().getBulbBySerialNumber(two.getSerialNumber());
        assertEquals("Desk", desk.getName());
        assertEquals(two.getAddress(), desk.getMacAddress());
        assertEquals("3.9.0", desk.getFwVersion());
    }

    @Test
    public void colourReachesTheBulb() {
        BoltDevice device = connected(one);
        // Drops the events raised while connecting so last sees only the colour result.
        events.clear();
        bolts.setRgbColor(device, new RGB((short) 255, (short) 40, (short) 0), (byte) 60, 0);
        DeviceStatusUpdate done = last(DeviceStatusUpdate.class);
        assertTrue(done.isSuccess());
        assertEquals(BoltColorMode.RGB, done.getStatus().getColorMode());
        assertArrayEquals(new int[]{255, 40, 0}, one.getColor());
        assertEquals(60, one.getBrightness());
    }

    @Test
    public void sunriseIsSetReadAndRemovedOnABulb() {
        BoltDevice device = connected(one);
        SunriseManager sunrise = SunriseManager.getInstance();

        // The order matters: status and the id list are read while the sunrise set here exists,
        // and removal comes last so the bulb must end with no sunrise playing and no schedulers.
        sunrise.startSunriseOnBolt(device);
        assertTrue(last(DeviceRequestOutcome.class).isSuccess());
        assertTrue(one.isSunrisePlaying());

        sunrise.getStatusSunriseOnBolt(device);
        DeviceRequestFlags status = last(DeviceRequestFlags.class);
        assertTrue(status.isSuccess());
        assertTrue(status.isRetry());

        sunrise.getListIdSunriseOnBolt(device);
        DeviceDataResponse ids = last(DeviceDataResponse.class);
        assertTrue(ids.isSuccess());
        // Exactly one id is listed after the single sunrise is set.
        assertEquals(1, ids.getData().length);

        sunrise.removeSunriseOnBolt(device);
        assertTrue(last(DeviceRequestResult.class).isSuccess());
        assertFalse(one.isSunrisePlaying());
        assertTrue(one.getSchedulers().isEmpty());
    }
}
