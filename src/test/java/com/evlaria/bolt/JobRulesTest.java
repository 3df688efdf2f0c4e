/*
 * Tests the rules the SDK applies before running a job: the device state it must be in, the
 * firmware version a command needs, and how long it waits for a reply that never comes.
 */
package com.evlaria.bolt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evlaria.bolt.enums.external.BoltDeviceActionResult;
import com.evlaria.bolt.enums.external.BoltDeviceState;
import com.evlaria.bolt.listener.external.BoltDeviceActionCallback;
import com.evlaria.standin.BulbRange;
import com.evlaria.standin.StandInBulb;

import org.junit.Test;

public class JobRulesTest extends BoltTestBase {
    private final BoltDeviceActionCallback ignore = (d, r, data) -> {};

    @Test
    public void actionsAreRefusedInTheWrongState() throws Exception {
        BoltDevice device = discover(bulb);
        // A discovered but unconnected device refuses prepare and switchBulb by returning false.
        assertFalse(device.prepare(ignore));
        assertFalse(device.switchBulb(true, ignore));
        ok(device::connect);
        // Once connected, a second connect and a colour read before prepare are refused, and after
        // prepare another prepare is refused too; none of the refusals moves the device out of
        // READY.
        assertFalse(device.connect(ignore));
        assertFalse(device.getColorStatus(ignore));
        ok(device::prepare);
        assertFalse(device.prepare(ignore));
        assertEquals(BoltDeviceState.READY, device.getState());
    }

    @Test
    public void commandsNeedRecentEnoughFirmware() throws Exception {
        // With image B at 3.7.9 the candle effect is UNSUPPORTED but getAllInfo runs; at 3.7.5
        // getAllInfo and setPinCode are UNSUPPORTED too, and the device stays READY.
        bulb.setFirmware("1.0.2", "3.7.9", false);
        StandInBulb older = new StandInBulb("C4:BE:84:00:00:02", "a1:b2:c3:00:00:02")
                .setFirmware("1.0.2", "3.7.5", false);
        BulbRange.put(older);
        BoltDevice device = ready(bulb);
        run(BoltDeviceActionResult.UNSUPPORTED, device::playCandleEffect);
        ok(device::getAllInfo);
        BoltDevice old = ready(older);
        run(BoltDeviceActionResult.UNSUPPORTED, old::getAllInfo);
        run(BoltDeviceActionResult.UNSUPPORTED, cb -> old.setPinCode("1234", cb));
        assertEquals(BoltDeviceState.READY, old.getState());
    }

    @Test
    public void aReplyThatNeverComesTimesOut() throws Exception {
        BoltDevice device = ready(bulb);
        bulb.setAnswering(false);
        long start = System.currentTimeMillis();
        run(BoltDeviceActionResult.TIME_OUT, device::getColorStatus);
        // TIME_OUT arrives no earlier than nine seconds after the call and leaves the device
        // READY.
        assertTrue(System.currentTimeMillis() - start >= 9000);
        assertEquals(BoltDeviceState.READY, device.getState());
    }
}
