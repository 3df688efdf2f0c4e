/*
 * Merges the results of a Bolt device scan with known bulbs and starts device polling. run loads
 * the bulbs, refreshes their status, finds scanned devices with no known bulb and builds bulbs
 * from the filtered device array. When unknown devices exist, their status is fetched from the
 * server and BulbScanResult is posted from the callback. Otherwise the result is posted at once.
 * Both handlers are created with the constructing thread's Looper, so the use case must be built
 * on a thread that has one; they react to messages from the primary and secondary sync.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.android.volley.VolleyError;
import com.evlaria.bolt.BoltDevice;
import com.evlaria.bolt.enums.external.BoltDeviceState;
import com.evlaria.home.models.Bulb;
import com.evlaria.home.models.Room;
import com.squareup.otto.Bus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BulbScanFinishedUseCase extends AsyncUseCase {
    private final Bus bus;
    private BoltDeviceState2[] boltDeviceArray;
    private Map<String, BoltDeviceState2> boltDevices;
    private Map<String, Bulb> bulbsBySerial;

    private Room room;
    /**
     * Set in run and read later by statusCallback, so run must have completed before a server
     * response arrives.
     */
    private Map<String, BoltDeviceState2> scannedBulbs;
    private BulbManager bulbFactory;
    private RoomManager roomBulbProvider;
    private SceneHelper bulbStore;
    private List<Bulb> bulbList;

    public BulbScanFinishedUseCase(
            Map<String, BoltDeviceState2> boltDevices,
            Map<String, Bulb> bulbsBySerial,
            BulbManager bulbFactory,
            BoltDeviceState2[] boltDeviceArray,
            Room room,
            RoomManager roomBulbProvider,
            SceneHelper bulbStore,
            Bus bus) {
        this.boltDevices = boltDevices;
        this.bulbsBySerial = bulbsBySerial;
        this.bulbFactory = bulbFactory;
        this.room = room;
        this.roomBulbProvider = roomBulbProvider;
        this.bulbStore = bulbStore;
        this.bus = bus;
        this.boltDeviceArray = boltDeviceArray;
    }

    @Override
    public void run() {
        // These calls are made in this order: bulbs are loaded into bulbsBySerial before the
        // status refresh and the unknown-device search read that map.
        bulbFactory.loadAllBulbs(this.bulbsBySerial);
        bulbFactory.refreshBulbStatus(this.boltDevices, this.bulbsBySerial);
        scannedBulbs = bulbFactory.findUnknownDevices(this.boltDevices, this.bulbsBySerial);
        List<BoltDeviceState2> filteredBulbs = bulbFactory.filterOadDevices(boltDeviceArray);
        bulbList = bulbFactory.createBulbsFromDevices(filteredBulbs);
        // With unknown devices, the result is posted only by statusCallback, after the server
        // answers or fails.
        if (scannedBulbs.size() > 0) {
            String[] serials = new String[scannedBulbs.size()];
            serials = scannedBulbs.keySet().toArray(serials);
            checkRemoteStatus(serials);
        } else {
            updateBulbList();
            // A null updated list tells subscribers that no new bulbs were added in this scan.
            bus.post(new BulbScanResult(null, bulbList));
        }
        // Polling starts on every run, whether or not the server check is still pending.
        startBoltPolling();
    }

    protected void checkRemoteStatus(String[] serials) {
        Log.d(BulbScanFinishedUseCase.class.getSimpleName(), "Detected new bulb! Start check status");
        ApiRequests.homeRequests.batchCheckStatus(serials, statusCallback);
        FlurryEventManager.getInstance().logEvent("m_home_event_connect_bulb_new");
        AwsAnalyticsManager.getInstance().logEvent("m_home_event_connect_bulb_new");
    }

    Callback<BulbRequest> statusCallback = new Callback<BulbRequest>() {
        @Override
        public void onResponse(BulbRequest response) {
            handleResponse(response);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            Log.d(BulbScanFinishedUseCase.class.getSimpleName(), String.format("Check status from remote fail, reason:%s", AndroidUtils.getFriendlyErrorMessage(error)));
            // On a server failure the new bulbs are still added, with no status list, so a network
            // error does not drop newly scanned devices.
            List<Bulb> newBulbs = bulbFactory.addNewBulbs(scannedBulbs, null);
            updateBulbList();
            bus.post(new BulbScanResult(newBulbs, bulbList));
        }

        public void handleResponse(BulbRequest response) {
            List<Bulb> newBulbs = bulbFactory.addNewBulbs(scannedBulbs, response.statusList);
            updateBulbList();
            bus.post(new BulbScanResult(newBulbs, bulbList));
        }
    };

    /**
     * Installed by stopOadPolling as the secondary sync handler. It acts only on message codes 3
     * and 0.
     */
    private final Handler oadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            if (what == 3 || what == 0) {
                final List<BoltDevice> allDevices = ScannedDeviceFinder.findDevices(boltDeviceArray);
                List<BoltDevice> oadDevices = new ArrayList<>();
                for (BoltDevice boltDevice : allDevices) {
                    if (boltDevice.getState() == BoltDeviceState.OAD) {
                        oadDevices.add(boltDevice);
                    }
                }
                // When scanned devices are found, it posts them all with the subset in OAD state.
                // Otherwise it posts the fallback devices with an empty OAD list. When neither
                // lookup finds anything, nothing is posted.
                if (CollectionUtils.isNotEmpty(allDevices)) {
                    bus.post(new BoltDevicePair(allDevices, oadDevices));
                } else {
                    final List<BoltDevice> deviceList = OadDeviceFinder.findFallbackDevices(boltDeviceArray);
                    if (CollectionUtils.isNotEmpty(deviceList)) {
                        bus.post(new BoltDevicePair(deviceList, new ArrayList<BoltDevice>()));
                    }
                }
            }
        }
    };

    /**
     * Primary sync handler. The OAD device list is looked up for every message, before the code is
     * checked.
     */
    private final Handler boltStatusHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            final List<BoltDevice> deviceList = OadDeviceFinder.findOadDevices(boltDeviceArray);
            if (what == 3 || what == 0) {
                // On codes 3 and 0, the devices are posted as both lists only when OAD is ready
                // and devices exist. In any other case it switches to the secondary sync.
                if (OadDeviceFinder.isOadReady() && CollectionUtils.isNotEmpty(deviceList)) {
                    bus.post(new BoltDevicePair(deviceList, deviceList));
                } else {
                    stopOadPolling();
                }
            } else if (CollectionUtils.isEmpty(deviceList)) {
                stopOadPolling();
            }
        }
    };

    /**
     * Hands oadHandler to the secondary sync, so later messages reach oadHandler.
     */
    private void stopOadPolling() {
        ApiRequests.syncRequests.startSecondarySync(oadHandler);
    }

    private void startBoltPolling() {
        ApiRequests.syncRequests.startPrimarySync(boltStatusHandler);
    }


    /**
     * Replaces the bulbs held by bulbStore with the room's current bulbs. It runs before every
     * BulbScanResult post, so subscribers see bulbStore already updated.
     */
    public void updateBulbList() {
        List<Bulb> roomBulbs = roomBulbProvider.getBulbsInRoom(room);
        bulbStore.setBulbs(roomBulbs);
    }
}
