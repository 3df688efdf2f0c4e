/*
 * Sets the brightness of the widget's room from background runnables: off is 0, on is 100 and dim
 * is 20. The room id comes from WidgetSettingsTask and the bulbs from RoomManager. Only bulbs with
 * a non-blank serial number and a connected device are addressed, and each keeps its current color
 * mode and color while its brightness changes. When bulbs exist but none is connected, the
 * callback is asked for a background scan. refreshConnectedCount reports the number of connected
 * bulbs to the callback.
 */
package unnamed;

import com.evlaria.bolt.BoltDevice;
import com.evlaria.bolt.enums.external.BoltColorMode;
import com.evlaria.home.models.BoltStatus;
import com.evlaria.home.models.Bulb;
import com.evlaria.home.models.Room;

import java.util.ArrayList;
import java.util.List;

public class WidgetBrightnessTask extends AsyncUseCase {

    private WidgetCallback callback;

    public WidgetBrightnessTask(WidgetCallback callback) {
        this.callback = callback;
    }

    public void turnOff() {
        applyBrightness(0);
    }

    public void turnOn() {
        applyBrightness(100);
    }

    public void dim() {
        applyBrightness(20);
    }

    private void applyBrightness(final int brightness) {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                // Uses the stored widget room id, or the all-bulbs room's id when none was chosen.
                int roomId = WidgetSettingsTask.getWidgetRoomId(PreferencesManager.getInstance());
                Room room = DatabaseManager.getInstance().getRoom(roomId);
                // A missing room, or one with no bulbs, ends the run with at most a debug log and
                // no callback.
                if (room != null) {
                    List<Bulb> bulbs = RoomManager.getInstance()
                            .getBulbsInRoom(room);
                    if (CollectionUtils.isEmpty(bulbs)) {
                        AppLogger.debug("WidgetUseCase", "no bolt in room");
                    } else {
                        AppLogger.debug("WidgetUseCase", String.format("widget roomName:%s,roomId:%d, bolt count:%d", room.getName(), room.getId(), bulbs.size()));
                        applyToBulbs(bulbs, brightness);
                    }
                }
            }
        });
    }

    private void applyToBulbs(List<Bulb> bulbs, int brightness) {
        BoltCommunicator communicator = BoltCommunicator.ensureInstance();
        List<Bulb> connectedBolts = connectedBulbs(bulbs, communicator);
        // The room has bulbs but none is connected, so the callback is asked to scan.
        if (CollectionUtils.isEmpty(connectedBolts)) {
            AppLogger.debug("WidgetUseCase", "no connected bolts");
            callback.onBackgroundScanNeeded();
        } else {
            for (Bulb bulb : connectedBolts) {
                BoltDevice device = communicator.getConnectedDevice(bulb.getSerialNumber());
                BoltStatus status = communicator.getStatus(bulb.getSerialNumber());
                // Bulbs with no known status are skipped.
                if (status != null) {
                    // RGB bulbs are sent their current RGB color and all others their current
                    // color temperature, each with the new brightness. The values 0, 20 and 100
                    // all fit in a byte unchanged.
                    if (status.getColorMode() == BoltColorMode.RGB) {
                        communicator.setRgbColor(device, status.getRgbColor(), (byte) brightness, 5);
                    } else {
                        communicator.setColorTemperature(device, status.getColorTemperature(), (byte) brightness, 5);
                    }
                }
            }
        }
    }

    private List<Bulb> connectedBulbs(List<Bulb> bulbs, BoltCommunicator communicator) {
        List<Bulb> connected = new ArrayList<>();
        for (Bulb bulb : bulbs) {
            // A blank serial number cannot be looked up, so that bulb is left out. The input order
            // is kept.
            if (StringUtils.isNotBlank(bulb.getSerialNumber())) {
                BoltDevice bolt = communicator.getConnectedDevice(bulb.getSerialNumber());
                if (bolt != null) {
                    connected.add(bulb);
                }
            }
        }
        return connected;
    }


    public void refreshConnectedCount() {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                int roomId = WidgetSettingsTask.getWidgetRoomId(PreferencesManager.getInstance());
                Room room = DatabaseManager.getInstance().getRoom(roomId);
                List<Bulb> bulbsInRoom = RoomManager.getInstance().getBulbsInRoom(room);
                BoltCommunicator communicator = BoltCommunicator.ensureInstance();
                List<Bulb> connectedBulbs = connectedBulbs(bulbsInRoom, communicator);
                // Uses the same connection filter as applyToBulbs and reports the count even when
                // it is 0.
                int count = connectedBulbs.size();
                callback.onBoltsCountUpdated(count);
            }
        });
    }

    /**
     * Runs on the caller's thread, not in the background.
     */
    public void releaseBolts() {
        BoltCommunicator.ensureInstance().stopAllConnections();
    }
}
