/*
 * Lists what a presenter can ask the home screen to do: report sync and loading state, show rooms,
 * bulbs, scenes, devices and sunrise, react to selection and page changes, and show errors,
 * dialogs, tutorials and notifications. The presenter drives the screen through these methods.
 */
package unnamed;

import com.evlaria.bolt.BoltDevice;
import com.evlaria.home.models.Bulb;
import com.evlaria.home.models.Room;
import com.evlaria.home.models.Scene;
import com.evlaria.home.models.Sunrise;

import java.util.List;

public interface HomeView {
    void onSyncStart();

    void onSyncEnd();

    void showProgress();

    void hideProgress();

    void onSceneSaved();

    void onSceneDeleted();

    void onRoomChanged();

    /**
     * The only method here that returns a value: the presenter reads the screen's current room
     * through it.
     */
    Room getCurrentRoom();

    void onBulbsLoaded();

    void onScenesLoaded();

    void onRoomsLoaded();

    void onRefreshRequested();

    void onCountsChanged(int pairedBulbs, int listedPairedBulbs);

    void showRoom(Room room);

    void showScene(Scene scene);

    void showSunrise(Sunrise sunrise, Room allBulbsRoom);

    void showScenes(List<Scene> scenes);

    void onRoomSelected(Room room);

    void onSceneSelected(Scene scene);

    /**
     * The selected scene moved from list position previous (-1 for none) to current.
     */
    void onSelectedSceneChanged(int previous, int current);

    void showError(String error);

    void showRooms(List<Room> rooms);

    void showBulbs(List<Bulb> bulbs);

    void setLoading(boolean loading);

    void closeNavDrawer();

    void showNewBulbs(List<Bulb> bulbs);

    void onPageChanged(int position);

    void showRoomList(List<Room> rooms);

    void showBulbList(List<Bulb> bulbs);

    void showDevices(List<BoltDevice> bolts);

    void showUnassignedBulbs(List<Bulb> unassignedBulbs);

    void showRateDialog();

    void updateNavigationIcon();

    void showSceneTutorial();

    void hideTutorialText();

    void showTroubleshootingNotification();
}
