/*
 * Gives each SDK test a configured SDK with one StandInBulb in range as the field bulb. Tests
 * drive the SDK through run and ok, which turn a callback-reporting call into a blocking one that
 * checks the result, and through discover and ready, which scan for a bulb by address and then
 * connect and prepare it. All waiting goes through await, which keeps Robolectric's main looper
 * moving while real time passes.
 */
package com.evlaria.bolt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evlaria.bolt.enums.external.BoltDeviceActionKeys;
import com.evlaria.bolt.enums.external.BoltDeviceActionResult;
import com.evlaria.bolt.listener.external.BoltAdapterCallback;
import com.evlaria.bolt.listener.external.BoltDeviceActionCallback;
import com.evlaria.standin.BulbRange;
import com.evlaria.standin.StandInBulb;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Puts a stand-in bulb in range and drives the SDK as a caller does. */
@RunWith(RobolectricTestRunner.class)
public abstract class BoltTestBase {
    protected StandInBulb bulb;

    @Before
    public void putBulbInRange() {
        // Context and user id are set before BulbRange is installed and the bulb added; subclasses
        // put more bulbs in range through BulbRange.put.
        BoltSetup.setApplicationContext(RuntimeEnvironment.getApplication());
        BoltSetup.setUserID("tester");
        BulbRange.install();
        bulb = new StandInBulb("C4:BE:84:00:00:01", "a1:b2:c3:00:00:01");
        BulbRange.put(bulb);
    }

    /** One SDK call that reports to a BoltDeviceActionCallback. */
    protected interface Job {
        boolean start(BoltDeviceActionCallback callback);
    }

    /** Starts the job, waits for its result and checks it. */
    protected static Map<BoltDeviceActionKeys, Object> run(BoltDeviceActionResult expected, Job job)
            throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        // Slot 0 receives the result and slot 1 the data map; an array is used because the lambda
        // cannot assign local variables.
        final Object[] out = new Object[2];
        // A false return from start means the SDK refused the call, so the test fails at once
        // instead of waiting for a result.
        assertTrue("job refused", job.start((device, result, data) -> {
            out[0] = result;
            out[1] = data;
            done.countDown();
        }));
        // Fifteen seconds leaves room for the SDK's own reply timeout, which JobRulesTest expects
        // to take at least nine seconds.
        assertTrue("no result", await(done, 15000));
        assertEquals(expected, out[0]);
        @SuppressWarnings("unchecked")
        Map<BoltDeviceActionKeys, Object> data = (Map<BoltDeviceActionKeys, Object>) out[1];
        return data;
    }

    protected static Map<BoltDeviceActionKeys, Object> ok(Job job) throws InterruptedException {
        return run(BoltDeviceActionResult.SUCCESS, job);
    }

    /**
     * Waits for the latch while Robolectric's clock runs along with real time: the SDK's delayed
     * posts wait on that clock, its timeouts on real time.
     */
    protected static boolean await(CountDownLatch latch, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Each pass waits 10 ms of real time, then advances the main looper by 10 ms, so a delay
        // posted to the looper elapses at about the pace of the wall clock; the deadline is
        // checked only while the latch is still closed.
        while (!latch.await(10, TimeUnit.MILLISECONDS)) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        return true;
    }

    /** Scans until the bulb is reported, as the app finds bulbs. */
    protected static BoltDevice discover(final StandInBulb target) throws InterruptedException {
        final CountDownLatch found = new CountDownLatch(1);
        final BoltDevice[] device = new BoltDevice[1];
        BoltAdapter adapter = BoltAdapter.getBoltAdapter();
        adapter.setCallback(new BoltAdapterCallback() {
            @Override
            public void onDiscovered(BoltDevice d, int rssi) {
                // Other bulbs in range are reported too; only the one with the matching address
                // opens the latch.
                if (d.getAddress().equals(target.getAddress())) {
                    device[0] = d;
                    found.countDown();
                }
            }

            @Override
            public void onDidStopScanningUnexpectedly() {}

            @Override
            public void onBluetoothStateChanged(int state) {}
        });
        assertTrue(adapter.startScan());
        assertTrue("not discovered", await(found, 5000));
        adapter.stopScan();
        return device[0];
    }

    /** Discovers, connects and prepares the bulb. */
    protected static BoltDevice ready(StandInBulb target) throws InterruptedException {
        final BoltDevice device = discover(target);
        // Connect has to succeed before prepare, which JobRulesTest shows is refused on an
        // unconnected device.
        ok(device::connect);
        ok(device::prepare);
        return device;
    }
}
