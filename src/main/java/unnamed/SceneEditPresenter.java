package unnamed;

import android.content.Context;

import com.evlaria.home.models.Room;
import com.evlaria.home.models.Scene;
import com.squareup.otto.Subscribe;

public class SceneEditPresenter extends BusSubscriber {

    private SceneCallback view;
    private DatabaseManager repository;

    public SceneEditPresenter(SceneCallback view, DatabaseManager repository) {
        this.view = view;
        this.repository = repository;
    }

    /**
     * Starts the asynchronous deletion of the given custom scene.
     *
     * @param scene
     */
    public void saveScene(Scene scene) {
        // Tells the view first, then starts the delete use case. Completion arrives as
        // DeleteCustomSceneEvent.
        view.onEdit();
        DeleteSceneUseCase operation = new DeleteSceneUseCase(scene, AppBus.INSTANCE, SceneManager.getInstance(this.repository));
        operation.execute();
    }

    @Subscribe
    public void handleDeleteCustomSceneEvent(DeleteCustomSceneEvent payload) {
        // The event's content is not read; any completion closes the view.
        view.onDelete();
        view.dismiss();
    }

    /**
     * Start asynchronous operation that enables or disables the sunrise schedule.
     */
    public void startScheduleSunrise(boolean enabled, Context context) {
        // The selected index is read from the view at call time. The result event brings back the
        // sunrise and an index for the view.
        SunriseUseCase operation = new SunriseUseCase(enabled, view.getSelectedIndex(), SunriseManager.getInstance()
                , SceneManager.getInstance(this.repository), context, AppBus.INSTANCE);
        operation.execute();
    }

    @Subscribe
    public void handleScheduleSunriseFinishedEvent(SunriseEvent payload) {
        view.onSunriseSelected(payload.getSunrise());
        view.onSceneIndex(payload.getIndex());
        view.onRefresh();
    }

    /**
     * Updates the brightness of a scene.
     *
     * @param scene
     * @param brightness
     */
    public void startSceneFade(Scene scene, int brightness) {
        new SceneBrightnessTask(scene, brightness, this.repository).execute();
    }

    public void startRoomSceneFade(Scene scene, int sceneBrightness, Room room) {
        new SceneRoomTask(scene, sceneBrightness, room, this.repository).execute();
    }

    /**
     * Checks whether the light show tutorial should be shown for the scene.
     *
     * @param scene
     */
    public void loadScene(Scene scene) {
        // A new use case is made per call. Its result comes back as LightShowTutorialResultEvent.
        SceneTutorialUseCase2 tutorialCheck = new SceneTutorialUseCase2(AppBus.INSTANCE, PreferencesManager.getInstance());
        tutorialCheck.checkLightShowTutorial(scene);
    }

    @Subscribe
    public void handleLightShowTutorialCheckResult(SceneEvent event) {
        view.onSceneSelected(event.getScene());
    }


    /**
     * Marks the light show tutorial as shown.
     *
     * @param scene
     */
    public void updateScene(Scene scene) {
        SceneTutorialUseCase2 tutorialCheck = new SceneTutorialUseCase2(AppBus.INSTANCE, PreferencesManager.getInstance());
        tutorialCheck.markLightShowTutorialShown(scene);
    }

    /**
     * Checks whether the music beat tutorial should be shown for the scene.
     *
     * @param scene
     */
    public void applySceneToBulbs(Scene scene) {
        SceneTutorialUseCase2 tutorialCheck = new SceneTutorialUseCase2(AppBus.INSTANCE, PreferencesManager.getInstance());
        tutorialCheck.checkMusicBeatTutorial(scene);
    }

    @Subscribe
    public void handleCheckMusciBeatStopTutorialStateFinished(SceneEntry payload) {
        // The selected state and the scene are passed to the view together.
        view.onSceneToggle(payload.getSelected(), payload.getScene());
    }

    /**
     * Marks the music beat tutorial as shown.
     *
     * @param scene
     */
    public void saveSceneSettings(Scene scene) {
        SceneTutorialUseCase2 tutorialCheck = new SceneTutorialUseCase2(AppBus.INSTANCE, PreferencesManager.getInstance());
        tutorialCheck.markMusicBeatTutorialShown(scene);
    }

    /**
     * @param value
     */
    public void startLightShow(int value) {
        // Light show toggles only reach the view here; stopping always sends 0 as the value.
        view.onToggle(true, value);
    }

    public void stopLightShow() {
        view.onToggle(false, 0);
    }

    /**
     * @param event
     */
    @Subscribe
    public void handleCustomLightShowEvent(ValueHolder event) {
        // A custom light show event always toggles on, using the event's value.
        view.onToggle(true, event.getValue());
    }
}
