/*
 * Loads the scene and room from the intent and ends at once if either is missing; otherwise it
 * wires a SceneEditPresenter (given this screen as its SceneCallback), the SceneHelper singleton
 * and the app bus. Every button goes through one onClick. The SceneCallback methods keep the
 * playing flag, play button, colour view and info text in step. Results from the edit and alarm
 * screens reload the scene or schedule the sunrise. onDelete and onRefresh set the result that
 * home reads, and dismiss closes the screen.
 */
package com.evlaria.home;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evlaria.home.models.Position;
import com.evlaria.home.models.Room;
import com.evlaria.home.models.Scene;
import com.evlaria.home.models.Sunrise;
import com.evlaria.home.services.MusicBeatService;
import com.evlaria.home.ui.widgets.CustomSceneView;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import unnamed.Alerts;
import unnamed.AppBus;
import unnamed.ConfirmDialog;
import unnamed.DatabaseManager;
import unnamed.SceneCallback;
import unnamed.SceneEditPresenter;
import unnamed.SceneHelper;
import unnamed.SceneManager;
import unnamed.VisualizerErrorEvent;

/**
 * Detail of a scene, opened from a home scene card (request code 6, extras
 * "com.evlaria.home.sceneId" and "com.evlaria.home.roomId"). Custom scenes are edited (SceneActivity)
 * and deleted here, light shows started and stopped on the room's bulbs, the sunrise scene leads
 * to its alarm and the music beat scene runs MusicBeatService. Home reads the result: action
 * "...update.action.delete", or "...update.action.update" with the scene id.
 */
public class SceneDetailActivity extends BaseActivity implements SceneCallback, View.OnClickListener {
    private Scene scene;
    private Room room;
    private SceneManager sceneManager;
    private SceneEditPresenter presenter;
    /**
     * Singleton whose handler thread is started in onCreate, before any light show is scheduled
     * through it.
     */
    private SceneHelper lightManager;
    private CustomSceneView sceneView;
    private TextView infoText;
    private Button playButton;
    /**
     * Whether a light show or music beat is running; only onToggle assigns it, and both toggle
     * methods read it to choose between start and stop.
     */
    private boolean playing = false;

    /**
     * On confirming the delete alert, the current scene is passed to presenter.saveScene; the
     * delete result itself is set only in onDelete.
     */
    ConfirmDialog.ButtonCallback deleteConfirmListener = new ConfirmDialog.ButtonCallback() {
        @Override
        public void onPositive(ConfirmDialog confirmDialog) {
            presenter.saveScene(scene);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scene_detail);
        DatabaseManager database = DatabaseManager.getInstance();
        sceneManager = SceneManager.getInstance(database);
        // A missing sceneId extra looks up -1.
        scene = sceneManager.getSceneById(getIntent().getIntExtra("com.evlaria.home.sceneId", -1));
        int roomId = getIntent().getIntExtra("com.evlaria.home.roomId", -1);
        // Without a roomId extra (-1) the all-bulbs room is used instead of a stored room.
        room = roomId == -1 ? database.getAllBulbsRoom() : database.getRoom(roomId);
        // Returning here skips the presenter, bus registration and views, which is why onDestroy
        // checks presenter for null.
        if (scene == null || room == null) {
            finish();
            return;
        }
        lightManager = SceneHelper.getInstance();
        lightManager.startHandlerThread();
        presenter = new SceneEditPresenter(this, database);
        presenter.start();
        // Registered so handleVisualizerError receives VisualizerErrorEvent; unregistered in
        // onDestroy.
        AppBus.INSTANCE.register(this);
        getSupportActionBar().setTitle(scene.getName());
        sceneView = (CustomSceneView) findViewById(R.id.scene_detail_colors);
        sceneView.setColorList(sceneColors());
        infoText = (TextView) findViewById(R.id.scene_detail_info);
        playButton = (Button) findViewById(R.id.scene_detail_play);
        // A music beat scene is never a light show. A music beat scene of type 2 is therefore not
        // a light show, yet it still gets the play button through isMusicBeat.
        boolean lightShow = !scene.isMusicBeat() && (scene.getType() == 2 || sceneManager.isLightShowScene(scene));
        show(R.id.scene_detail_edit, scene.isCustomScene());
        show(R.id.scene_detail_delete, scene.isCustomScene());
        show(R.id.scene_detail_play, lightShow || scene.isMusicBeat());
        show(R.id.scene_detail_alarm, scene.isSunrise());
        // Only light show scenes are loaded into the presenter at start.
        if (lightShow) {
            presenter.loadScene(scene);
        }
    }

