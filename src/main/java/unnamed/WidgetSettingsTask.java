/*
 * Keeps the widget's room and its on/off switch in the "shared_ref" preference group.
 * postRoomIndex and saveWidgetRoom run on a background thread and answer on the bus with
 * RoomPosition and WidgetRoomChangedEvent. getWidgetRoomId is static and is also used by
 * WidgetBrightnessTask.
 */
package unnamed;

import com.evlaria.home.models.Room;
import com.squareup.otto.Bus;

import java.util.List;

public class WidgetSettingsTask extends AsyncUseCase {

    private final Bus bus;
    private PreferencesManager prefs;

    public WidgetSettingsTask(Bus bus, PreferencesManager prefs) {
        this.bus = bus;
        this.prefs = prefs;
    }

    public void postRoomIndex(final List<Room> rooms) {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                int roomId = getWidgetRoomId(prefs);
                Room matchedRoom = null;
                int roomPosition = -1;
                // The first room with the stored id wins. For example, id 7 at index 2 posts (2,
                // that room), and with no match the event carries -1 and null.
                for (int i = 0; i < rooms.size(); i++) {
                    Room room = rooms.get(i);
                    if(room.getId() == roomId){
                        matchedRoom = room;
                        roomPosition = i;
                        break;
                    }
                }
                bus.post(new RoomPosition(roomPosition, matchedRoom));
            }
        });
    }

    public static int getWidgetRoomId(PreferencesManager prefs) {
        //get default room
        int roomId = prefs.getIntIn("shared_ref", "widget_settings_room_id", -1);
        // -1 marks an unset choice; the all-bulbs room's id is used instead, without being stored.
        if (roomId == -1) {
            Room allBulbsRoom = DatabaseManager.getInstance().getAllBulbsRoom();
            roomId = allBulbsRoom.getId();
        }
        return roomId;
    }

    public void saveWidgetRoom(final Room room) {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                // The event is posted after the id is stored, so listeners that call
                // getWidgetRoomId see the new room.
                prefs.putIntIn("shared_ref", "widget_settings_room_id", room.getId());
                bus.post(new WidgetRoomChangedEvent());
            }
        });
    }

    public boolean isWidgetSwitchOn() {
        // The switch reads as on until it has been set otherwise.
        return prefs.getBooleanIn("shared_ref", "widget_switch_settings", true);
    }

    public void setWidgetSwitchOn(boolean checked) {
        prefs.putBooleanIn("shared_ref", "widget_switch_settings", checked);
    }
}
