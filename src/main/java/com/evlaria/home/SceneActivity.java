/*
 * Creates or edits a lighting scene for one room's bulbs. onCreate loads the scene by id or
 * creates one of the requested type, keeps only the room's bulbs that are currently connected, and
 * hosts an ImageColorPickFragment that the brightness slider and custom color picker feed. Saving
 * writes the scene and bulb positions locally on a background thread, hands the scene to the
 * caller and finishes, then sends it through SceneManager.updateScene. A reply carrying a server
 * id is stored, logged to analytics and, for picture scenes, followed by an image upload. A new
 * scene must be named through the edit dialog before its first save goes through, and light shows
 * stay paused while the screen is open.
 */
package com.evlaria.home;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.android.volley.VolleyError;
import com.evlaria.home.models.Bulb;
import com.evlaria.home.models.Position;
import com.evlaria.home.models.Room;
import com.evlaria.home.models.Scene;
import com.evlaria.home.ui.widgets.BrightnessSlider;
import com.evlaria.home.ui.widgets.CustomColorPicker;

import java.util.Iterator;
import java.util.List;

import unnamed.ApiError;
import unnamed.AndroidUtils;
import unnamed.AppLogger;
import unnamed.AwsAnalyticsManager;
import unnamed.Callback;
import unnamed.ConfirmDialog;
import unnamed.DatabaseManager;
import unnamed.FlurryEventManager;
import unnamed.ImageColorPickFragment;
import unnamed.LightShowManager;
import unnamed.LogTagUtil;
import unnamed.RoomManager;
import unnamed.SceneManager;
import unnamed.SceneRequest;
import unnamed.ScreenMetrics;
import unnamed.Alerts;
import unnamed.StringUtils;

