/*
 * Exercises the app's firmware, version-check and log requests against the shared server
 * replacement. Firmware is registered on the server, looked up, then downloaded and checked
 * through primary and secondary syncs. Published app versions are read back as an index posted on
 * the app's event bus. Scan and OAD logs are pushed and then read from the server's store.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evlaria.home.models.Firmware;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class SyncRequestsTest extends ServerTestBase {
    /**
     * The stored file after a sync must equal these bytes exactly.
     */
    private static final byte[] IMAGE = {0x4c, 0x45, 0x4f, 1, 2, 3, 4, 5, 6, 7};

    /** Starts a sync the way BulbScanFinishedUseCase does and returns what its handler receives. */
    private static int sync(boolean primary) {
        // handleMessage runs only while idle() runs on this thread, so the list is never touched
        // by two threads.
        final List<Integer> received = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                received.add(msg.what);
            }
        };
        if (primary) {
            ApiRequests.syncRequests.startPrimarySync(handler);
        } else {
            ApiRequests.syncRequests.startSecondarySync(handler);
        }
        long end = System.currentTimeMillis() + 10000;
        // Idles the looper and sleeps 5 ms in turn so the sync task's background work can move on.
        // Only the first message's what is returned; later ones are ignored.
        while (received.isEmpty()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("no message");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return received.get(0);
    }

    @Test
    public void firmwareLookupAndSyncStoreTheCheckedImage() {
        server.addFirmware("leo", "3.8.1", IMAGE, "Faster fades",
                Collections.singletonMap("PTBTLECommandCodeResetSerialNumber", 1));
        Firmware firmware = ok(FirmwareRequest.class, cb -> ApiRequests.SyncRequests.getFirmwareLeo(cb)).toFirmware();
        assertEquals("3.8.1", firmware.getVersionNumber());
        assertEquals("leo", firmware.getModelNumber());
        assertTrue(firmware.isSupportResetSN());

        // The first primary sync finds no stored image and downloads it. The second sync, with the
        // same file in place, reports it is up to date.
        assertEquals(FirmwareSyncTask.MSG_DOWNLOADED, sync(true));
        String file = FirmwareSyncTask.getImageFileName(PrimarySyncTask.getInstance().getFirmware());
        assertArrayEquals(IMAGE, StorageUtils.readFileBytes(file));
        assertEquals(FirmwareSyncTask.MSG_UP_TO_DATE, sync(true));
        // No "leoA" firmware is on the server.
        assertEquals(FirmwareSyncTask.MSG_FAILED, sync(false));
    }

    @Test
    public void appVersionCheckReadsTheServersVersionFile() {
        server.setAppVersions("2.0.0", "1.5.0");
        final List<Integer> indexes = new ArrayList<>();
        // Otto finds the @Subscribe method when this object is registered; each IndexHolder posted
        // adds its index.
        Object subscriber = new Object() {
            @Subscribe
            public void onVersion(IndexHolder holder) {
                indexes.add(holder.getIndex());
            }
        };
        AppBus.INSTANCE.register(subscriber);
        try {
            VersionChecker.getInstance().checkVersion();
            long end = System.currentTimeMillis() + 10000;
            // Unlike call, this loop does not fail on timeout. An empty list instead makes the
            // final assertEquals fail.
            while (indexes.isEmpty() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            // AppBus.INSTANCE is shared across tests, so the subscriber is removed even when the
            // check throws.
            AppBus.INSTANCE.unregister(subscriber);
        }
        // 1.11.3 is below the latest and not below the minimum: an update is offered.
        assertEquals(Arrays.asList(1), indexes);
    }

    @Test
    public void scanAndOadLogsAreStored() {
        signIn("log@example.com");
        ScanReport scan = new ScanReport();
        scan.setStartTime(100);
        scan.setEndTime(160);
        scan.setSuccessful(true);
        scan.putScanningMode("Manual");
        scan.putScannedBolts(2);
        scan.putAppInfo();
        ok(LogInsertRequest.class, cb -> ApiRequests.INSTANCE.pushSyncLog(scan, cb));
        Map<String, Object> stored = server.logs("scan").get(0);
        // assertEquals compares objects, so expected numbers are written as long to match the JSON
        // integers in the server's stored log.
        assertEquals(160L, stored.get("end_time"));
        assertEquals("Manual", ((Map<?, ?>) stored.get("data")).get("scanningMode"));
        // The time zone is stored as the text of the device's offset in hours.
        assertEquals(String.valueOf(TimeUtils.timezoneOffsetHours()), stored.get("time_zone"));

        // The OAD report's error and retry count reach the server under data, as errorCode and
        // retry_times.
        ReportRequest oad = new ReportRequest(ErrorCodes.ConnectingTimeoutError);
        oad.putRetryTimes(2);
        ok(OadLogRequest.class, cb -> ApiRequests.syncRequests.pushOadLog(oad, cb));
        Map<?, ?> data = (Map<?, ?>) server.logs("oad").get(0).get("data");
        assertEquals(20L, data.get("errorCode"));
        assertEquals(2L, data.get("retry_times"));
    }
}
