package com.evlaria.bolt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evlaria.bolt.enums.external.BoltDeviceState;
import com.evlaria.standin.BulbRange;
import com.evlaria.standin.StandInBulb;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class ConnectionJobsTest extends BoltTestBase {

    @Test
    public void connectAndPrepare() throws Exception {
        BoltDevice device = discover(bulb);
        ok(device::connect);
        assertEquals(BoltDeviceState.CONNECTED, device.getState());
        assertTrue(bulb.isConnected());
        ok(device::prepare);
        assertEquals(BoltDeviceState.READY, device.getState());
        ok(cb -> device.switchBulb(false, cb));
        assertFalse(bulb.isOn());
    }
}
