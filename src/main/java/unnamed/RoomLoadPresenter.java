package unnamed;

import com.evlaria.home.models.Room;
import com.squareup.otto.Subscribe;

import java.util.List;

/**
 * Every settings call builds a new WidgetSettingsTask; no state is kept between calls.
 */
public class RoomLoadPresenter extends BusSubscriber {

    private RoomListView view;

    public RoomLoadPresenter(RoomListView view) {
        this.view = view;
    }

    /**
     * Fetch rooms asynchronously.
     */
    public void loadRooms() {
        new RoomListUseCase(AppBus.INSTANCE).loadRooms();
    }

    @Subscribe
    public void loadRoomFinish(RoomListEvent event) {
        this.view.showRoomItems(event.getRooms());
    }

    /**
     * @param rooms
     */
    public void saveRooms(List<Room> rooms) {
        new WidgetSettingsTask(AppBus.INSTANCE, PreferencesManager.getInstance()).postRoomIndex(rooms);
    }

    /**
     * Updates the view with the saved room and its position, if any.
     *
     * @param event
     */
    @Subscribe
    public void loadLastSettingsFinish(RoomPosition event) {
        // A saved position of -1 or a null room means nothing is shown; both must be present.
        if (event.getRoom() != null && event.getPosition() != -1) {
            this.view.onRoomUpdated(event.getPosition(), event.getRoom());
        }
    }

    /**
     * Saves the room in the widget settings.
     *
     * @param room
     */
    public void saveRoom(Room room) {
        new WidgetSettingsTask(AppBus.INSTANCE, PreferencesManager.getInstance()).saveWidgetRoom(room);
    }

    /**
     * Refreshes the widget after its settings changed.
     *
     * @param payload
     */
    @Subscribe
    public void handleUpdateWidgetSettingsFinish(WidgetRoomChangedEvent payload) {
        // Any widget room change refreshes the widget; the event's content is not read.
        NotificationHelper.refreshWidget();
    }

    /**
     * @return whether the widget switch is on
     */
    public boolean hasSavedRoom() {
        // Returns the widget switch state read from WidgetSettingsTask.
        return new WidgetSettingsTask(AppBus.INSTANCE, PreferencesManager.getInstance()).isWidgetSwitchOn();
    }

    /**
     * Sets the widget switch.
     *
     * @param isSaved true or false
     */
    public void setRoomSaveEnabled(boolean isSaved) {
        new WidgetSettingsTask(AppBus.INSTANCE, PreferencesManager.getInstance()).setWidgetSwitchOn(isSaved);
    }
}
