package unnamed;

import com.evlaria.home.models.Bulb;
import com.evlaria.home.models.LightMetaData;
import com.evlaria.home.models.Room;
import com.evlaria.home.models.Scene;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HomeScreenController extends BusSubscriber {
    /**
     * Counts consecutive failed connection checks. handleCheckConnectionFinish resets it on
     * reaching maxFailures, so between events it stays in 0..2.
     */
    private int failureCount = 0;
    private int maxFailures = 3;
    private HomeView view;
    private DatabaseManager repository;
    private HomeDataInitListener bulbLoader;
    private boolean pendingSync;
    private boolean bulbsOn;

    private TutorialCompleter tutorialCheck;
    private PowerStateUseCase syncDialog;

    public HomeScreenController(HomeView view, DatabaseManager repository) {
        this.view = view;
        this.repository = repository;
        // One init use case is built here and reused by every applyState call. Its flags are set
        // again before each execute.
        bulbLoader = new HomeDataInitUseCase(AppBus.INSTANCE
                , SunriseManager.getInstance()
                , SceneHelper.getInstance()
                , DatabaseManager.getInstance()
                , RoomManager.getInstance()
                , SceneManager.getInstance(this.repository)
                , BulbManager.getInstance());
    }


    /**
     * Responsible for loading all the data necessary for first view setup.
     */
    public void applyState(boolean noDefaultScene, boolean loadRemote) {
        view.onBulbsLoaded();
        // Kept for handleDataInitFinishedEvent. A second applyState before that event arrives
        // overwrites them.
        pendingSync = noDefaultScene;
        bulbsOn = loadRemote;
        // The flags must be set before execute so the run uses this call's values.
        bulbLoader.setUseDefaultScene(noDefaultScene);
        bulbLoader.setLoadRemote(loadRemote);
        bulbLoader.execute();
    }

    /**
     * Commands the view to switch to the room with the given name.
     *
     * @param roomName
     */
    public void runNamedCommand(String roomName) {
        // A new use case is made per call and its result arrives as a bus event. Callers pass "ALL
        // BULBS" to show every bulb.
        new RoomRefreshUseCase2(roomName,
                DatabaseManager.getInstance(),
                RoomManager.getInstance(),
                SceneHelper.getInstance(),
                AppBus.INSTANCE).execute();
    }

    /**
     * Load all rooms and bulbs from the db and pass them to the view.
     */
    public void loadRoomsAndBulbs() {
        List<Room> rooms = repository.getRooms();
        view.showRoomList(rooms);
        List<Bulb> bulbs = repository.getBulbs();
        view.showBulbList(bulbs);
    }

    /**
     * Add bulbs in room to SceneHelper and refresh the view with that room.
     *
     * @param room to be shown
     */
    public void selectRoom(Room room) {
        // A null room and a room no longer in the db both fall back to the all-bulbs view.
        if (room != null) {
            // Reload the room from the db by its id.
            Room newRoom = this.repository.getRoom(room.getId());

            if (newRoom == null) {
                runNamedCommand("ALL BULBS");
            } else {
                // SceneHelper gets the reloaded room's bulbs before the view switches to that
                // room.
                updateRoomBulbs(newRoom);
                view.onRoomSelected(newRoom);
                view.showError(newRoom.getName());
                view.updateNavigationIcon();
                this.showSyncDialog();
            }
        } else {
            // No room given: show all bulbs.
            runNamedCommand("ALL BULBS");
        }
    }

    /**
     * Reloads rooms and bulbs and reselects the view's current room.
     */
    public void refreshCurrentRoom() {
        loadRoomsAndBulbs();
        // Runs after the reload. A current room that has left the db falls back to all bulbs in
        // selectRoom.
        selectRoom(view.getCurrentRoom());
    }

    /**
     * Syncs bulbs into a room.
     *
     * @param cachedBlueTooth
     * @param cachedOtherBulbs
     * @param cachedDatabaseBlePair
     * @param currentRoom           room to sync to
     */
    public void startRoomSync(Map<String, BoltDeviceState2> cachedBlueTooth
            , Map<String, Bulb> cachedOtherBulbs
            , Map<String, BoltDeviceState2> cachedDatabaseBlePair
            , Room currentRoom) {
        // Copies the database pairs into an array; an empty map gives an empty array.
        BoltDeviceState2[] bulbs = cachedDatabaseBlePair.values().toArray(new BoltDeviceState2[cachedDatabaseBlePair.size()]);
        // This local shadows the field bulbLoader; the field is not changed here.
        BulbScanFinishedUseCase bulbLoader = new BulbScanFinishedUseCase(cachedBlueTooth
                , cachedOtherBulbs
                , BulbManager.getInstance()
                , bulbs
                , currentRoom
                , RoomManager.getInstance()
                , SceneHelper.getInstance()
                , AppBus.INSTANCE
        );
        bulbLoader.execute();
    }

    /**
     * Moves a dragged bulb from one room to another.
     *
     * @param drop holds bulb, source and destination room
     */
    public void dispatchBulbMove(RoomMove drop) {
        Room sourceRoom = drop.getFromRoom();
        Room destinationRoom = drop.getToRoom();
        Bulb bulb = drop.getBulb();
        // isSelected decides whether the source room is shown first, and is also passed on as the
        // refresh flag.
        boolean refresh = drop.isSelected();

        if (refresh) {
            view.showRoom(sourceRoom);
        }
        BulbRoomUpdateUseCase assigner = new BulbRoomUpdateUseCase(bulb
                , sourceRoom
                , destinationRoom
                , refresh
                , RoomManager.getInstance()
                , BulbManager.getInstance()
                , AppBus.INSTANCE);
        assigner.execute();

    }

    /**
     * Notifies the view when a non-custom scene is a light show.
     *
     * @param scene
     */
    public void applyScene(Scene scene) {
        // A null scene or a custom scene does nothing.
        if (scene != null && !scene.isCustomScene()) {
            SceneManager sceneManager = SceneManager.getInstance(this.repository);
            if (sceneManager.isLightShowScene(scene)) {
                view.onRoomChanged();
            }
        }
    }

    /**
     * Add bulbs in room to SceneHelper.
     *
     * @param room
     */
    private void updateRoomBulbs(Room room) {
        List<Bulb> bulbs = RoomManager.getInstance().getBulbsInRoom(room);
        SceneHelper.getInstance().setBulbs(bulbs);
    }


    /**
     * Called when the home data initialization has finished.
     *
     * @param data
     */
    @Subscribe
    public void handleDataInitFinishedEvent(HomeData data) {
        view.showSunrise(data.getSunrise(), data.getRoom());
        // The loaded scene is selected only when the last applyState had loadRemote false and
        // noDefaultScene true.
        if (!bulbsOn && pendingSync) {
            view.onSceneSelected(data.getScene());
        }

        // The scene list load starts here and its result arrives later through
        // loadSceneListFinished.
        scheduleBulbRefresh();

        // A null or empty list leaves the view's current rooms and bulbs as they are.
        if (CollectionUtils.isNotEmpty(data.getRooms())) {
            view.showRooms(data.getRooms());
        }
        if (CollectionUtils.isNotEmpty(data.getBulbs())) {
            view.showBulbs(data.getBulbs());
        }
        // Other bulbs are passed on even when null or empty.
        view.showNewBulbs(data.getOtherBulbs());
        runNamedCommand(data.getRoom().getName());
        view.hideProgress();
    }

    /**
     * Shows the newly selected room and its scene.
     *
     * @param event holds new selected room and scene
     */

    @Subscribe
    public void handleSwitchRoomEvent(RoomSceneEvent event) {
        // The log accepts a null room or scene, but the view updates below need a non-null room.
        AppLogger.debug("debug_other", String.format("Switch room callback: selected room: %s, scene: %s"
                , event.getRoom() != null ? event.getRoom().getName() : ""
                , event.getScene() != null ? event.getScene().getName() : ""
        ));

        view.showError(event.getRoom().getName());
        view.onRoomSelected(event.getRoom());
        view.closeNavDrawer();
        view.showScene(event.getRoom().getScene());

        view.onSceneDeleted();
        view.updateNavigationIcon();
        showSyncDialog();
    }

    @Subscribe
    public void handleNeedOTAEvent(BoltDevicePair devicePair) {
        // If the first device list is null or empty, sync start and progress are shown. Otherwise
        // getSecondDevices must be non-null.
        if (CollectionUtils.isNotEmpty(devicePair.getFirstDevices())) {
            view.showDevices(devicePair.getFirstDevices());

            if (devicePair.getSecondDevices().size() > 0) {
                view.onSyncEnd();
                view.onPageChanged(devicePair.getSecondDevices().size());
            } else {
                view.showProgress();
                view.onRoomsLoaded();
                view.updateNavigationIcon();
            }


        } else {
            view.onSyncStart();
            view.showProgress();
        }
    }

    /**
     * Collects new bulbs and updated bulbs and passes them to the view.
     *
     * @param event contains the checked bulbs
     */
    @Subscribe
    public void handleCheckedBulbStatusEvent(BulbScanResult event) {
        // getOriginalBulbs must be non-null.
        List<Bulb> showBulbs = event.getUpdatedBulbs();
        List<Bulb> bulbs = event.getOriginalBulbs();

        // Bulbs marked new are collected here. Every other original bulb gets a status event
        // posted under its serial. Updated bulbs are added too, so they appear in both lists.
        List<Bulb> unassignedBulbs = new ArrayList<Bulb>();
        for (Bulb bulb : bulbs) {
            if (bulb.isNew()) {
                unassignedBulbs.add(bulb);
            } else {
                AppBus.INSTANCE.post(new NamedBoltStatus(bulb.getSerialNumber(), 6, null));
            }
        }
        if (showBulbs != null) {
            unassignedBulbs.addAll(showBulbs);
            view.showBulbs(showBulbs);
        }
        if (CollectionUtils.isNotEmpty(unassignedBulbs)) {
            view.showUnassignedBulbs(unassignedBulbs);
        }
        view.updateNavigationIcon();
        // The scan session refreshed the widget before these bulbs were saved: count them now.
        NotificationHelper.refreshWidget();
    }

    /**
     * Updates the current room after a bulb was dragged between rooms.
     *
     * @param pair has two rooms to update
     */
    @Subscribe
    public void handleDraggingBulbUpdateFinishedEvent(RoomPair pair) {
        // When the flag is set, the view falls back to all bulbs. Otherwise rooms are matched to
        // the current room by name, and the first match wins. view.getCurrentRoom() must be
        // non-null once either room is non-null.
        if (pair.isFlag()) {
            runNamedCommand("ALL BULBS");
        } else {
            if (pair.getFirst() != null && pair.getFirst().getName()
                    .equals(view.getCurrentRoom().getName())) {
                view.onRoomSelected(pair.getFirst());
                updateRoomBulbs(pair.getFirst());
            } else if (pair.getSecond() != null && pair.getSecond().getName()
                    .equals(view.getCurrentRoom().getName())) {
                view.onRoomSelected(pair.getSecond());
                updateRoomBulbs(pair.getSecond());
                // Only a match on the second room calls onRoomChanged.
                view.onRoomChanged();
            }
            view.updateNavigationIcon();
        }
    }

    /**
     * Loads the scene list.
     */
    public void scheduleBulbRefresh() {
        new SceneLoadUseCase(SceneManager.getInstance(this.repository), AppBus.INSTANCE).execute();
    }

    /**
     * Orders the loaded scene list.
     *
     * @param payload
     */
    @Subscribe
    public void loadSceneListFinished(SceneListEvent payload) {
        // The ordered result arrives as SceneListEvent2 in handleLoadOrderSceneFinished.
        removeScenes(payload.getScenes());
    }

    /**
     * Sets the scene of a room.
     *
     * @param room
     */
    public void setRoomScene(Room room, Scene scene) {
        SetRoomSceneUseCase command = new SetRoomSceneUseCase(AppBus.INSTANCE, room, scene, this.repository);
        command.execute();
    }

    public void startTutorialCheck() {
        SceneTutorialUseCase tutorialCheck = new SceneTutorialUseCase(AppBus.INSTANCE, PreferencesManager.getInstance());
        tutorialCheck.showSceneTutorial();
    }

    /**
     * Checks whether tutorial must be shown to user.
     *
     * @param event contains tutorial state (shown or no)
     */
    @Subscribe
    public void handleTapIntoTutorialCheckResult(TutorialCheckResultEvent event) {
        // The event's content is not read; every result shows the scene tutorial.
        view.showSceneTutorial();
    }

    public void finishTutorialCheck() {
        SceneTutorialUseCase tutorialCheck = new SceneTutorialUseCase(AppBus.INSTANCE, PreferencesManager.getInstance());
        tutorialCheck.markSceneTutorialShown();
        view.hideTutorialText();
    }


    public void startCreateTutorial() {
        // Kept in the field so handleCreateTutorialCheckResult can mark it shown. A result
        // arriving before this runs is ignored.
        tutorialCheck = new CreateRoomTutorialUseCase(AppBus.INSTANCE, PreferencesManager.getInstance());
        tutorialCheck.execute();
    }

    /**
     * Mark as shown.
     *
     * @param event
     */
    @Subscribe
    public void handleCreateTutorialCheckResult(CreateTutorialCheckResultEvent event) {
        if (tutorialCheck != null) {
            tutorialCheck.markShown();
        }
    }

    /**
     * Save new custom scene order.
     *
     * @param scenes
     */
    public void addScenes(List<Scene> scenes) {
        new SceneOrderManager(AppBus.INSTANCE, PreferencesManager.getInstance()).saveOrder(scenes);
    }

    /**
     * Load the saved order for the given scenes.
     *
     * @param newScenes
     */
    public void removeScenes(List<Scene> newScenes) {
        new SceneOrderManager(AppBus.INSTANCE, PreferencesManager.getInstance()).loadOrder(newScenes);
    }

    /**
     * Report that scenes have been ordered.
     *
     * @param event contains scenes that have been ordered
     */
    @Subscribe
    public void handleLoadOrderSceneFinished(SceneListEvent2 event) {
        view.showScenes(event.getScenes());
        view.onScenesLoaded();
    }

    @Subscribe
    public void handleUpdateRoomSceneFinished(RoomEvent2 event) {
        view.onRoomSelected(event.getRoom());
        // The room's bulbs take the scene it now has.
        view.onSceneDeleted();
    }

    /**
     * Marks the selected scene among the given scenes.
     *
     * @param selected
     * @param scenes
     */
    public void reorderScenes(Scene selected, List<Scene> scenes) {
        new SceneSelector(AppBus.INSTANCE, selected, scenes).markCurrentScene();
    }

    /**
     * This event is posted to update a scene's selected state.
     *
     * @param event contains a scene and its position
     */
    @Subscribe
    public void handleUpdateSceneSelectedStateFinished(SceneSelectedEvent event) {
        view.onSelectedSceneChanged(event.getPrevious(), event.getCurrent());
    }


    /**
     * See if user is eligible for asking for a review.
     */
    public void startScheduleCheck() {
        new RateDialogUseCase(AppBus.INSTANCE, PreferencesManager.getInstance()).execute();
    }

    public void cancelScheduleCheck() {
        new RateDialogUseCase(AppBus.INSTANCE, PreferencesManager.getInstance()).markRateSuccessClosed();
    }

    /**
     * Update preferences according to the rating action.
     * @param result the user's action on the rating alert
     */
    public void startSchedule(RateDialog.RateAction result) {
        new RateDialogUseCase(AppBus.INSTANCE, PreferencesManager.getInstance()).onRateAction(result);
    }

    @Subscribe
    public void handleRatingAlertEvent(RatingAlertEvent event) {
        view.showRateDialog();
    }

    /**
     * Start asynchronous room data load.
     *
     * @param currentRoom
     */
    public void loadRoomBulbs(Room currentRoom) {
        new RoomRefreshUseCase(AppBus.INSTANCE, currentRoom, RoomManager.getInstance()).execute();
    }

    /**
     * Shows the reloaded room.
     *
     * @param event contains the reloaded room
     */
    @Subscribe
    public void handlePullToRefreshDataLoadedEvent(RoomEvent event) {
        view.onRoomSelected(event.getRoom());
        view.onRefreshRequested();
    }

    /**
     * Runs the bulb command for the given serial if it is not blank.
     *
     * @param serial
     */
    public void runCommandIfValid(String serial) {
        if (StringUtils.isNotBlank(serial)) {
            TurnOffBulbUseCase task = new TurnOffBulbUseCase(serial, this.repository);
            task.execute();
        }
    }

    /**
     * Runs the power state check, creating it on first use.
     */
    public void showSyncDialog() {
        // Created once on first use and reused by every later call.
        if (this.syncDialog == null) {
            this.syncDialog = new PowerStateUseCase(AppBus.INSTANCE, SceneHelper.getInstance());
        }
        this.syncDialog.execute();
    }

    /**
     * Show main loading indicator.
     *
     * @param event
     */
    @Subscribe
    public void handleDisplayRefreshAlertEvent(BooleanEvent event) {
        view.setLoading(event.getValue());
    }

    /**
     * Updates the brightness of a scene.
     *
     * @param scene
     * @param brightness
     */
    public void startSceneFade(Scene scene, int brightness) {
        new SceneBrightnessTask(scene, brightness, repository).execute();
    }

    public void startRoomSceneFade(Scene scene
            , int sceneBrightness, Room room) {
        new SceneRoomTask(scene, sceneBrightness, room, repository).execute();
    }

    /**
     * Selects the scene with this id; it arrives as a SceneHolder.
     *
     * @param sceneId
     */
    public void startSceneRequest(int sceneId) {
        new SceneFadeRequestTask(sceneId, repository, AppBus.INSTANCE).execute();
    }

    /**
     * Called when a scene update has finished.
     *
     * @param sceneHolder holds the updated scene
     */
    @Subscribe
    public void handleOnSceneUpdateFinish(SceneHolder sceneHolder) {
        view.showScene(sceneHolder.getScene());
    }

    /**
     * Update light meta info.
     */
    public void startLightMetaUpdate(LightMetaData lightMetaData, boolean inApplication) {
        new LightUpdateHandler(AppBus.INSTANCE).applyLight(lightMetaData, inApplication, SceneHelper.getInstance(),
                SunriseManager.getInstance());
    }


    /**
     * Notify the view that the sunrise was interrupted.
     *
     * @param payload
     */
    @Subscribe
    public void handleSunriseInterruptAlert(SunriseInterruptedEvent payload) {
        view.onSceneSaved();
    }

    /**
     * Handles an interrupted sunrise.
     */
    public void startRefreshBulbs() {
        new LightUpdateHandler(AppBus.INSTANCE).handleInterruptedSunrise(SunriseManager.getInstance());
    }

    public void startSceneReset() {
        new SceneResetUseCase(AppBus.INSTANCE, this.repository).reset();
    }


    /**
     * Counts consecutive failed checks; at the limit, notifies the view if the setting is on and restarts the count.
     */
    @Subscribe
    public void handleCheckConnectionFinish(CheckConnectionFinishEvent event) {
        // Example: fail, fail, fail takes the count to 3. The view is notified if the setting is
        // on, and the count returns to 0. A success at any point resets it to 0.
        if (event.isFailed()) {
            failureCount += 1;
        } else if (!event.isFailed()) {
            failureCount = 0;
        }

        // Equality is enough because the count is reset here and never passes maxFailures.
        if (failureCount == maxFailures) {
            if (isBulbConnected()) {
                view.showTroubleshootingNotification();
            }
            failureCount = 0;
        }
    }

    /**
     * Returns the shooting notification preference from ShootingPreferences.
     */
    public boolean isBulbConnected() {
        return new ShootingPreferences(AppBus.INSTANCE, PreferencesManager.getInstance())
                .isShootingNotificationOn();
    }

    /**
     * Turns off the same preference that isBulbConnected reads.
     */
    public void disconnectBulb() {
        new ShootingPreferences(AppBus.INSTANCE, PreferencesManager.getInstance()).setShootingNotificationOn
                (false);
    }
}
