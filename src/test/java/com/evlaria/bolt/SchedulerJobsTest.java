/*
 * Checks scheduler jobs on the device that ready returns for bulb. One test covers a sunrise run:
 * its status, then stopping it. The other creates an RGB scheduler and a light-show scheduler,
 * then reads them back, changes their times, lists them and removes one. Each device call takes a
 * callback; ok takes a lambda that hands that callback to the call and returns the result as a map
 * keyed by BoltDeviceActionKeys, and run is used where a call must end in FAILED. Within a test
 * the steps depend on each other, because ids returned when schedulers are created feed the later
 * reads, updates and removal.
 */
package com.evlaria.bolt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.evlaria.bolt.enums.external.BoltDeviceActionKeys;
import com.evlaria.bolt.enums.external.BoltDeviceActionResult;
import com.evlaria.bolt.enums.external.BoltLightShowDirection;
import com.evlaria.bolt.enums.external.BoltScheduleMode;
import com.evlaria.bolt.struct.external.LIGHTSHOW;
import com.evlaria.bolt.struct.external.RGB;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class SchedulerJobsTest extends BoltTestBase {
    private BoltDevice device;

    /**
     * JUnit runs this before every test method, so each test works on the device that ready
     * returns for bulb.
     */
    @Before
    public void connect() throws Exception {
        device = ready(bulb);
    }

    @Test
    public void sunrise() throws Exception {
        // The test expects id 1 here, boxed as a Byte: assertEquals compares objects, so an
        // Integer 1 would not match.
        Object id = ok(cb -> device.setSchedulerSunrise(600, 900, cb)).get(BoltDeviceActionKeys.SCHEDULER_ID);
        assertEquals((byte) 1, id);
        Map<BoltDeviceActionKeys, Object> status = ok(device::getSunriseStatus);
        assertEquals(true, status.get(BoltDeviceActionKeys.IS_PLAYING));
        // 600 and 900 come back as the remaining and sunrise times, in the order they were passed
        // to setSchedulerSunrise.
        assertEquals(600, status.get(BoltDeviceActionKeys.REMAINING_TIME));
        assertEquals(900, status.get(BoltDeviceActionKeys.SUNRISE_TIME));
        ok(device::stopSunrise);
        // After stopSunrise, the same status call must report that the sunrise is no longer
        // playing.
        assertEquals(false, ok(device::getSunriseStatus).get(BoltDeviceActionKeys.IS_PLAYING));
    }

    @Test
    public void schedulers() throws Exception {
        RGB red = new RGB((short) 255, (short) 0, (short) 0);
        // Brightness 50, remaining time 120 and repeat time 3600 are read back unchanged below;
        // the cast to Byte unboxes the id so it can be passed to later calls as a byte.
        byte rgbId = (Byte) ok(cb -> device.setScheduler(red, (byte) 50, 120, 3600, cb))
                .get(BoltDeviceActionKeys.SCHEDULER_ID);
        LIGHTSHOW show = new LIGHTSHOW(red, red, red, BoltLightShowDirection.REVERSE, true,
                (short) 9, (short) 40, (byte) 40);
        // Light-show scheduler with remaining time 60 and repeat time 0; the id list check below
        // expects its id after rgbId.
        byte showId = (Byte) ok(cb -> device.setScheduler(show, 60, 0, cb)).get(BoltDeviceActionKeys.SCHEDULER_ID);

        Map<BoltDeviceActionKeys, Object> data = ok(cb -> device.getScheduler(rgbId, cb));
        assertEquals(BoltScheduleMode.RGB, data.get(BoltDeviceActionKeys.MODE));
        // The configs are compared by their toBytes form, so the check does not rest on object
        // identity.
        assertArrayEquals(red.toBytes(), ((RGB) data.get(BoltDeviceActionKeys.SCHEDULER_CONFIG)).toBytes());
        assertEquals((byte) 50, data.get(BoltDeviceActionKeys.BRIGHTNESS));
        assertEquals(120, data.get(BoltDeviceActionKeys.REMAINING_TIME));
        assertEquals(3600, data.get(BoltDeviceActionKeys.REPEAT_TIME));
        data = ok(cb -> device.getScheduler(showId, cb));
        assertArrayEquals(show.toBytes(), ((LIGHTSHOW) data.get(BoltDeviceActionKeys.SCHEDULER_CONFIG)).toBytes());

        // Each update changes one field; the re-read checks that 300 and 7200 replaced 120 and
        // 3600.
        ok(cb -> device.updateSchedulerTime(rgbId, 300, cb));
        ok(cb -> device.updateSchedulerRepeatTime(rgbId, 7200, cb));
        data = ok(cb -> device.getScheduler(rgbId, cb));
        assertEquals(300, data.get(BoltDeviceActionKeys.REMAINING_TIME));
        assertEquals(7200, data.get(BoltDeviceActionKeys.REPEAT_TIME));

        // Ids come back as a byte array in creation order, rgbId first.
        assertArrayEquals(new byte[] {rgbId, showId},
                (byte[]) ok(device::getListSchedulerId).get(BoltDeviceActionKeys.LIST_SCHEDULER_ID));
        ok(cb -> device.removeScheduler(rgbId, cb));
        // A removed id can no longer be read, so the call must end in FAILED, and only showId
        // stays listed.
        run(BoltDeviceActionResult.FAILED, cb -> device.getScheduler(rgbId, cb));
        assertArrayEquals(new byte[] {showId},
                (byte[]) ok(device::getListSchedulerId).get(BoltDeviceActionKeys.LIST_SCHEDULER_ID));
    }
}