    /**
     * Sets visibility and attaches this screen as click listener even to hidden views; an id
     * missing from the layout makes findViewById return null and this line throw.
     */
    private void show(int id, boolean visible) {
        View view = findViewById(id);
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
        view.setOnClickListener(this);
    }

    /**
     * Custom scenes use their positions' RGB triples and skip positions without one; built-in
     * scenes take colours from the scene data looked up by name. An rgb of {255,128,0} adds
     * Color.rgb(255,128,0), which is 0xFFFF8000.
     */
    private List<Integer> sceneColors() {
        List<Integer> colors = new ArrayList<>();
        if (scene.isCustomScene()) {
            for (Position position : scene.getStanderPositions()) {
                if (position.getRgb() != null) {
                    colors.add(Color.rgb(position.getRgb()[0], position.getRgb()[1], position.getRgb()[2]));
                }
            }
        } else {
            for (int[] rgb : sceneManager.getSceneData(scene.getName()).getColors()) {
                colors.add(Color.rgb(rgb[0], rgb[1], rgb[2]));
            }
        }
        return colors;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.scene_detail_edit:
                Intent intent = new Intent(this, SceneActivity.class);
                intent.putExtra("com.evlaria.home.sceneId", scene.getId());
                intent.putExtra("com.evlaria.home.roomId", room.getId());
                // Request code 1 marks the edit screen's result in onActivityResult.
                startActivityForResult(intent, 1);
                break;
            case R.id.scene_detail_delete:
                Alerts.showAlertDialogWithTitle(this, R.string.delete_scene, R.string.alert_ok,
                        R.string.alert_cancel, R.string.alert_delete_scene, deleteConfirmListener);
                break;
            case R.id.scene_detail_play:
                if (scene.isMusicBeat()) {
                    toggleMusicBeat();
                } else {
                    toggleLightShow();
                }
                break;
            case R.id.scene_detail_alarm:
                Intent alarm = new Intent(this, SetAlarmActivity.class);
                alarm.putExtra("com.evlaria.home.room", room);
                // Request code 2 marks the alarm screen, whose result may schedule the sunrise.
                startActivityForResult(alarm, 2);
                break;
        }
    }

    private void toggleLightShow() {
        if (playing) {
            // Stopping pauses the show on the room's bulbs and stops the presenter's show; playing
            // changes only when onToggle is called.
            lightManager.schedulePauseLightShow(scene, room);
            presenter.stopLightShow();
        } else {
            // Custom light shows step through their colours from the app; built-in ones run on the bulbs.
            if (scene.getType() == 2) {
                lightManager.scheduleCustomLightShow(scene, room, 0);
            } else {
                lightManager.scheduleLightShow(scene, room, 0);
            }
            // Both kinds start at colour index 0, and the presenter is told the scene before its
            // show starts at index 0.
            presenter.updateScene(scene);
            presenter.startLightShow(0);
        }
    }

    private void toggleMusicBeat() {
        if (playing) {
            stopService(new Intent(this, MusicBeatService.class));
            // Unlike the light show path, music beat updates the button and colour view directly
            // through onToggle.
            onToggle(false, 0);
        } else {
            Intent intent = new Intent(this, MusicBeatService.class);
            // The service gets the room id and a flag telling it to apply music colours.
            intent.putExtra("com.evlaria.home.roomId", room.getId());
            intent.putExtra("com.evlaria.home.need_apply_music_color", true);
            startService(intent);
            onToggle(true, 0);
            presenter.applySceneToBulbs(scene);
        }
    }

    @Subscribe
    public void handleVisualizerError(VisualizerErrorEvent event) {
        // A visualizer error shows a toast and resets the play state to stopped.
        Alerts.showToast(this, R.string.music_beat_unavailable);
        onToggle(false, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled result from either screen leaves everything unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == 1) {
            // After an edit, the scene is reloaded by id, its title and colours are redrawn, and
            // onRefresh sets the update result for home.
            scene = sceneManager.getSceneById(scene.getId());
            getSupportActionBar().setTitle(scene.getName());
            sceneView.setColorList(sceneColors());
            onRefresh();
        } else if (requestCode == 2 && intent != null && intent.getBooleanExtra("com.evlaria.home.sunrise.enable", false)) {
            // Scheduling happens only when the alarm screen returns sunrise.enable true; lightOut
            // is false when absent.
            presenter.startScheduleSunrise(intent.getBooleanExtra("com.evlaria.home.sunrise.lightOut", false), this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // presenter is null only when onCreate returned early, and then the bus was never
        // registered, so both steps are skipped.
        if (presenter != null) {
            presenter.stop();
            AppBus.INSTANCE.unregister(this);
        }
    }

    @Override
    public void onSceneIndex(int brightness) {
        // The selected brightness goes straight to the presenter's scene fade for this scene.
        presenter.startSceneFade(scene, brightness);
    }

    @Override
    public void onSceneSelected(Scene scene) {
        // The light show tutorial is due: built-in shows have their own line.
        infoText.setText(scene.isCustomScene() ? R.string.light_show_play_button_tutorial
                : SceneManager.getStringRes(scene.getName()));
    }

    @Override
    public void onSunriseSelected(Sunrise sunrise) {
        int seconds = sunrise.getStartAlarmSeconds();
        // The start time in seconds becomes hours and minutes: 27000 gives 27000 / 3600 = 7 and
        // 27000 / 60 % 60 = 30.
        infoText.setText(getString(R.string.sunrise_alarm_at, seconds / 3600, seconds / 60 % 60));
    }

    @Override
    public void onToggle(boolean on, int colorIndex) {
        // When on, the view highlights the circle at colorIndex; when off, it resets the circle
        // colour.
        playing = on;
        playButton.setText(on ? R.string.stop : R.string.play);
        sceneView.setLightShow(on);
        if (on) {
            sceneView.setCircleColorAt(colorIndex);
        } else {
            sceneView.resetCircleColor();
        }
    }

    @Override
    public void onSceneToggle(boolean showTutorial, Scene scene) {
        // Only a tutorial request changes anything; the scene parameter shadows the field, so the
        // scene passed in is the one saved.
        if (showTutorial) {
            infoText.setText(R.string.music_beat_stop_tutorial);
            presenter.saveSceneSettings(scene);
        }
    }

    @Override
    public void onEdit() {
        // Shows the loading state; onDelete is where it is hidden.
        showLoading();
    }

    @Override
    public void onDelete() {
        // Sets the delete result but does not finish; the screen closes only when dismiss is
        // called.
        hideLoading();
        Intent intent = new Intent();
        intent.putExtra("com.evlaria.home.scene.update.action", "com.evlaria.home.scene.update.action.delete");
        setResult(RESULT_OK, intent);
    }

    @Override
    public void onRefresh() {
        Intent intent = new Intent();
        intent.putExtra("com.evlaria.home.scene.update.action", "com.evlaria.home.scene.update.action.update");
        intent.putExtra("com.evlaria.home.sceneId", scene.getId());
        // setResult replaces any earlier result, so whichever of onDelete and onRefresh runs last
        // decides what home reads.
        setResult(RESULT_OK, intent);
    }

    @Override
    public int getSelectedIndex() {
        // Reports the scene's brightness as the selected index.
        return scene.getBrightness();
    }

    @Override
    public void dismiss() {
        finish();
    }
}
