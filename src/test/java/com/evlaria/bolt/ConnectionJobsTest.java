/*
 * Tests scanning, connecting, preparing, disconnecting, link loss and signal reads against
 * StandInBulbs in BulbRange, each test starting from the single bulb BoltTestBase puts in range.
 */
package com.evlaria.bolt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evlaria.bolt.enums.external.BoltDeviceState;
import com.evlaria.bolt.listener.external.BoltAdapterCallback;
import com.evlaria.standin.BulbRange;
import com.evlaria.standin.StandInBulb;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ConnectionJobsTest extends BoltTestBase {

    @Test
    public void scanFindsEveryBulbInRange() throws Exception {
        // A second bulb with its own signal strength, -70, so the scan must report both bulbs with
        // their separate values.
        StandInBulb second = new StandInBulb("C4:BE:84:00:00:02", "a1:b2:c3:00:00:02").setRssi(-70);
        BulbRange.put(second);
        final Map<String, Integer> seen = new ConcurrentHashMap<>();
        final CountDownLatch both = new CountDownLatch(2);
        BoltAdapter adapter = BoltAdapter.getBoltAdapter();
        assertTrue(adapter.isEnabled());
        adapter.setCallback(new BoltAdapterCallback() {
            @Override
            public void onDiscovered(BoltDevice device, int rssi) {
                // put returns null only the first time an address is seen, so repeated reports of
                // one bulb count the latch down once, and it opens only when both addresses have
                // appeared.
                if (seen.put(device.getAddress(), rssi) == null) {
                    both.countDown();
                }
            }

            @Override
            public void onDidStopScanningUnexpectedly() {}

            @Override
            public void onBluetoothStateChanged(int state) {}
        });
        assertTrue(adapter.startScan());
        assertTrue(adapter.isScanning());
        assertTrue(await(both, 5000));
        adapter.stopScan();
        assertFalse(adapter.isScanning());
        // The base bulb had no setRssi call, so -60 is the value it reports without one.
        assertEquals(Integer.valueOf(-60), seen.get(bulb.getAddress()));
        assertEquals(Integer.valueOf(-70), seen.get(second.getAddress()));
    }

    @Test
    public void connectAndPrepare() throws Exception {
        BoltDevice device = discover(bulb);
        ok(device::connect);
        assertEquals(BoltDeviceState.CONNECTED, device.getState());
        assertTrue(bulb.isConnected());
        ok(device::prepare);
        assertEquals(BoltDeviceState.READY, device.getState());
    }

    @Test
    public void disconnectClosesTheLink() throws Exception {
        BoltDevice device = ready(bulb);
        device.disconnect();
        // The state changes as soon as disconnect returns, while the bulb's side of the link may
        // close later; the loop polls up to 100 times 20 ms, two seconds in all.
        assertEquals(BoltDeviceState.DISCONNECTED, device.getState());
        for (int i = 0; i < 100 && bulb.isConnected(); i++) {
            Thread.sleep(20);
        }
        assertFalse(bulb.isConnected());

        // a connect asked for right after a disconnect is not undone by that disconnect
        ok(device::connect);
        device.disconnect();
        ok(device::connect);
        ok(device::prepare);
        assertEquals(BoltDeviceState.READY, device.getState());
    }

    @Test
    public void droppedLinkIsReportedToTheDeviceCallback() throws Exception {
        BoltDevice device = ready(bulb);
        final Semaphore drops = new Semaphore(0);
        // The device callback releases one permit per dropped link, so each tryAcquire below waits
        // for one report.
        device.setCallback(d -> drops.release());
        bulb.dropLink();
        assertTrue(drops.tryAcquire(5, TimeUnit.SECONDS));
        assertEquals(BoltDeviceState.DISCONNECTED, device.getState());

        ok(device::connect);
        ok(device::prepare);
        // With replies switched off, getColorStatus stays pending, so the second drop checks that
        // a link lost during an unanswered job is still reported and leaves the device
        // DISCONNECTED.
        bulb.setAnswering(false);
        assertTrue(device.getColorStatus((d, result, data) -> {}));
        bulb.dropLink();
        assertTrue(drops.tryAcquire(5, TimeUnit.SECONDS));
        assertEquals(BoltDeviceState.DISCONNECTED, device.getState());
    }

    @Test
    public void readRssi() throws Exception {
        BoltDevice device = ready(bulb);
        // Set after connecting, so the expected -47 shows readRSSI returns the current value, not
        // the -60 the bulb had while scanning.
        bulb.setRssi(-47);
        final int[] rssi = new int[1];
        final CountDownLatch read = new CountDownLatch(1);
        assertTrue(device.readRSSI((d, value) -> {
            rssi[0] = value;
            read.countDown();
        }));
        assertTrue(await(read, 5000));
        assertEquals(-47, rssi[0]);
    }
}