public class SceneActivity extends BaseActivity implements BrightnessSlider.Delegate, CustomColorPicker.DataChangedListener, ImageColorPickFragment.ColorPickHost {
    private static final String TAG = LogTagUtil.buildClassTag(SceneActivity.class);
    /**
     * The typed name is accepted if it equals the name the scene opened with or the manager
     * reports it free; otherwise the duplicate error is shown and the dialog is not dismissed. The
     * toolbar subtitle is updated because saveScene reads the name back from it, and nameChanged
     * lets a new scene pass saveScene's name check.
     */
    ConfirmDialog.ButtonCallback editNameCallback = new ConfirmDialog.ButtonCallback() {
        @Override
        public void onPositive(ConfirmDialog dialog) {
            if (SceneActivity.this.originalName.equals(SceneActivity.this.nameInput.getText().toString()) || SceneActivity.this.sceneManager.isSceneNameAvailable(SceneActivity.this.nameInput.getText().toString())) {
                SceneActivity.this.scene.setName(SceneActivity.this.nameInput.getText().toString());
                SceneActivity.this.nameChanged = true;
                SceneActivity.this.getToolbar().setSubtitle(SceneActivity.this.scene.getName());
                // If the save button opened this dialog, confirming the name carries on with that
                // save.
                if (SceneActivity.this.saveRequested) {
                    SceneActivity.this.saveScene();
                }
                dialog.dismiss();
                return;
            }
            SceneActivity.this.nameInput.setError(SceneActivity.this.getString(R.string.error_duplicated_scene_name));
            SceneActivity.this.nameInput.requestFocus();
        }

        @Override
        public void onNegative(ConfirmDialog dialog) {
            super.onNegative(dialog);
            dialog.dismiss();
        }
    };
    private ImageColorPickFragment sceneFragment;
    private CustomColorPicker colorPicker;
    private EditText nameInput;
    private int roomId;
    private Scene scene;
    private SceneManager sceneManager;
    private LinearLayout customColorPickerContainer;
    private BrightnessSlider brightnessSlider;
    /**
     * Set once a name is confirmed; a new scene (id 0) is saved only after this is true.
     */
    private boolean nameChanged = false;
    private List<Position> positions;
    /**
     * Set when the save button is tapped, so that a later name confirmation completes the save.
     */
    private boolean saveRequested = false;
    private TextView saveButton;
    private ConfirmDialog nameDialog;
    private View positiveButton;
    private TextView colorPickerIntro;
    private View footer;
    private int colorPickerTop;
    /**
     * The name at open: a name equal to it needs no availability check, and only a name that
     * differs from it is sent as a changed value.
     */
    private String originalName;
    private boolean unusedFlag = false;
    private Callback<SceneRequest> saveSceneCallback = new Callback<SceneRequest>() {
        @Override
        public void onResponse(SceneRequest request) {
            handleSaveResponse(request);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            AppLogger.debug(SceneActivity.TAG, String.format("Save scene to remote failed, reason:%s", new Object[]{((ApiError) error).errorMessage.getMessage()}));
        }

        // A blank server id leaves the scene untouched. Otherwise the id is stored locally, and
        // only then are the creation analytics logged and the image upload started.
        public void handleSaveResponse(SceneRequest request) {
            String serverId = request.sceneId;
            if (StringUtils.isNotBlank(serverId)) {
                SceneActivity.this.scene.setServerId(serverId);
                SceneActivity.this.sceneManager.saveScene(SceneActivity.this.scene);
                SceneActivity.this.trackSceneCreated();
                SceneActivity.this.uploadSceneImage();
            }
        }
    };
    private Callback<SceneRequest> uploadImageCallback = new Callback<SceneRequest>() {
        @Override
        public void onResponse(SceneRequest request) {
            handleUploadResponse(request);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            AppLogger.debug(SceneActivity.TAG, String.format("Upload scene image failed, reason:%s", new Object[]{((ApiError) error).errorMessage.getMessage()}));
        }

        public void handleUploadResponse(SceneRequest request) {
            AppLogger.debug(SceneActivity.TAG, String.format("Upload scene image succeed!", new Object[0]));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scene);
        this.sceneManager = SceneManager.getInstance(DatabaseManager.getInstance());
        this.footer = findViewById(R.id.footer);
        // Measuring with unspecified specs gives the footer a measured height before layout, which
        // getColorPickBounds uses.
        this.footer.measure(0, 0);
        this.customColorPickerContainer = (LinearLayout) findViewById(R.id.ll_scene_custom_color_picker);
        this.colorPicker = (CustomColorPicker) findViewById(R.id.scene_color_picker);
        this.colorPicker.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener is removed first so the mapping is set only once, at the first
                // draw, by which time onCreate has assigned scene.
                SceneActivity.this.colorPicker.getViewTreeObserver().removeOnPreDrawListener(this);
                SparseArray<Boolean> selectedColorMapping = new SparseArray<>(6);
                // A new scene (id 0) starts with the first 3 colors selected, and a saved scene
                // selects one per stored position, e.g. 5 positions mark indices 0 to 4.
                int pos = 3;
                if (SceneActivity.this.scene.getId() != 0) {
                    pos = SceneActivity.this.scene.getPositions().size();
                }
                for (int i = 0; i < pos; i++) {
                    selectedColorMapping.put(i, Boolean.valueOf(true));
                }
                SceneActivity.this.colorPicker.setSelectedColorMapping(selectedColorMapping);
                // Returning false cancels this one drawing pass.
                return false;
            }
        });
        this.colorPicker.setDataChangedListener(this);
        this.brightnessSlider = (BrightnessSlider) findViewById(R.id.scene_brightness_slider);
        this.brightnessSlider.setDelegate(this);
        this.colorPickerIntro = (TextView) findViewById(R.id.scene_color_picker_intro);
        this.saveButton = (TextView) findViewById(R.id.scene_save);
        this.saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SceneActivity.this.saveRequested = true;
                SceneActivity.this.saveScene();
            }
        });
        Bundle extras = getIntent().getExtras();
        Uri imageUri = null;
        if (extras != null) {
            this.roomId = extras.getInt("com.evlaria.home.roomId");
            // -1 means no scene id was passed, so a new scene of the given type (default 0) is
            // created under the default custom name; only this path reads the image uri.
            int sceneId = extras.getInt("com.evlaria.home.sceneId", -1);
            if (sceneId == -1) {
                int type = extras.getInt("com.evlaria.home.sceneType", 0);
                String defaultName = getString(R.string.custom_scene_name);
                this.scene = this.sceneManager.createScene(type, defaultName);
                imageUri = (Uri) extras.getParcelable("palette_imageUri");
            } else {
                this.scene = this.sceneManager.getSceneById(sceneId);
                if (this.scene == null) {
                    AppLogger.info(TAG, "can not use scene id to find out according scene");
                }
            }
        }
        // Reached when there are no extras, or when the id matched no scene.
        if (this.scene == null) {
            AppLogger.info(TAG, "enter to scene activity but the scene is null, finish this activity");
            finish();
            return;
        }
        this.originalName = this.scene.getName();
        Room room = DatabaseManager.getInstance().getRoom(this.roomId);
        List<Bulb> bulbs = RoomManager.getInstance().getBulbsInRoom(room);
        // The filtered list becomes the scene's available bulbs; if none remain connected,
        // saveScene refuses to save.
        removeMissingBulbs(bulbs);
        this.scene.setAvailableBulbs(bulbs);
        setupToolbar(this.scene);
        setBrightness(this.scene.getBrightness());
        // Paired with resumeAll in onDestroy.
        LightShowManager.getInstance().pauseAll();
        this.sceneFragment = ImageColorPickFragment.newInstance(imageUri, this.scene);
        getSupportFragmentManager().beginTransaction().add(R.id.container, this.sceneFragment).commit();
        configureForType(this.scene);
    }

    private void removeMissingBulbs(List<Bulb> bulbs) {
        Iterator<Bulb> iterator = bulbs.iterator();
        while (iterator.hasNext()) {
            // Removing through the iterator avoids a ConcurrentModificationException while walking
            // the list.
            if (appState.getConnectedDevice(((Bulb) iterator.next()).getSerialNumber()) == null) {
                iterator.remove();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LightShowManager.getInstance().resumeAll();
    }

    private void setBrightness(int brightness) {
        this.brightnessSlider.setValue(brightness);
    }

    private void setupToolbar(Scene scene) {
        // Type 0 is titled as a picture scene, and every other type as a color scene.
        if (scene.getType() == 0) {
            getSupportActionBar().setTitle(R.string.picture_uppercase);
        } else {
            getSupportActionBar().setTitle(R.string.color_uppercase);
        }
        Toolbar toolbar = getToolbar();
        toolbar.setSubtitle(scene.getName());
        toolbar.setNavigationIcon(R.drawable.ic_up);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SceneActivity.this.onBackPressed();
            }
        });
    }

    private void configureForType(Scene scene) {
        // Type 2 shows the custom color picker instead of the brightness slider. The intro's top
        // on screen, read once at its first draw, becomes the fragment's maximum bottom. All other
        // types hide the picker.
        if (scene.getType() == 2) {
            this.customColorPickerContainer.setVisibility(View.VISIBLE);
            this.brightnessSlider.setVisibility(View.GONE);
            this.colorPickerIntro.setVisibility(View.VISIBLE);
            this.colorPickerIntro.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    SceneActivity.this.colorPickerIntro.getViewTreeObserver().removeOnPreDrawListener(this);
                    int[] coordinate = new int[2];
                    SceneActivity.this.colorPickerIntro.getLocationOnScreen(coordinate);
                    SceneActivity.this.colorPickerTop = coordinate[1];
                    SceneActivity.this.sceneFragment.setMaxBottom(SceneActivity.this.colorPickerTop);
                    return false;
                }
            });
        } else {
            this.colorPicker.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.scene, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_edit_name) {
            showEditNameDialog();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void showEditNameDialog() {
        this.nameDialog = Alerts.buildDialog(this, R.string.edit_scene_name, R.layout.dialog_edit_scene_name, R.string.action_save, R.string.action_cancel, this.editNameCallback);
        this.positiveButton = this.nameDialog.getActionButton(DialogAction.POSITIVE);
        this.nameInput = (EditText) this.nameDialog.getCustomView().findViewById(R.id.scene_name);
        this.nameInput.setText(this.scene.getName());
        this.nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Save stays enabled only while the name has non-blank text, so "   " disables it.
                SceneActivity.this.positiveButton.setEnabled(s.toString().trim().length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        this.nameDialog.show();
        AndroidUtils.moveCursorToEnd(this.nameInput);
    }

    private void saveScene() {
        // There are three outcomes: with no connected bulbs an alert is shown; an existing scene
        // or a named new one is saved; a new unnamed scene opens the name dialog, whose
        // confirmation resumes the save.
        if (this.scene.getAvailableBulbs().size() == 0) {
            Alerts.showOkDialog(this, R.string.alert_oops, R.string.alert_bulb_needed);
        } else if (this.scene.getId() != 0 || this.nameChanged) {
            showLoading();
            new Thread() {
                @Override
                public void run() {
                    // The changed-value map is rebuilt from scratch for each save.
                    SceneActivity.this.scene.getChangedValues().clear();
                    if (SceneActivity.this.scene.getType() != 2) {
                        // Type 2 hides the slider, so its brightness keeps the stored value.
                        int brightness = SceneActivity.this.brightnessSlider.getBrightness();
                        SceneActivity.this.scene.setBrightness(brightness);
                    }
                    SceneActivity.this.scene.setImageFileName(SceneActivity.this.sceneFragment.getSavedImageName());
                    // The toolbar subtitle holds the confirmed name, set by setupToolbar or by the
                    // edit dialog.
                    SceneActivity.this.scene.setName(SceneActivity.this.getToolbar().getSubtitle().toString());
                    // The edit dialog already set the new name, and the clear above dropped it.
                    if (!SceneActivity.this.originalName.equals(SceneActivity.this.scene.getName())) {
                        SceneActivity.this.scene.getChangedValues().put("name", SceneActivity.this.scene.getName());
                    }
                    if (SceneActivity.this.scene.getType() == 0) {
                        SceneActivity.this.scene.setPictureScene(true);
                    } else {
                        SceneActivity.this.scene.setPictureScene(false);
                    }
                    SceneActivity.this.positions = SceneActivity.this.sceneFragment.getBulbPositions();
                    // Old positions are deleted before the new ones are saved, so the scene ends
                    // with exactly the fragment's current positions.
                    SceneActivity.this.sceneManager.deleteScenePositions(SceneActivity.this.scene);
                    SceneActivity.this.sceneManager.saveScene(SceneActivity.this.scene);
                    SceneActivity.this.sceneManager.savePositions(SceneActivity.this.positions);
                    SceneActivity.this.hideLoading();
                    // The caller gets the scene at once; the remote update below runs after finish
                    // and reports back through saveSceneCallback.
                    Intent intent = new Intent();
                    intent.putExtra("com.evlaria.home.scene", SceneActivity.this.scene);
                    SceneActivity.this.setResult(-1, intent);
                    SceneActivity.this.finish();
                    SceneActivity.this.sceneManager.updateScene(SceneActivity.this.scene, SceneActivity.this.positions, SceneActivity.this.saveSceneCallback);
                }
            }.start();
        } else {
            showEditNameDialog();
        }
    }

    public void uploadSceneImage() {
        new Thread() {
            @Override
            public void run() {
                // Only picture scenes (type 0) that already have a server id upload their image,
                // and the work runs off the main thread.
                if (StringUtils.isNotBlank(SceneActivity.this.scene.getServerId()) && SceneActivity.this.scene.getType() == 0) {
                    SceneActivity.this.scene.setBackgroundImage(SceneActivity.this.sceneFragment.getImagePath());
                    SceneActivity.this.sceneManager.pushScene(SceneActivity.this.scene, SceneActivity.this.uploadImageCallback);
                }
            }
        }.start();
    }

    private void trackSceneCreated() {
        // Type 1 logs the color-scene event, while types 0 and 2 both log the picture-scene event,
        // each to both analytics services.
        if (this.scene.getType() == 1) {
            FlurryEventManager.getInstance().logEvent("m_home_event_create_color_scene");
            AwsAnalyticsManager.getInstance().logEvent("m_home_event_create_color_scene");
        } else {
            FlurryEventManager.getInstance().logEvent("m_home_event_create_picture_scene");
            AwsAnalyticsManager.getInstance().logEvent("m_home_event_create_picture_scene");
        }
    }

    @Override
    public void onBrightnessChanged(int brightness) {
        if (this.sceneFragment != null) {
            // The byte cast keeps the low 8 bits, so 200 arrives as -56.
            this.sceneFragment.setBrightness((byte) brightness);
        }
    }

    @Override
    public void onBrightnessChanging(int brightness) {
        if (this.sceneFragment != null) {
            this.sceneFragment.setBrightness((byte) brightness);
        }
    }

    @Override
    public int[] getColorPickBounds() {
        // Returns left, top, right and bottom in pixels: the top skips the action bar and status
        // bar, and the bottom stops above the footer measured in onCreate. For example, an action
        // bar of 168, a status bar of 72, a 1080 by 1920 screen and a 200 footer give {0, 240,
        // 1080, 1720}.
        int statusBarHeight = 0;
        int topPadding = AndroidUtils.getActionBarHeight((Context) this);
        // The status bar height comes from the platform's android dimen resource; if that resource
        // is missing the id is 0 and the height stays 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
        return new int[]{0, topPadding + statusBarHeight, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight - this.footer.getMeasuredHeight()};
    }

    @Override
    public void setControlsEnabled(boolean enabled) {
        // Only the intro's visibility follows this flag.
        if (enabled) {
            this.colorPickerIntro.setVisibility(View.VISIBLE);
        } else {
            this.colorPickerIntro.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDataChanged(int position) {
        // The picker's changed value is passed to the fragment as its bulb count.
        this.sceneFragment.setBulbCount(position);
    }
}
