package unnamed;

import com.android.volley.VolleyError;
import com.evlaria.bolt.BoltDevice;
import com.evlaria.home.models.Bulb;
import com.evlaria.home.models.Room;
import com.squareup.otto.Bus;

/**
 * Removes a bulb from the home: on a background thread it deletes the bulb's room when the bulb is
 * that room's only member, asks the server to move the bulb by serial number with an empty room
 * value, unlinks it from its server record, disconnects its live Bolt device and deletes it from
 * the local store. The steps run one after another on the pool thread, and BulbRemoveFinishedEvent
 * is posted once the local work is done. The move and unlink requests finish later, through the
 * two callback fields.
 */
public class AddBulbUseCase extends AsyncUseCase {
    private Bus bus;
    private DatabaseManager bulbRepository;
    private BoltCommunicator boltDeviceManager;

    public AddBulbUseCase(Bus bus, DatabaseManager bulbRepository, BoltCommunicator boltDeviceManager) {
        this.bus = bus;
        this.bulbRepository = bulbRepository;
        this.boltDeviceManager = boltDeviceManager;
    }

    public void addBulb(final Bulb bulb) {
        runInBackground(
                new Runnable() {
                    @Override
                    public void run() {
                        // A bulb with no room skips both the room cleanup and the server move
                        // request.
                        if (bulb.getRoom() != null) {
                            Room room = bulbRepository.getRoom(bulb.getRoom().getId());
                            // The room is reloaded from the store by id, so the bulb count
                            // reflects saved data. The room is deleted only when it holds one bulb
                            // and the first entry of getStanderBulbs has this bulb's id.
                            if (room.getBulbs().size() == 1) {
                                if (room.getStanderBulbs().get(0).getId() == bulb.getId()) {
                                    bulbRepository.delete(room);
                                }
                            }
                            registerBulb(bulb);
                        }
                        // A blank server id means there is no server record to unlink, so no
                        // request is sent.
                        if (StringUtils.isNotBlank(bulb.getServerId())) {
                            ApiRequests.homeRequests.unlinkBulb(bulb.getServerId(), serverCallback);
                        }
                        connectBoltDevice(bulb);
                        saveBulb(bulb);
                        // This is posted right after the local delete, without waiting for the
                        // server requests to answer.
                        bus.post(new BulbRemoveFinishedEvent());
                    }
                }
        );
    }

    private void registerBulb(Bulb bulb) {
        ApiRequests.homeRequests.moveBulbToRoom(bulb.getSerialNumber(), "", bulbCallback);
    }

    private Callback<BulbRequest> serverCallback = new Callback<BulbRequest>() {
        @Override
        public void onResponse(BulbRequest response) {
            handleResponse(response);
        }

        @Override
        public void onErrorResponse(VolleyError error) {

        }

        public void handleResponse(BulbRequest bulbs) {

        }
    };

    private Callback<RoomRequest> bulbCallback = new Callback<RoomRequest>() {
        @Override
        public void onResponse(RoomRequest response) {
            handleResponse(response);
        }

        @Override
        public void onErrorResponse(VolleyError error) {

        }

        public void handleResponse(RoomRequest response) {

        }
    };

    private void connectBoltDevice(Bulb bulb) {
        // Devices are looked up by serial number, so a bulb with a blank serial has no device to
        // disconnect.
        if (StringUtils.isNotBlank(bulb.getSerialNumber())) {
            BoltDevice device = boltDeviceManager.getConnectedDevice(bulb.getSerialNumber());
            if (device != null) {
                boltDeviceManager.disconnect(device, true);
            }
        }
    }

    /**
     * Removes the bulb from bulbRepository through delete.
     */
    private void saveBulb(Bulb bulb) {
        bulbRepository.delete(bulb);
    }
}
