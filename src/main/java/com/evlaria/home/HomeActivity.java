/*
 * HomeActivity is the home screen. It holds the scene list, the navigation drawer (rooms,
 * unassigned bulbs, sleep dimmer, settings), a brightness slider and a pull-to-refresh header that
 * rescans for bolts. Several presenters are built in initPresenters and drive the screen through
 * the HomeView, RoomsView, DimView and BoltsView callbacks, while clicks, slider moves and list
 * gestures are passed back to them. Bolt scan, connect and status events arrive through event bus
 * subscriptions and share the screen state in currentRoom, selectedScene, outdatedBolts and
 * knownBulbs. The bus and the presenters are registered in onCreate and released in onDestroy, and
 * child activities report back through onActivityResult keyed by the request code each one was
 * started with.
 */
package com.evlaria.home;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlaria.bolt.BoltDevice;
import com.evlaria.bolt.enums.external.BoltDeviceState;
import com.evlaria.home.models.Bulb;
import com.evlaria.home.models.Dim;
import com.evlaria.home.models.LightMetaData;
import com.evlaria.home.models.Room;
import com.evlaria.home.models.Scene;
import com.evlaria.home.models.Sunrise;
import com.evlaria.home.models.User;
import com.evlaria.home.services.MusicBeatService;
import com.evlaria.home.ui.widgets.BoltScanningView;
import com.evlaria.home.ui.widgets.BrightnessSlider;
import com.evlaria.home.ui.widgets.CircularProgressBar;
import com.evlaria.home.ui.widgets.RevealColorView;
import com.evlaria.home.ui.widgets.SuperSwipeRefreshLayout;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.FlurryEventManager;
import unnamed.AlarmHelper;
import unnamed.BluetoothPresenter;
import unnamed.ConfirmDialog;
import unnamed.BoltFoundEvent;
import unnamed.BoltDeviceState2;
import unnamed.BoltNotFoundEvent;
import unnamed.LightColorPresenter;
import unnamed.BoltScanEvent;
import unnamed.DeviceStatusUpdate;
import unnamed.IndexedBoltDevice;
import unnamed.BoltsView;
import unnamed.BulbDragListener;
import unnamed.BulbManager;
import unnamed.RoomMove;
import unnamed.NamedBoltStatus;
import unnamed.BulbSelection;
import unnamed.AppBus;
import unnamed.DeviceRequestMaps;
import unnamed.ConnectionMonitor;
import unnamed.PrimarySyncTask;
import unnamed.DatabaseManager;
import unnamed.Alerts;
import unnamed.DimPresenter;
import unnamed.DimView;
import unnamed.AwsAnalyticsManager;
import unnamed.HomeScreenController;
import unnamed.HomeView;
import unnamed.DragListener;
import unnamed.SceneHelper;
import unnamed.CollectionUtils;
import unnamed.AppLogger;
import unnamed.BulbAdapter;
import unnamed.RoomItemView;
import unnamed.RoomsView;
import unnamed.SceneListAdapter;
import unnamed.SceneItemAnimator;
import unnamed.PreloadLinearLayoutManager;
import unnamed.RateDialog;
import unnamed.SceneSelectionListener;
import unnamed.SceneManager;
import unnamed.SceneTouchCallback;
import unnamed.SceneTransitions;
import unnamed.ScenesListener;
import unnamed.StringUtils;
import unnamed.SunriseChangedEvent;
import unnamed.SunriseManager;
import unnamed.TimeUtils;
import unnamed.TutorialPresenter;
import unnamed.Dismissable;
import unnamed.VersionChecker;
import unnamed.ScreenMetrics;
import unnamed.AndroidUtils;
import unnamed.IndexHolder;

/**
 * One object serves as the click listener, slider delegate, scene list listener, drag listener and
 * view for every presenter, so each presenter and widget calls straight back into this activity.
 */
public class HomeActivity extends BaseActivity implements View.OnClickListener, BrightnessSlider.Delegate,
        SceneListAdapter.SceneClickListener, DragListener, ScenesListener<Scene>, SceneSelectionListener, HomeView, RoomsView,
        DimView, BoltsView, Dismissable {
    private View firmwareUpdateView;
    private View dimTimeContainer;
    private TextView dimTimeText;
    private ImageView dimStyleIcon;
    private TextView dimSwitcherText;
    private TextView tutorialText;
    /**
     * Height measured when the tutorial text is shown; hideTutorialText slides the text up by this
     * amount to move it out of view.
     */
    private int tutorialTextHeight;
    private SceneHelper lightManager;
    private Sunrise sunrise;
    private BluetoothPresenter bluetoothPresenter;
    private LightColorPresenter boltPresenter;
    private HomeScreenController homePresenter;
    private DimPresenter dimPresenter;
    private TutorialPresenter tutorialPresenter;
    /**
     * Bolts offered for firmware update. showFirmwareUpdate replaces the list, removeUpdatedBolt
     * shrinks it as bolts report in, and startFirmwareUpdate reads only its size for analytics.
     */
    private List<BoltDevice> outdatedBolts;
    private View settingsAction;
    private View settingsIcon;
    private TextView settingsText;
    private View dimTutorial;
    private View dimSleepTimeText;
    private View dimLayout;
    private RelativeLayout firmwareIncompatibleHint;
    private SuperSwipeRefreshLayout swipeRefreshLayout;
    private ImageView refreshArrow;
    protected View lastColorTutorial;
    private TextView refreshDisconnectedAlert;
    private View refreshConnectionLayer;
    private BoltScanningView boltScanningView;
    private RevealColorView revealColorView;
    private View refreshContainer;
    private View refreshSearchingText;
    private CircularProgressBar progressBar;
    /**
     * Centre point for the header colour reveal, computed once on first use by computeRevealCenter
     * and reused after that.
     */
    private Point revealCenter;
    private AnimationSet refreshAnimation;
    private Scene selectedScene;
    private ViewGroup sliderContainer;
    private BrightnessSlider brightnessSlider;
    private View troubleshootingNotification;
    private int troubleshootingNotificationHeight;
    protected View createRoomTutorial;
    protected View roomInfoTutorial;
    private RecyclerView sceneRecyclerView;
    private PreloadLinearLayoutManager sceneLayoutManager;
    private SceneListAdapter sceneAdapter;
    private ItemTouchHelper itemTouchHelper;
    /**
     * Position and view of the scene row last tapped, kept so the result from the scene detail
     * screen can collapse that same row and replace or remove the scene at that position.
     */
    private int openedScenePosition;
    private View openedSceneView;
    private GridView lonelyBulbsGrid;
    /**
     * May still be null before a presenter reports a room; ensureRoom falls back to the all-bulbs
     * room where a room is required.
     */
    private Room currentRoom;
    private DatabaseManager database;
    private SunriseManager sunriseManager;
    private View selectedDivider;
    private TextView allBulbsText;
    private View allBulbsBox;
    private LinearLayout roomList;
    private View addRoomItem;
    private TextView addRoomText;
    private AtomicInteger pendingTasks = new AtomicInteger(0);
    /**
     * Bulbs keyed by serial number. It is filled from presenter lists and the database, an entry
     * is dropped when its bulb is selected and re-added when deselected, and the map is handed to
     * startRoomSync when a connect finishes.
     */
    private Map<String, Bulb> knownBulbs = new HashMap<>();
    /**
     * Set from the launch intent; onPostCreate passes both flags to the home presenter.
     */
    private boolean openDefaultScene = false;
    private boolean fromSignIn = false;
    private boolean pullThresholdReached = false;
    /**
     * Together with sceneDetailClosed, this gates onItemClick: the first tap always opens a scene,
     * and later taps open one only after the previous detail screen has returned, so repeated taps
     * during the expand animation start no second detail screen.
     */
    private boolean firstSceneOpen = true;
    private boolean sceneDetailClosed = false;
    /**
     * Callbacks from each room row in the drawer; the same delegate object is shared by every
     * RoomItemView created in showRooms and updateRooms.
     */
    RoomItemView.Delegate roomItemDelegate = new RoomItemView.Delegate() {
        @Override
        public void onEditRoom(Room room) {
            HomeActivity.this.openRoomEditor(room, null);
        }

        @Override
        public void onRoomSelected(Room room) {
            HomeActivity.this.hideRoomInfoTutorial();
            // A room is selected by passing its name to the presenter, the same call the all-bulbs
            // row makes with its own name.
            HomeActivity.this.homePresenter.runNamedCommand(room.getName());
            HomeActivity.this.homePresenter.startCreateTutorial();
            // Changing room ends any running sleep dim.
            HomeActivity.this.dimPresenter.stopDimIfActive();
        }
    };
    /**
     * Buttons of the recommended upgrade dialog from showFirmwareUpgradeDialog; Update starts the
     * firmware screen for outdatedBolts, Not now only closes the dialog, and both log an event to
     * each analytics manager.
     */
    ConfirmDialog.ButtonCallback upgradeDialogCallback = new ConfirmDialog.ButtonCallback() {
        @Override
        public void onPositive(ConfirmDialog dialog) {
            HomeActivity.this.startFirmwareUpdate(HomeActivity.this.outdatedBolts);
            FlurryEventManager.getInstance().logEvent("m_home_recommend_ota_upgrade_dialog_tap_update");
            AwsAnalyticsManager.getInstance().logEvent("m_home_recommend_ota_upgrade_dialog_tap_update");
        }

        @Override
        public void onNegative(ConfirmDialog dialog) {
            dialog.dismiss();
            FlurryEventManager.getInstance().logEvent("m_home_recommend_ota_upgrade_dialog_tap_not_now");
            AwsAnalyticsManager.getInstance().logEvent("m_home_recommend_ota_upgrade_dialog_tap_not_now");
        }
    };
    /**
     * Same actions as upgradeDialogCallback but attached to the dialog from showOadUpdateDialog,
     * with separate event names so the two dialogs can be told apart in analytics.
     */
    ConfirmDialog.ButtonCallback oadDialogCallback = new ConfirmDialog.ButtonCallback() {
        @Override
        public void onPositive(ConfirmDialog dialog) {
            HomeActivity.this.startFirmwareUpdate(HomeActivity.this.outdatedBolts);
            FlurryEventManager.getInstance().logEvent("m_home_recommend_ota_dialog_tap_update");
            AwsAnalyticsManager.getInstance().logEvent("m_home_recommend_ota_dialog_tap_update");
        }

        @Override
        public void onNegative(ConfirmDialog dialog) {
            dialog.dismiss();
            FlurryEventManager.getInstance().logEvent("m_home_recommend_ota_dialog_tap_not_now");
            AwsAnalyticsManager.getInstance().logEvent("m_home_recommend_ota_dialog_tap_not_now");
        }
    };
    /**
     * When the scanning view in the refresh header finishes, this hides the connection layer, ends
     * the refresh spinner, releases the lock on pulling and restarts the presenter's schedule
     * check.
     */
    private BoltScanningView.Listener scanningListener = new BoltScanningView.Listener() {
        @Override
        public void onScanFinished() {
            HomeActivity.this.refreshConnectionLayer.setVisibility(View.INVISIBLE);
            HomeActivity.this.swipeRefreshLayout.setRefreshing(false);
            HomeActivity.this.swipeRefreshLayout.unlock();
            HomeActivity.this.homePresenter.startScheduleCheck();
        }
    };

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        registerEventBus();
        if (!redirectIfLoggedOut()) {
            setContentView(com.evlaria.home.R.layout.activity_home);
            readIntentExtras();
            initPresenters();
            initViews();
        }
    }

    @Override
    protected void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);
        homePresenter.applyState(openDefaultScene, fromSignIn);
        dimPresenter.resetDim();
    }

    protected void registerEventBus() {
        AppBus.INSTANCE.register(this);
    }

    /** Sends the user to bulb searching when nobody is signed in; returns whether this activity finished. */
    protected boolean redirectIfLoggedOut() {
        boolean redirected;
        if (User.currentUser == null) {
            startActivity(new Intent(this, BulbSearchingActivity.class));
            finish();
            redirected = true;
        } else {
            redirected = false;
        }
        return redirected;
    }

    /**
     * A sceneId extra of exactly 0 asks for the default scene; a missing extra reads as -1 and
     * leaves openDefaultScene false. Example: sceneId 0 sets it true, sceneId 5 does not.
     * fromSignIn is read as false when absent.
     */
    protected void readIntentExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.getInt("com.evlaria.home.sceneId", -1) == 0) {
                openDefaultScene = true;
            }
            fromSignIn = extras.getBoolean("com.evlaria.home.fromSignIn", false);
        }
    }

    /**
     * Finds every view and wires listeners. Several views are measured with measure(0, 0) so their
     * measured sizes are ready before layout, because the tutorial callouts are placed from those
     * sizes.
     */
    protected void initViews() {
        getWindow().setBackgroundDrawable(null);
        sceneRecyclerView = (RecyclerView) findViewById(com.evlaria.home.R.id.rv_multi_scene);
        sceneRecyclerView.setHasFixedSize(true);
        sceneLayoutManager = new PreloadLinearLayoutManager(this);
        sceneLayoutManager.setOrientation(PreloadLinearLayoutManager.VERTICAL);
        // The layout manager is given one screen height of extra layout space, so rows just
        // outside the visible area are laid out ahead of scrolling.
        sceneLayoutManager.setExtraLayoutSpace(ScreenMetrics.screenHeight);
        sceneRecyclerView.setLayoutManager(sceneLayoutManager);
        sceneRecyclerView.setItemAnimator(new SceneItemAnimator());
        sceneRecyclerView.getItemAnimator().setAddDuration(600L);
        sceneRecyclerView.getItemAnimator().setRemoveDuration(600L);
        // The adapter starts with an empty list; showScenes fills it once the presenter has loaded
        // scenes.
        sceneAdapter = new SceneListAdapter(this, new ArrayList<>(), this, sceneLayoutManager);
        sceneAdapter.setClickListener(this);
        sceneAdapter.setListener(this);
        sceneRecyclerView.setAdapter(sceneAdapter);
        // Row dragging goes through this ItemTouchHelper, started from onDragRequested when the
        // adapter asks for it.
        SceneTouchCallback touchCallback = new SceneTouchCallback(sceneAdapter);
        itemTouchHelper = new ItemTouchHelper(touchCallback);
        itemTouchHelper.attachToRecyclerView(sceneRecyclerView);
        allBulbsText = (TextView) findViewById(com.evlaria.home.R.id.drawer_all_bulbs_tv);
        selectedDivider = findViewById(com.evlaria.home.R.id.selected_divider);
        allBulbsBox = findViewById(com.evlaria.home.R.id.drawer_all_bulbs_box);
        // The screen starts with All bulbs marked as the selected drawer entry.
        allBulbsBox.setSelected(true);
        allBulbsBox.setOnClickListener(this);
        roomList = (LinearLayout) findViewById(com.evlaria.home.R.id.navdrawer_items_room_list);
        addRoomItem = findViewById(com.evlaria.home.R.id.drawer_item_add_room);
        addRoomItem.measure(0, 0);
        addRoomItem.setOnClickListener(this);
        addRoomText = (TextView) findViewById(com.evlaria.home.R.id.add_room_tv);
        addRoomText.measure(0, 0);
        lonelyBulbsGrid = (GridView) findViewById(com.evlaria.home.R.id.navdrawer_items_lonely_lights_grid);
        // The unassigned bulbs grid accepts bulbs dropped onto it in grid drag mode.
        lonelyBulbsGrid.setOnDragListener(new BulbDragListener(BulbDragListener.DRAG_MODE_GRID));
        firmwareUpdateView = findViewById(com.evlaria.home.R.id.firmware_update_view);
        dimTimeContainer = findViewById(com.evlaria.home.R.id.ll_dim_time_container);
        dimTimeContainer.setOnClickListener(this);
        dimTimeText = (TextView) findViewById(com.evlaria.home.R.id.universal_dim_time_tv);
        dimStyleIcon = (ImageView) findViewById(com.evlaria.home.R.id.universal_dim_style_iv);
        dimSwitcherText = (TextView) findViewById(com.evlaria.home.R.id.universal_switcher_tv);
        dimSwitcherText.setOnClickListener(this);
        tutorialText = (TextView) findViewById(com.evlaria.home.R.id.tv_tutorial_text);
        findViewById(com.evlaria.home.R.id.action_settings).setOnClickListener(this);
        settingsAction = findViewById(com.evlaria.home.R.id.action_settings);
        settingsAction.measure(0, 0);
        settingsText = (TextView) findViewById(com.evlaria.home.R.id.settings_tv);
        settingsText.measure(0, 0);
        settingsIcon = findViewById(com.evlaria.home.R.id.ic_settings);
        settingsIcon.measure(0, 0);
        lastColorTutorial = findViewById(com.evlaria.home.R.id.tv_last_color_tutorial);
        lastColorTutorial.measure(0, 0);
        lastColorTutorial.setOnClickListener(this);
        createRoomTutorial = findViewById(com.evlaria.home.R.id.tv_create_room_tutorial);
        createRoomTutorial.setOnClickListener(this);
        roomInfoTutorial = findViewById(com.evlaria.home.R.id.tv_room_info_tutorial);
        roomInfoTutorial.measure(0, 0);
        roomInfoTutorial.setOnClickListener(this);
        dimTutorial = findViewById(com.evlaria.home.R.id.tv_universal_dim_tutorial);
        dimTutorial.setOnClickListener(this);
        dimSleepTimeText = findViewById(com.evlaria.home.R.id.universal_dim_sleep_time_tv);
        dimLayout = findViewById(com.evlaria.home.R.id.universal_dim_layout);
        firmwareIncompatibleHint = (RelativeLayout) findViewById(com.evlaria.home.R.id.rl_fw_incompatible_hint);
        progressBar = (CircularProgressBar) findViewById(com.evlaria.home.R.id.progress);
        sliderContainer = (ViewGroup) findViewById(com.evlaria.home.R.id.slider_container);
        brightnessSlider = (BrightnessSlider) findViewById(com.evlaria.home.R.id.scene_brightness_slider);
        brightnessSlider.setDelegate(this);
        initSwipeRefresh();
        troubleshootingNotification = findViewById(com.evlaria.home.R.id.rl_troubleshooting_notification);
        findViewById(com.evlaria.home.R.id.trouble_shooting_help).setOnClickListener(this);
        findViewById(com.evlaria.home.R.id.trouble_shooting_ignore).setOnClickListener(this);
        findViewById(com.evlaria.home.R.id.iv_trouble_shooting_close).setOnClickListener(this);
        // Pixel height used as the slide distance for the troubleshooting banner in both
        // directions.
        troubleshootingNotificationHeight = getResources().getDimensionPixelSize(
                com.evlaria.home.R.dimen.help_notification_height);
    }

    /**
     * The light manager's handler thread starts before the presenters that use it. Each register
     * call here is matched by an unregister in onDestroy, and the analytics session resumed here
     * is paused there.
     */
    protected void initPresenters() {
        database = DatabaseManager.getInstance();
        sunriseManager = SunriseManager.getInstance();
        lightManager = SceneHelper.getInstance();
        lightManager.startHandlerThread();
        bluetoothPresenter = new BluetoothPresenter(this);
        bluetoothPresenter.start();
        boltPresenter = new LightColorPresenter(this, appState, SceneHelper.getInstance());
        boltPresenter.setRefreshEnabled(true);
        boltPresenter.register();
        homePresenter = new HomeScreenController(this, database);
        homePresenter.register();
        dimPresenter = new DimPresenter(this);
        dimPresenter.register();
        tutorialPresenter = new TutorialPresenter(this);
        tutorialPresenter.register();
        PrimarySyncTask.getInstance().start();
        AlarmHelper.refresh(this);
        // As on the bulb searching screen; the answer comes to versionCheckEventHandle.
        VersionChecker.getInstance().checkVersion();
        FlurryEventManager.getInstance().resumeSession();
        AwsAnalyticsManager.getInstance().ensureUserId();
    }

    /**
     * Switches the All bulbs row between its selected look (highlight colour, divider shown) and
     * its plain look (white text, divider gone).
     */
    private void setAllBulbsSelected(boolean selected) {
        if (selected) {
            allBulbsText.setTextColor(getResources().getColor(com.evlaria.home.R.color.item_selected));
            allBulbsBox.setSelected(true);
            selectedDivider.setVisibility(View.VISIBLE);
        } else {
            allBulbsBox.setSelected(false);
            allBulbsText.setTextColor(AndroidUtils.whiteColor);
            selectedDivider.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onBluetoothStateChanged(boolean enabled, boolean changed) {
        super.onBluetoothStateChanged(enabled, changed);
        if (enabled) {
            bluetoothPresenter.onBluetoothEnabled();
        }
    }

    /**
     * Places the callout beside the settings row and only while the drawer is open. It is centred
     * vertically on the row: with the row at y=400, callout height 60 and row height 40, y = 400 +
     * 20/2 = 410. x is 20px right of the settings label, and the drawer scrolls so the callout is
     * in view.
     */
    public void showLastColorTutorial() {
        if (lastColorTutorial != null && isNavDrawerOpen()) {
            lastColorTutorial.setY(settingsAction.getY()
                    + Math.abs(lastColorTutorial.getMeasuredHeight() - settingsAction.getMeasuredHeight()) / 2);
            lastColorTutorial.setX(settingsText.getX() + settingsText.getWidth() + 20.0F);
            lastColorTutorial.setVisibility(View.VISIBLE);
            if (navDrawerContent != null) {
                navDrawerContent.smoothScrollTo(0, (int) lastColorTutorial.getY());
            }
        }
    }

    public void showCreateRoomTutorial() {
        if (createRoomTutorial != null && isNavDrawerOpen()) {
            // Same vertical centring as the last-colour callout, but against the Add room row.
            createRoomTutorial.setY(addRoomItem.getY()
                    + Math.abs(createRoomTutorial.getMeasuredHeight() - addRoomItem.getMeasuredHeight()) / 2);
            createRoomTutorial.setX(addRoomText.getX() + addRoomText.getWidth() + 20.0F);
            createRoomTutorial.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Centres the callout vertically in the toolbar and places it 20px right of whichever of
     * toolbar children 0 and 2 ends further right. Unlike the other callouts it does not require
     * an open drawer.
     */
    public void showRoomInfoTutorial() {
        roomInfoTutorial.setY((getToolbar().getHeight() - roomInfoTutorial.getMeasuredHeight()) / 2);
        int max = Math.max(getToolbar().getChildAt(2).getRight(), getToolbar().getChildAt(0).getRight());
        roomInfoTutorial.setX(max + 20);
        roomInfoTutorial.setVisibility(View.VISIBLE);
    }

    public void showDimTutorial() {
        if (dimTutorial != null && isNavDrawerOpen()) {
            // The dim callout sits a third of the way down the dim layout, aligned with the sleep
            // time label.
            dimTutorial.setY(dimLayout.getY() + dimLayout.getMeasuredHeight() / 3);
            dimTutorial.setX(dimSleepTimeText.getX());
            dimTutorial.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hiding a tutorial moves the chain along: last colour leads to dim, dim to create room, and
     * create room to room info, which ends it. The visibility checks keep a tap on an already
     * hidden step from starting the next one again.
     */
    protected void hideLastColorTutorial() {
        if (lastColorTutorial.getVisibility() == View.VISIBLE) {
            lastColorTutorial.setVisibility(View.GONE);
            showDimTutorial();
        }
    }

    protected void hideCreateRoomTutorial() {
        createRoomTutorial.setVisibility(View.GONE);
        showRoomInfoTutorial();
    }

    protected void hideRoomInfoTutorial() {
        if (roomInfoTutorial.getVisibility() == View.VISIBLE) {
            roomInfoTutorial.setVisibility(View.GONE);
        }
    }

    protected void hideDimTutorial() {
        if (dimTutorial.getVisibility() == View.VISIBLE) {
            dimTutorial.setVisibility(View.GONE);
            showCreateRoomTutorial();
        }
    }

    /**
     * Handles every click registered in initViews and by tutorial callouts. Several actions also
     * hide the tutorial that points at them, so using the feature moves the tutorial chain along.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case com.evlaria.home.R.id.universal_switcher_tv:
                dimPresenter.toggleDim(currentRoom);
                hideDimTutorial();
                break;
            case com.evlaria.home.R.id.trouble_shooting_help:
                hideTroubleshootingNotification();
                openTroubleshooting();
                break;
            case com.evlaria.home.R.id.trouble_shooting_ignore:
                hideTroubleshootingNotification();
                break;
            case com.evlaria.home.R.id.iv_trouble_shooting_close:
                // Choosing not to see the notification again disconnects the bulb through the
                // presenter and then slides the banner away; Cancel keeps it.
                Alerts.showAlertDialog(this,
                        com.evlaria.home.R.string.troubleshooting_notification_ignore_alert_content,
                        com.evlaria.home.R.string.do_not_show_again, com.evlaria.home.R.string.action_cancel,
                        new ConfirmDialog.ButtonCallback() {
                    @Override
                    public void onPositive(ConfirmDialog dialog) {
                        super.onPositive(dialog);
                        HomeActivity.this.homePresenter.disconnectBulb();
                        HomeActivity.this.hideTroubleshootingNotification();
                    }
                });
                break;
            case com.evlaria.home.R.id.tv_room_info_tutorial:
                hideRoomInfoTutorial();
                break;
            case com.evlaria.home.R.id.ll_dim_time_container:
                openDimSettings();
                hideDimTutorial();
                break;
            case com.evlaria.home.R.id.drawer_all_bulbs_box:
                // "ALL BULBS" is the name of the built-in room. showRooms and updateRooms leave it
                // out of the room list, highlightRoom and ensureRoom look it up by this name.
                homePresenter.runNamedCommand("ALL BULBS");
                break;
            case com.evlaria.home.R.id.drawer_item_add_room:
                openRoomEditor(null, selectedScene);
                break;
            case com.evlaria.home.R.id.action_settings:
                openSettings();
                hideLastColorTutorial();
                break;
            case com.evlaria.home.R.id.tv_last_color_tutorial:
                hideLastColorTutorial();
                break;
            case com.evlaria.home.R.id.tv_create_room_tutorial:
                hideCreateRoomTutorial();
                break;
            case com.evlaria.home.R.id.tv_universal_dim_tutorial:
                hideDimTutorial();
                break;
            default:
                break;
        }
    }

    private void openDimSettings() {
        // Started with request code 7; a result other than cancel makes onActivityResult reset the
        // dim display.
        startActivityForResult(new Intent(this, SetDimActivity.class), 7);
        overridePendingTransition(com.evlaria.home.R.anim.abc_slide_in_bottom, 0);
    }

    @Override
    public void showScenes(List<Scene> list) {
        if (sceneAdapter != null) {
            sceneAdapter.setScenes(list);
            onScenesChanged(list);
            homePresenter.startTutorialCheck();
        }
    }

    @Override
    public void onSelectedSceneChanged(int previous, int current) {
        if (selectedScene != null && StringUtils.isNotEmpty(selectedScene.getName())) {
            setToolbarSubtitle(selectedScene.getName().toUpperCase());
            updateSlider();
        }
        if (previous != -1) {
            SceneTransitions.updateSelection(sceneAdapter.getViewAtPosition(previous), false, this);
        }
        SceneTransitions.updateSelection(sceneAdapter.getViewAtPosition(current), true, this);
    }

    @Override
    public void showRateDialog() {
        RateDialog.Callback callback = new RateDialog.Callback() {
            @Override
            public void onRateAction(RateDialog.RateAction result) {
                HomeActivity.this.homePresenter.startSchedule(result);
            }
        };
        RateDialog.show(this, callback);
    }

    /**
     * States: 0 plain navigation icon, 1 and 3 animated sequences started right away, 2
     * disconnected icon, any other value leaves the icon as it is. The casts expect the two
     * sequence drawables to be AnimationDrawables.
     */
    public void setNavigationState(int state) {
        Toolbar toolbar = getToolbar();
        if (toolbar != null) {
            switch (state) {
                case 0:
                    toolbar.setNavigationIcon(com.evlaria.home.R.drawable.ic_navigation_basic);
                    break;
                case 1:
                    toolbar.setNavigationIcon(com.evlaria.home.R.drawable.refresh_seq_new);
                    ((AnimationDrawable) toolbar.getNavigationIcon()).start();
                    break;
                case 2:
                    toolbar.setNavigationIcon(com.evlaria.home.R.drawable.ic_navigation_disconnected);
                    break;
                case 3:
                    toolbar.setNavigationIcon(com.evlaria.home.R.drawable.refresh_seq_nav);
                    ((AnimationDrawable) toolbar.getNavigationIcon()).start();
                    break;
                default:
                    break;
            }
        }
    }

    public void setRefreshLocked(boolean locked) {
        if (locked) {
            swipeRefreshLayout.lock();
        } else {
            swipeRefreshLayout.unlock();
        }
    }

    @Override
    public void updateNavigationIcon() {
        if (hasVisibleHint()) {
            setNavigationState(1);
        } else if (lightManager.hasDisconnectedBulbs()) {
            setNavigationState(2);
        } else {
            setNavigationState(0);
        }
    }

    private boolean hasVisibleHint() {
        return firmwareUpdateView.getVisibility() == View.VISIBLE || lastColorTutorial.getVisibility() == View.VISIBLE
                || createRoomTutorial.getVisibility() == View.VISIBLE || roomInfoTutorial.getVisibility() == View.VISIBLE
                || dimTutorial.getVisibility() == View.VISIBLE;
    }

    @Override
    public void showSceneTutorial() {
        showTutorialText(getString(com.evlaria.home.R.string.tutorial_scene_tap_into));
    }

    /**
     * Measures the text to learn its height, moves it up by that height, makes it visible and
     * slides it down after a 600 ms delay. The ViewPropertyAnimator starts on its own at the next
     * frame, so start() is not needed.
     */
    public void showTutorialText(String text) {
        tutorialText.setText(text);
        tutorialText.measure(0, 0);
        tutorialTextHeight = tutorialText.getMeasuredHeight();
        tutorialText.setTranslationY(-tutorialTextHeight);
        tutorialText.setVisibility(View.VISIBLE);
        tutorialText.animate().setDuration(600L).translationY(0.0F)
                .setInterpolator(new AccelerateDecelerateInterpolator()).setStartDelay(600L);
    }

    @Override
    public void hideTutorialText() {
        if (tutorialText.getVisibility() == View.VISIBLE) {
            tutorialText.animate().setDuration(600L).translationY(-tutorialTextHeight)
                    .setInterpolator(new AccelerateInterpolator()).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    HomeActivity.this.tutorialText.setVisibility(View.GONE);
                }
            }).start();
        }
    }

    @Override
    public void showTroubleshootingNotification() {
        // Only starts the slide-in while the notification is GONE, so repeated calls do not
        // restart it.
        if (troubleshootingNotification.getVisibility() == View.GONE) {
            troubleshootingNotification.setTranslationY(-troubleshootingNotificationHeight);
            troubleshootingNotification.setVisibility(View.VISIBLE);
            troubleshootingNotification.animate().setDuration(600L).translationY(0.0F)
                    .setInterpolator(new AccelerateDecelerateInterpolator()).start();
        }
    }

    public void hideTroubleshootingNotification() {
        // Translation is reset to 0 before sliding up. The banner only becomes GONE at the end of
        // the animation, which is what lets showTroubleshootingNotification slide it in again
        // later.
        if (troubleshootingNotification.getVisibility() == View.VISIBLE) {
            troubleshootingNotification.setTranslationY(0.0F);
            troubleshootingNotification.animate().setDuration(600L).translationY(-troubleshootingNotificationHeight)
                    .setInterpolator(new DecelerateInterpolator()).withEndAction(new Runnable() {
                @Override
                public void run() {
                    HomeActivity.this.troubleshootingNotification.setVisibility(View.GONE);
                }
            }).start();
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        Scene scene = (Scene) sceneAdapter.getScenes().get(position);
        if (scene == null) {
            AppLogger.warning("debug_other", "can not open scene detail view because itemScene is null");
            Alerts.showToast(this, com.evlaria.home.R.string.something_went_wrong);
        } else if (firstSceneOpen || sceneDetailClosed) {
            this.openedScenePosition = position;
            this.openedSceneView = view;
            homePresenter.finishTutorialCheck();
            sceneDetailClosed = false;
            SceneTransitions.expandScene(view, getToolbar(), sceneRecyclerView, sliderContainer, this,
                    new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    HomeActivity.this.openSceneDetail(scene);
                }
            });
            dimPresenter.stopDimIfActive();
            if (firstSceneOpen) {
                firstSceneOpen = false;
            }
        }
    }

    @Override
    public void showRooms(List<Room> list) {
        roomList.removeAllViews();
        for (Room room : list) {
            if (!room.getName().equals("ALL BULBS")) {
                RoomItemView roomItem = new RoomItemView(this);
                roomItem.setData(room);
                roomItem.setTag(room);
                roomItem.setDelegate(roomItemDelegate);
                roomList.addView(roomItem);
            }
        }
    }

    /**
     * Bulbs with an empty serial number are skipped, since the map is keyed by serial.
     */
    public void cacheBulbs(List<Bulb> list) {
        for (Bulb bulb : list) {
            if (StringUtils.isNotEmpty(bulb.getSerialNumber())) {
                knownBulbs.put(bulb.getSerialNumber(), bulb);
            }
        }
    }

    /**
     * Adds the action bulb to the end of the caller's list before handing it to a new adapter;
     * refreshLonelyBulbs counts on that item staying last.
     */
    public void showLonelyBulbs(List<Bulb> list) {
        list.add(Bulb.createActionBulb());
        lonelyBulbsGrid.setAdapter(new BulbAdapter(this, list));
    }

    /**
     * A null room opens the editor for a new room, and a scene, when given, is passed along by id.
     * The result comes back as request code 4.
     */
    protected void openRoomEditor(Room room, Scene scene) {
        Intent intent = new Intent(this, AddRoomActivity.class);
        if (room != null) {
            intent.putExtra("com.evlaria.home.roomId", room.getId());
        }
        if (scene != null) {
            intent.putExtra("com.evlaria.home.sceneId", scene.getId());
        }
        startActivityForResult(intent, 4);
        overridePendingTransition(com.evlaria.home.R.anim.abc_slide_in_bottom, 0);
    }

    @Override
    public void highlightRoom(String name) {
        if (name.equals("ALL BULBS")) {
            setAllBulbsSelected(true);
        } else {
            setAllBulbsSelected(false);
        }
        int childCount = roomList.getChildCount();
        for (int i = 0; i < childCount; i++) {
            RoomItemView childAt = (RoomItemView) roomList.getChildAt(i);
            if (name.equals(childAt.getData().getName())) {
                childAt.setSelected(true);
            } else {
                childAt.setSelected(false);
            }
        }
    }

    public void setToolbarTitle(String title) {
        getToolbar().setTitle(title);
    }

    public void setToolbarSubtitle(String subtitle) {
        getToolbar().setSubtitle(subtitle);
    }

    /**
     * Passes the current room's scene when a room is known; Settings returns no result.
     */
    protected void openSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        if (currentRoom != null) {
            intent.putExtra("com.evlaria.home.scene", currentRoom.getScene());
        }
        startActivity(intent);
        overridePendingTransition(com.evlaria.home.R.anim.abc_slide_in_bottom, 0);
    }

    @Override
    public void removeRoomItem(Room room) {
        int childCount = roomList.getChildCount();
        for (int i = 0; i < childCount; i++) {
            RoomItemView childAt = (RoomItemView) roomList.getChildAt(i);
            if (room.getName().equals(childAt.getData().getName())) {
                roomList.removeView(childAt);
                break;
            }
        }
    }

    @Override
    public void updateRooms(List<Room> list) {
        Map map = new HashMap<>();
        for (int i = 0; i < roomList.getChildCount(); i++) {
            RoomItemView childAt = (RoomItemView) roomList.getChildAt(i);
            map.put(((Room) childAt.getTag()).getName(), childAt);
        }
        for (Room room : list) {
            if (!room.getName().equals("ALL BULBS")) {
                RoomItemView roomItem = (RoomItemView) map.get(room.getName());
                if (roomItem != null) {
                    roomItem.setData(room);
                } else {
                    roomItem = new RoomItemView(this);
                    roomItem.setData(room);
                    roomItem.setDelegate(roomItemDelegate);
                    roomList.addView(roomItem);
                }
                map.remove(room.getName());
                roomItem.setTag(room);
            }
        }
        // Items still in the map belong to rooms that no longer exist
        for (RoomItemView roomItem : (Collection<RoomItemView>) map.values()) {
            roomList.removeView(roomItem);
        }
    }

    /**
     * Besides storing the sunrise this also replaces currentRoom, which the presenter passes as
     * the all-bulbs room.
     */
    public void setSunrise(Sunrise sunrise, Room room) {
        this.sunrise = sunrise;
        this.currentRoom = room;
    }

    @Override
    public void setCurrentRoom(Room room) {
        this.currentRoom = room;
        setToolbarTitle(this.currentRoom.getName().toUpperCase());
    }

    @Override
    public void onSceneSelected(Scene scene) {
        this.selectedScene = scene;
        homePresenter.setRoomScene(currentRoom, scene);
        if (scene.isDefaultScene()) {
            lightManager.applyDefaultScene(currentRoom);
        }
        sceneRecyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                HomeActivity.this.homePresenter.reorderScenes(HomeActivity.this.selectedScene,
                        HomeActivity.this.sceneAdapter.getScenes());
            }
        }, 400L);
    }

    /**
     * Requires selectedScene to be set; a sunrise scene gets the sunrise slider image, others the
     * plain slider.
     */
    public void updateSlider() {
        if (selectedScene.isSunrise()) {
            showSunriseSlider();
        } else {
            showDefaultSlider();
        }
    }

    @Override
    public void closeNavDrawer() {
        super.closeNavDrawer();
    }

    /**
     * Reuses the adapter set by showLonelyBulbs, so that must have run first; the action bulb is
     * again appended last.
     */
    public void updateLonelyBulbs(List<Bulb> list) {
        list.add(Bulb.createActionBulb());
        BulbAdapter adapter = (BulbAdapter) lonelyBulbsGrid.getAdapter();
        adapter.setBulbs(list);
        adapter.notifyDataSetChanged();
    }

    /**
     * The list is always replaced, but the button listener is attached only when the view switches
     * from GONE to visible.
     */
    public void showFirmwareUpdate(List<BoltDevice> list) {
        outdatedBolts = list;
        if (firmwareUpdateView.getVisibility() == View.GONE) {
            firmwareUpdateView.setVisibility(View.VISIBLE);
            firmwareUpdateView.findViewById(com.evlaria.home.R.id.btn_update_fw).setOnClickListener(
                    new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HomeActivity.this.startFirmwareUpdate(HomeActivity.this.outdatedBolts);
                }
            });
        }
    }

    public void hideFirmwareUpdate() {
        if (firmwareUpdateView.getVisibility() == View.VISIBLE) {
            firmwareUpdateView.setVisibility(View.GONE);
            firmwareUpdateView.setOnClickListener(null);
        }
    }

    public void showFirmwareIncompatibleHint() {
        // Only acts while the hint is GONE, so repeated calls do not re-attach or re-position
        // it.
        if (firmwareIncompatibleHint.getVisibility() == View.GONE) {
            firmwareIncompatibleHint.setVisibility(View.VISIBLE);
            firmwareIncompatibleHint.findViewById(com.evlaria.home.R.id.btn_update_fw).setOnClickListener(
                    new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HomeActivity.this.startFirmwareUpdate(HomeActivity.this.outdatedBolts);
                }
            });
            // The hint is placed below the tutorial text while that text is showing, and at the
            // top otherwise.
            if (tutorialText.getVisibility() == View.VISIBLE) {
                RelativeLayout.LayoutParams layoutParams =
                        (RelativeLayout.LayoutParams) firmwareIncompatibleHint.getLayoutParams();
                layoutParams.addRule(3, com.evlaria.home.R.id.tv_tutorial_text);
                firmwareIncompatibleHint.setLayoutParams(layoutParams);
            } else {
                RelativeLayout.LayoutParams layoutParams =
                        (RelativeLayout.LayoutParams) firmwareIncompatibleHint.getLayoutParams();
                layoutParams.addRule(10);
                firmwareIncompatibleHint.setLayoutParams(layoutParams);
            }
        }
    }

    public void hideFirmwareIncompatibleHint() {
        if (firmwareIncompatibleHint.getVisibility() == View.VISIBLE) {
            firmwareIncompatibleHint.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the firmware screen with request code 5; the list itself is not passed on, only its
     * size goes to both analytics managers, so it must be non-null.
     */
    protected void startFirmwareUpdate(List<BoltDevice> list) {
        startActivityForResult(new Intent(this, ParallelOtaActivity.class), 5);
        FlurryEventManager.getInstance().logEventWithAttribute("m_home_event_upgrade_firmware", "num_bolts",
                String.valueOf(list.size()));
        AwsAnalyticsManager.getInstance().logEventWithAttribute("m_home_event_upgrade_firmware", "num_bolts",
                String.valueOf(list.size()));
    }

    /**
     * Works only while outdatedBolts holds devices. Walking the list, a device with no info is
     * removed and the walk goes on; a device with an empty serial or with the given serial is
     * removed and the walk stops.
     */
    public void removeUpdatedBolt(String serialNumber) {
        if (CollectionUtils.isNotEmpty(outdatedBolts)) {
            Iterator<BoltDevice> iterator = outdatedBolts.iterator();
            while (iterator.hasNext()) {
                BoltDevice device = iterator.next();
                BoltDeviceState2 info = appState.getBoltInfo(device);
                if (info == null) {
                    iterator.remove();
                    continue;
                }
                if (StringUtils.isEmpty(info.getSerialNumber())) {
                    iterator.remove();
                    break;
                }
                if (serialNumber.equals(info.getSerialNumber())) {
                    iterator.remove();
                    break;
                }
                if (StringUtils.isEmpty(info.getSerialNumber())
                        && AndroidUtils.isReverseOf(device.getAddress(), serialNumber)) {
                    iterator.remove();
                    break;
                }
            }
            // After the removal, the devices still in the OAD state are counted. An empty outdated
            // list hides both update views; with devices left but none in OAD only the
            // incompatible hint is hidden.
            List list = new ArrayList<>();
            for (BoltDevice device : outdatedBolts) {
                if (device.getState() == BoltDeviceState.OAD) {
                    list.add(device);
                }
            }
            if (outdatedBolts.size() == 0) {
                hideFirmwareUpdate();
                hideFirmwareIncompatibleHint();
                return;
            }
            if (list.size() == 0) {
                hideFirmwareIncompatibleHint();
            }
            return;
        }
    }

    /**
     * Takes the list excludeBulbs returns for the adapter's bulbs and the given bulbs, then
     * inserts the given bulbs just before its last item, the action bulb. Example: [a, action]
     * with list [b] becomes [a, b, action]. The returned list must hold at least one item, or the
     * index size() - 1 is -1.
     */
    public void refreshLonelyBulbs(List<Bulb> list) {
        BulbAdapter adapter = (BulbAdapter) lonelyBulbsGrid.getAdapter();
        List<Bulb> currentBulbs = adapter.getBulbs();
        List<Bulb> remainingBulbs = BulbManager.getInstance().excludeBulbs(currentBulbs, list);
        // Re-insert the given bulbs before the trailing placeholder item
        remainingBulbs.addAll(remainingBulbs.size() - 1, list);
        adapter.setBulbs(remainingBulbs);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void reconnectBolts() {
        BoltDevice[] devices = appState.getConnectedDevices();
        if (devices != null && devices.length > 0) {
            Map<String, BoltDeviceState2> map = new HashMap<>();
            for (BoltDevice device : devices) {
                BoltDeviceState2 info = appState.getBoltInfo(device);
                // Each connected device is expected to have bolt info here.
                if (StringUtils.isNotEmpty(info.getSerialNumber())) {
                    map.put(info.getSerialNumber(), info);
                }
            }
            handleConnectFinished(new DeviceRequestMaps(null, map));
        } else {
            reconnectIfBluetoothOn();
        }
        ConnectionMonitor.check(this);
    }

    private void reconnectIfBluetoothOn() {
        if (AndroidUtils.checkBluetoothEnabled(this)) {
            lightManager.scheduleForegroundQuiet();
        }
    }

    public void setBrightness(int brightness) {
        brightnessSlider.setValue(brightness);
    }

    private void showDefaultSlider() {
        brightnessSlider.setSliderBackgroundImage(null);
        setBrightness(selectedScene.getBrightness());
    }

    public void showSunriseSlider() {
        // The sunrise image is decoded from resources on each call; the slider value still comes
        // from the selected scene.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), com.evlaria.home.R.drawable.sunrise_sllider);
        brightnessSlider.setSliderBackgroundImage(bitmap);
        setBrightness(selectedScene.getBrightness());
    }

    @Override
    public void onBrightnessChanging(int brightness) {
        if (selectedScene != null) {
            applyBrightness(selectedScene, brightness);
        }
    }

    @Override
    public void onBrightnessChanged(int brightness) {
        if (selectedScene != null) {
            applyBrightness(selectedScene, brightness);
        }
    }

    /**
     * Three cases: scenes of type 3 send light metadata and fade the room scene, falling back to
     * the all-bulbs room if no room is set; date-night scenes first pause their light show when
     * brightness reaches 0; all other scenes set bulb brightness and fade the scene.
     */
    private void applyBrightness(Scene scene, int brightness) {
        if (scene.getType() == 3) {
            LightMetaData data = lightManager.getBrightnessMetaData(brightnessSlider, brightness);
            homePresenter.startLightMetaUpdate(data, false);
            if (currentRoom == null) {
                ensureRoom();
            }
            homePresenter.startRoomSceneFade(scene, brightness, currentRoom);
        } else if (scene.isDateNight()) {
            if (brightness == 0) {
                lightManager.schedulePauseLightShow(scene, currentRoom);
            }
            setLightBrightness(brightness);
            homePresenter.startSceneFade(scene, brightness);
        } else {
            setLightBrightness(brightness);
            homePresenter.startSceneFade(scene, brightness);
        }
    }

    private void setLightBrightness(int brightness) {
        // Room-wide brightness applies when the selected scene can be played and is not a
        // date-night scene; otherwise the general brightness call is scheduled.
        if (lightManager.canPlayScene(selectedScene) && !selectedScene.isDateNight()) {
            lightManager.scheduleRoomBrightness(brightness);
        } else {
            lightManager.scheduleBrightness(brightness);
        }
    }

    @Subscribe
    public void handleOnSunriseChanged(SunriseChangedEvent event) {
        // Sunrise brightness is capped at 100 before the slider and fade get it; for example, 130
        // becomes 100, while 40 stays 40.
        int min = Math.min(event.getBrightness(), 100);
        setBrightness(min);
        homePresenter.startSceneFade(selectedScene, min);
    }

    public void stopSunrise() {
        homePresenter.startRefreshBulbs();
    }

    public void showStopSunriseMessage() {
        Alerts.showToastWithDuration(this, com.evlaria.home.R.string.stop_sunrise_message, 1);
    }

    /**
     * currentRoom must be set. A non-sunrise scene first stops any sunrise by refreshing bulbs,
     * then plays as a light show from position 0 or as a plain scene followed by a colour reset; a
     * sunrise scene only sends light metadata at the scene's brightness.
     */
    public void applyCurrentScene() {
        Scene scene = currentRoom.getScene();
        if (!scene.isSunrise()) {
            stopSunrise();
            if (SceneManager.getInstance(database).isLightShowScene(scene)) {
                lightManager.scheduleLightShow(scene, currentRoom, 0);
            } else {
                lightManager.playScene(scene, currentRoom);
                boltPresenter.scheduleColorReset(scene);
            }
        } else {
            LightMetaData data = lightManager.getBrightnessMetaData(brightnessSlider, scene.getBrightness());
            homePresenter.startLightMetaUpdate(data, true);
        }
    }

    public void resumeScene() {
        // A running sunrise is restarted from the stored sunrise instead of reapplying the room
        // scene.
        if (sunriseManager.isSunriseRunning()) {
            sunriseManager.stopSunrise();
            sunriseManager.startSunrise(sunrise);
        } else {
            applyCurrentScene();
        }
    }

    @Override
    public void onDevicesUpdated(List<BoltDevice> list) {
        cacheAllBulbs();
        syncConnectedSerials(list);
    }

    private void cacheAllBulbs() {
        for (Bulb bulb : database.getBulbs()) {
            knownBulbs.put(bulb.getSerialNumber(), bulb);
        }
    }

    private void syncConnectedSerials(List<BoltDevice> list) {
        // Every device in the list needs bolt info; the serials are collected in list order.
        List<String> serialNumbers = new ArrayList<>();
        for (BoltDevice device : list) {
            serialNumbers.add(appState.getBoltInfo(device).getSerialNumber());
        }
        lightManager.scheduleApplyStatuses(serialNumbers);
    }

    @Override
    public Room getCurrentRoom() {
        return currentRoom;
    }

    @Override
    public void lockDrawer() {
        super.lockDrawer();
    }

    @Override
    public void unlockDrawer() {
        super.unlockDrawer();
    }

    /**
     * pendingTasks counts overlapping operations. The bar hides only when every onBulbsLoaded has
     * been matched by a hideProgress. Example: two shows followed by one hide keep it visible.
     */
    @Override
    public void onBulbsLoaded() {
        progressBar.setVisibility(View.VISIBLE);
        pendingTasks.incrementAndGet();
    }

    @Override
    public void hideProgress() {
        if (pendingTasks.decrementAndGet() == 0) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * The scene id is always passed, the room id only when known. The detail screen opens as
     * request 6 with no window transition, so the expand animation already played serves as the
     * transition.
     */
    public void openSceneDetail(Scene scene) {
        Intent intent = new Intent(this, SceneDetailActivity.class);
        intent.putExtra("com.evlaria.home.sceneId", scene.getId());
        if (currentRoom != null) {
            intent.putExtra("com.evlaria.home.roomId", currentRoom.getId());
        }
        startSceneDetail(intent);
    }

    private void startSceneDetail(Intent intent) {
        startActivityForResult(intent, 6);
        overridePendingTransition(0, 0);
    }

    public void showFirmwareUpgradeDialog() {
        // Any progress dialog is closed first so the upgrade dialog is not left under it.
        Alerts.dismissProgress(this);
        Alerts.showAlertDialogWithTitle(this, com.evlaria.home.R.string.firmware_update,
                com.evlaria.home.R.string.alert_update_bolt, com.evlaria.home.R.string.alert_not_now,
                com.evlaria.home.R.string.firmware_update_desc_v2, upgradeDialogCallback);
        FlurryEventManager.getInstance().logEvent("m_home_recommend_ota_upgrade_dialog");
        AwsAnalyticsManager.getInstance().logEvent("m_home_recommend_ota_upgrade_dialog");
    }

    public void showOadUpdateDialog(int count) {
        Alerts.dismissProgress(this);
        Alerts.showFormattedDialog(this, com.evlaria.home.R.string.firmware_oad_mode_update,
                com.evlaria.home.R.string.alert_update_bolt, com.evlaria.home.R.string.alert_not_now,
                com.evlaria.home.R.string.firmware_update_desc_v3, new Object[]{Integer.valueOf(count)},
                this.oadDialogCallback);
        FlurryEventManager.getInstance().logEvent("m_home_recommend_ota_dialog");
        AwsAnalyticsManager.getInstance().logEvent("m_home_recommend_ota_dialog");
    }

    @Subscribe
    public void handleOnBoltScan(BoltScanEvent event) {
        setNavigationState(3);
    }

    @Subscribe
    public void handleFoundBolt(BoltFoundEvent event) {
        boltPresenter.collectReadyBulbs();
        if (homePresenter != null && currentRoom != null) {
            homePresenter.applyScene(currentRoom.getScene());
        }
    }

    @Subscribe
    public void handleConnectFinished(DeviceRequestMaps event) {
        if (homePresenter != null) {
            homePresenter.startRoomSync(event.getRequests(), knownBulbs, appState.getBoltInfoMap(),
                    currentRoom);
        }
        onConnectScanFinished();
    }

    public void openTroubleshooting() {
        startActivity(new Intent(this, TroubleShootingActivity.class));
        overridePendingTransition(com.evlaria.home.R.anim.abc_slide_in_bottom, 0);
    }

    @Subscribe
    public void handleSettingStatus(DeviceStatusUpdate event) {
        int state = 3;
        AppLogger.debug("EvlariaBoltCommunicator",
                String.format("receive SettingStatusEvent: %s", event.getDevice().getAddress()));
        if (event.getStatus() != null
                && (event.getStatus().getActionType() == 0 || event.getStatus().getActionType() == 3
                        || event.getStatus().getActionType() == 5)
                && event.isSuccess()) {
            BoltDeviceState2 info = appState.getBoltInfo(event.getDevice());
            if (event.getStatus() != null) {
                if (event.getStatus().getBrightness() != 0) {
                    state = 2;
                }
            } else if (info.getBrightness() != 0) {
                state = 2;
            }
            AppBus.INSTANCE.post(new NamedBoltStatus(info.getSerialNumber(), state, event.getStatus()));
            lightManager.putStatus(info.getSerialNumber(), event.getStatus());
        }
    }

    @Subscribe
    public void handleBulbsChanged(BulbSelection event) {
        Bulb bulb = event.getBulb();
        homePresenter.loadRoomsAndBulbs();
        if (event.isSelected()) {
            knownBulbs.remove(bulb.getSerialNumber());
            removeUpdatedBolt(bulb.getSerialNumber());
            if (!appState.getConnectingFlag().get()) {
                updateNavigationIcon();
            }
            homePresenter.selectRoom(currentRoom);
        } else {
            knownBulbs.put(bulb.getSerialNumber(), bulb);
        }
    }

    @Subscribe
    public void handleOnCantFindBolt(BoltNotFoundEvent event) {
        Alerts.showAlertDialogWithTitle(this, com.evlaria.home.R.string.alert_cant_find_bolt,
                com.evlaria.home.R.string.alert_yes, com.evlaria.home.R.string.alert_no,
                com.evlaria.home.R.string.alert_restart_ble, new ConfirmDialog.ButtonCallback() {
            @Override
            public void onPositive(ConfirmDialog dialog) {
                super.onPositive(dialog);
                AndroidUtils.restartBluetooth(HomeActivity.this);
            }
        });
    }

    @Subscribe
    public void handleMovedBulb(RoomMove event) {
        FlurryEventManager.getInstance().logEvent("m_home_event_move_bulb");
        AwsAnalyticsManager.getInstance().logEvent("m_home_event_move_bulb");
        homePresenter.dispatchBulbMove(event);
        dimPresenter.stopDimIfActive();
    }

    @Subscribe
    public void handleBoltStatusChanged(IndexedBoltDevice event) {
        if (homePresenter != null) {
            if (event.getIndex() == 0 && !appState.getConnectingFlag().get()) {
                homePresenter.runCommandIfValid(event.getDevice().getAddress());
                BoltDeviceState2 info = appState.findBoltInfo(event.getDevice().getAddress());
                if (info != null) {
                    removeUpdatedBolt(StringUtils.isNotEmpty(info.getSerialNumber()) ? info.getSerialNumber()
                            : info.getAddress());
                }
                updateNavigationIcon();
            } else if (event.getIndex() == 4) {
                BoltDeviceState2 info = appState.getBoltInfo(event.getDevice());
                if (info != null) {
                    onBoltScanned(info);
                }
            }
        }
    }

    @Subscribe
    public void versionCheckEventHandle(IndexHolder event) {
        switch (event.getIndex()) {
            case 0:
                if (Alerts.isContextAlive(this)) {
                    Alerts.showConfirmDialog(this, com.evlaria.home.R.string.alert_need_update,
                            com.evlaria.home.R.string.alert_yes, com.evlaria.home.R.string.alert_have_new_version,
                            new ConfirmDialog.ButtonCallback() {
                        @Override
                        public void onPositive(ConfirmDialog dialog) {
                            super.onPositive(dialog);
                            AndroidUtils.openUrl(HomeActivity.this, "http://redirect.example/homegoogleplay");
                            HomeActivity.this.finish();
                        }
                    });
                }
                break;
            case 1:
                if (Alerts.isContextAlive(this)) {
                    Alerts.showAlertDialogWithTitle(this, com.evlaria.home.R.string.alert_need_update,
                            com.evlaria.home.R.string.alert_yes, com.evlaria.home.R.string.alert_no,
                            com.evlaria.home.R.string.alert_have_new_version, new ConfirmDialog.ButtonCallback() {
                        @Override
                        public void onPositive(ConfirmDialog dialog) {
                            super.onPositive(dialog);
                            AndroidUtils.openUrl(HomeActivity.this, "http://redirect.example/homegoogleplay");
                            HomeActivity.this.finish();
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(com.evlaria.home.R.menu.home, menu);
        MenuItem item = menu.findItem(com.evlaria.home.R.id.menu_debug);
        if (item != null) {
            item.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case com.evlaria.home.R.id.menu_new_color:
                {
                    ensureRoom();
                    if (!lightManager.hasConnectedBulbInRoom(currentRoom)) {
                        Alerts.showToastWithDuration(this, com.evlaria.home.R.string.create_new_scene_no_connected_bolts, 0);
                        break;
                    }
                    Intent intent = new Intent(this, SceneActivity.class);
                    intent.putExtra("com.evlaria.home.sceneType", 1);
                    intent.putExtra("com.evlaria.home.roomId", currentRoom.getId());
                    startActivityForResult(intent, 2);
                    FlurryEventManager.getInstance().logEvent("m_home_create_color_scene");
                    AwsAnalyticsManager.getInstance().logEvent("m_home_create_color_scene");
                    handled = true;
                    break;
                }
            case com.evlaria.home.R.id.menu_new_picture:
                ensureRoom();
                if (!lightManager.hasConnectedBulbInRoom(currentRoom)) {
                    Alerts.showToastWithDuration(this, com.evlaria.home.R.string.create_new_scene_no_connected_bolts, 1);
                    break;
                }
                pickPicture();
                handled = true;
                break;
            case com.evlaria.home.R.id.menu_new_lightshow:
                {
                    ensureRoom();
                    if (!lightManager.hasConnectedBulbInRoom(currentRoom)) {
                        Alerts.showToastWithDuration(this, com.evlaria.home.R.string.create_new_scene_no_connected_bolts, 0);
                        break;
                    }
                    Intent intent = new Intent(this, SceneActivity.class);
                    intent.putExtra("com.evlaria.home.sceneType", 2);
                    intent.putExtra("com.evlaria.home.roomId", currentRoom.getId());
                    startActivityForResult(intent, 2);
                }
            default:
                handled = super.onOptionsItemSelected(item);
                break;
            case com.evlaria.home.R.id.menu_debug:
                handled = true;
                break;
        }
        return handled;
    }

    /**
     * Used where a room is required: when none is set, the all-bulbs room is loaded from the
     * database and also selected through the presenter.
     */
    private void ensureRoom() {
        if (currentRoom == null) {
            currentRoom = database.getRoomByName("ALL BULBS");
            homePresenter.runNamedCommand("ALL BULBS");
        }
    }

    /**
     * The chooser result returns as request code 1 and carries the picked image's Uri.
     */
    private void pickPicture() {
        Intent intent = new Intent("android.intent.action.GET_CONTENT");
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, getString(com.evlaria.home.R.string.description_new_picture)),
                1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case 1:
                if (resultCode != 0) {
                    // A picked image needs both a result intent and a room to build the scene for;
                    // a null Uri is skipped without a message.
                    if (intent == null) {
                        Alerts.showToastWithDuration(this, com.evlaria.home.R.string.error_picture_pick, 0);
                        break;
                    }
                    if (currentRoom == null) {
                        Alerts.showToastWithDuration(this, com.evlaria.home.R.string.oops_try_again, 0);
                        break;
                    }
                    Uri data = intent.getData();
                    if (data != null) {
                        Intent sceneIntent = new Intent(this, SceneActivity.class);
                        sceneIntent.putExtra("com.evlaria.home.roomId", currentRoom.getId());
                        sceneIntent.putExtra("palette_imageUri", data);
                        sceneIntent.putExtra("com.evlaria.home.sceneType", 0);
                        startActivityForResult(sceneIntent, 2);
                        FlurryEventManager.getInstance().logEvent("m_home_create_picture_scene");
                        AwsAnalyticsManager.getInstance().logEvent("m_home_create_picture_scene");
                    }
                }
                break;
            case 2:
                if (resultCode != 0) {
                    // The new scene is read again by id from the scene manager before it is added.
                    // Scrolling to the list size moves one past the last index, which brings the
                    // end of the list into view.
                    Scene serializableExtra = (Scene) intent.getSerializableExtra("com.evlaria.home.scene");
                    Scene scene = SceneManager.getInstance(database).getSceneById(serializableExtra.getId());
                    sceneAdapter.addScene(scene);
                    sceneRecyclerView.smoothScrollToPosition(sceneAdapter.getScenes().size());
                    homePresenter.setRoomScene(currentRoom, scene);
                }
                break;
            case 4:
                if (resultCode != 0) {
                    homePresenter.refreshCurrentRoom();
                }
                break;
            case 5:
                if (resultCode != 0) {
                    hideFirmwareUpdate();
                    hideFirmwareIncompatibleHint();
                    reconnectIfBluetoothOn();
                }
                break;
            case 6:
                // With a remembered row the collapse runs first and the result is handled when it
                // ends; without one the result is handled at once. Both paths set
                // sceneDetailClosed so the next tap can open a scene.
                if (openedSceneView != null) {
                    SceneTransitions.collapseScene(openedSceneView, getToolbar(), sceneRecyclerView, sliderContainer, this,
                            new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animator) {
                            HomeActivity.this.sceneDetailClosed = true;
                            HomeActivity.this.handleSceneDetailResult(intent, resultCode);
                        }
                    });
                    break;
                }
                sceneDetailClosed = true;
                handleSceneDetailResult(intent, resultCode);
                break;
            case 7:
                if (resultCode != 0) {
                    dimPresenter.resetDim();
                }
                break;
            default:
                break;
        }
    }

    /**
     * A delete action removes the row at the opened position, clears the room's scene and requests
     * the fallback scene. An update action reads the scene id (default 1), requests it and
     * replaces the row. A cancel or a missing intent re-requests the scene at the opened position,
     * or the first scene if the list is now empty.
     */
    private void handleSceneDetailResult(Intent intent, int resultCode) {
        if (intent != null && resultCode != 0) {
            if (intent.hasExtra("com.evlaria.home.scene.update.action")) {
                if (intent.getStringExtra("com.evlaria.home.scene.update.action")
                        .equals("com.evlaria.home.scene.update.action.delete")) {
                    sceneAdapter.removeScene(openedScenePosition);
                    homePresenter.setRoomScene(currentRoom, null);
                    Scene scene = SceneManager.getInstance(database).getFallbackScene();
                    homePresenter.startSceneRequest(scene.getId());
                } else if (intent.getStringExtra("com.evlaria.home.scene.update.action")
                        .equals("com.evlaria.home.scene.update.action.update")) {
                    int intExtra = intent.getIntExtra("com.evlaria.home.sceneId", 1);
                    homePresenter.startSceneRequest(intExtra);
                    Scene scene = SceneManager.getInstance(database).getSceneById(intExtra);
                    sceneAdapter.replaceScene(openedScenePosition, scene);
                }
            }
        } else {
            Scene scene = sceneAdapter.getScenes().size() == 0 ? SceneManager.getInstance(database).getFirstScene()
                    : (Scene) sceneAdapter.getScenes().get(openedScenePosition);
            homePresenter.startSceneRequest(scene.getId());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        invalidateOptionsMenu();
        boltPresenter.collectReadyBulbs();
    }

    @Override
    public void onBackPressed() {
        if (isNavDrawerOpen()) {
            closeNavDrawer();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (homePresenter != null) {
            homePresenter.cancelScheduleCheck();
        }
        unregisterEventBus();
        releaseLightManager();
        stopUsageTracker();
        destroyBluetoothPresenter();
        destroyBoltPresenter();
        destroyHomePresenter();
        destroyDimPresenter();
        stopService(new Intent(this, MusicBeatService.class));
    }

    /**
     * The tutorial presenter is released here as well.
     */
    private void destroyDimPresenter() {
        if (dimPresenter != null) {
            dimPresenter.unregister();
        }
        if (tutorialPresenter != null) {
            tutorialPresenter.unregister();
        }
    }

    private void destroyHomePresenter() {
        if (homePresenter != null) {
            homePresenter.unregister();
        }
    }

    private void destroyBoltPresenter() {
        if (boltPresenter != null) {
            boltPresenter.unregister();
        }
    }

    private void unregisterEventBus() {
        AppBus.INSTANCE.unregister(this);
    }

    private void releaseLightManager() {
        if (lightManager != null) {
            lightManager.stopHandlerThread();
        }
    }

    private void stopUsageTracker() {
        FlurryEventManager.getInstance().pauseSession();
    }

    private void destroyBluetoothPresenter() {
        if (bluetoothPresenter != null) {
            bluetoothPresenter.destroy();
        }
    }

    @Override
    protected int getLayoutId() {
        return 0;
    }

    /**
     * Index 0 keeps the nav drawer (rooms, lonely bulbs, sleep timer, settings); BaseActivity
     * removes it for -1.
     */
    @Override
    protected int getTitleIndex() {
        return 0;
    }

    @Override
    public void showDimmerInterruptedAlert() {
        Alerts.showToastWithDuration(this, com.evlaria.home.R.string.dimmer_interrupt_alert, 0);
    }

    @Override
    public void showDim(Dim dim) {
        dimSwitcherText.setText(com.evlaria.home.R.string.start_uppercase);
        dimTimeText.setText(TimeUtils.formatDuration(dim.getDuration()));
        if (dim.getDimStyle() == 0) {
            dimStyleIcon.setImageResource(com.evlaria.home.R.drawable.selector_icon_dim_gradual);
        } else {
            dimStyleIcon.setImageResource(com.evlaria.home.R.drawable.selector_icon_dim_instant);
        }
    }

    @Override
    public void setDimRunning(boolean running) {
        dimSwitcherText.setText(running ? com.evlaria.home.R.string.stop : com.evlaria.home.R.string.start_uppercase);
        if (running) {
            dimTimeContainer.setSelected(true);
        } else {
            dimTimeContainer.setSelected(false);
        }
    }

    @Override
    public void setDimTimeText(String text) {
        dimTimeText.setText(text);
    }

    @Override
    public void showBoltDisconnectedAlert() {
        Alerts.showOkDialog(this, com.evlaria.home.R.string.alert_oops, com.evlaria.home.R.string.alert_bolt_disconnected);
    }

    @Override
    public void onDragRequested(RecyclerView.ViewHolder holder) {
        itemTouchHelper.startDrag(holder);
    }

    @Override
    public void onScenesChanged(List<Scene> list) {
        homePresenter.addScenes(list);
    }

    private void initSwipeRefresh() {
        // refreshAnimation is built before the header is created, and createRefreshHeader fills
        // the header fields that the pull listener below uses.
        swipeRefreshLayout = (SuperSwipeRefreshLayout) findViewById(com.evlaria.home.R.id.swipe_refresh_layout);
        initRefreshAnimation();
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setHeaderView(createRefreshHeader());
            swipeRefreshLayout.setTargetScrollWithLayout(true);
            swipeRefreshLayout.setOnPullRefreshListener(new SuperSwipeRefreshLayout.OnPullRefreshListener() {
                @Override
                public void onRefresh() {
                    HomeActivity.this.hideTutorialText();
                    HomeActivity.this.refreshDisconnectedAlert.setVisibility(View.GONE);
                    HomeActivity.this.refreshConnectionLayer.setVisibility(View.VISIBLE);
                    HomeActivity.this.revealColorView.setVisibility(View.INVISIBLE);
                    HomeActivity.this.refreshArrow.startAnimation(HomeActivity.this.refreshAnimation);
                }

                @Override
                public void onPullDistance(int distance) {
                    // Crossing 250px of pull toggles the arrow and the header colour
                    if (distance > 250) {
                        // pullThresholdReached makes each crossing of the threshold act once, not
                        // on every pull-distance callback. The colour header only animates while
                        // revealColorView is not INVISIBLE.
                        if (!HomeActivity.this.pullThresholdReached) {
                            HomeActivity.this.refreshArrow.setVisibility(View.VISIBLE);
                            if (HomeActivity.this.revealColorView.getVisibility() != View.INVISIBLE) {
                                HomeActivity.this.refreshDisconnectedAlert.setVisibility(View.GONE);
                                HomeActivity.this.computeRevealCenter();
                                HomeActivity.this.revealColorView.concealWithColor(HomeActivity.this.revealCenter.x,
                                        HomeActivity.this.revealCenter.y,
                                        HomeActivity.this.getResources().getColor(com.evlaria.home.R.color.black), 0,
                                        300L, null);
                            }
                            HomeActivity.this.pullThresholdReached = true;
                        }
                    } else if (HomeActivity.this.pullThresholdReached
                            && !HomeActivity.this.swipeRefreshLayout.isRefreshing()) {
                        HomeActivity.this.refreshArrow.setVisibility(View.INVISIBLE);
                        if (HomeActivity.this.revealColorView.getVisibility() != View.INVISIBLE) {
                            HomeActivity.this.refreshDisconnectedAlert.setVisibility(View.VISIBLE);
                            HomeActivity.this.computeRevealCenter();
                            HomeActivity.this.revealColorView.revealColor(HomeActivity.this.revealCenter.x,
                                    HomeActivity.this.revealCenter.y,
                                    HomeActivity.this.getResources().getColor(com.evlaria.home.R.color.material_red_400),
                                    67, 300L, null);
                        }
                        HomeActivity.this.pullThresholdReached = false;
                    }
                }

                @Override
                public void onPullEnable(boolean enable) {}

                @Override
                public void onDisconnected() {
                    HomeActivity.this.showDisconnectedHeader();
                }

                @Override
                public void onConnected() {
                    HomeActivity.this.showConnectedHeader();
                }
            });
        }
    }

    protected void computeRevealCenter() {
        // Only the first call computes the point: half the container width, and the arrow's
        // vertical middle. Example: width 1080, arrow at y=40 with height 48 gives (540, 64).
        if (revealCenter == null) {
            revealCenter = new Point(refreshContainer.getWidth() / 2,
                    (int) (refreshArrow.getY() + refreshArrow.getHeight() / 2));
        }
    }

    protected void showConnectedHeader() {
        // Hiding the reveal view here is what turns off the colour animation in onPullDistance
        // while connected.
        revealColorView.setVisibility(View.INVISIBLE);
        refreshDisconnectedAlert.setVisibility(View.GONE);
        refreshArrow.setVisibility(View.VISIBLE);
        refreshConnectionLayer.setVisibility(View.INVISIBLE);
    }

    protected void showDisconnectedHeader() {
        revealColorView.setVisibility(View.VISIBLE);
        revealColorView.setBackgroundResource(com.evlaria.home.R.color.material_red_400);
        refreshDisconnectedAlert.setVisibility(View.VISIBLE);
        refreshArrow.setVisibility(View.INVISIBLE);
        refreshConnectionLayer.setVisibility(View.INVISIBLE);
    }

    /**
     * While the pull-refresh layer is showing, the scan view is finished, and its listener then
     * ends the refresh. Otherwise the presenter shows its sync dialog.
     */
    public void onConnectScanFinished() {
        if (refreshConnectionLayer != null && refreshConnectionLayer.getVisibility() == View.VISIBLE) {
            refreshSearchingText.setVisibility(View.GONE);
            boltScanningView.finishScan();
        } else if (homePresenter != null) {
            homePresenter.showSyncDialog();
        }
    }

    /**
     * Scanned bolts are listed only while the pull-refresh layer is visible.
     */
    private void onBoltScanned(BoltDeviceState2 info) {
        if (refreshConnectionLayer != null && refreshConnectionLayer.getVisibility() == View.VISIBLE) {
            boltScanningView.addBolt(info);
        }
    }

    private void initRefreshAnimation() {
        // Rotate and scale play together for 300 ms with a linear interpolator; the end listener
        // hides the arrow and starts loading the current room's bulbs.
        refreshAnimation = new AnimationSet(false);
        Animation rotate = AnimationUtils.loadAnimation(this, com.evlaria.home.R.anim.rotate);
        refreshAnimation.addAnimation(rotate);
        Animation scale = AnimationUtils.loadAnimation(this, com.evlaria.home.R.anim.scale);
        refreshAnimation.addAnimation(scale);
        refreshAnimation.setDuration(300L);
        refreshAnimation.setInterpolator(new LinearInterpolator());
        refreshAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                AppLogger.debug("debug_other", "trigger pull to refresh usecase");
                HomeActivity.this.refreshArrow.setVisibility(View.INVISIBLE);
                HomeActivity.this.homePresenter.loadRoomBulbs(HomeActivity.this.currentRoom);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
    }

    private View createRefreshHeader() {
        // Inflated without a parent; the refresh layout receives it through setHeaderView.
        View view = LayoutInflater.from(this).inflate(com.evlaria.home.R.layout.layout_refresh_header, null);
        refreshContainer = view.findViewById(com.evlaria.home.R.id.refresh_container);
        refreshSearchingText = view.findViewById(com.evlaria.home.R.id.refresh_searching_tv);
        refreshArrow = (ImageView) view.findViewById(com.evlaria.home.R.id.refresh_rotate_arrow);
        refreshDisconnectedAlert = (TextView) view.findViewById(com.evlaria.home.R.id.refresh_disconnected_alert);
        refreshConnectionLayer = view.findViewById(com.evlaria.home.R.id.refresh_connection_layer);
        boltScanningView = (BoltScanningView) view.findViewById(com.evlaria.home.R.id.refresh_bolt_list);
        boltScanningView.setListener(scanningListener);
        revealColorView = (RevealColorView) view.findViewById(com.evlaria.home.R.id.refresh_reveal_view);
        return view;
    }

    /**
     * currentRoom must be set. The scan view is seeded with the room's bulbs before the scan
     * starts, and the scan is tagged "Manual".
     */
    public void startManualScan() {
        refreshArrow.setVisibility(View.INVISIBLE);
        refreshSearchingText.setVisibility(View.VISIBLE);
        boltScanningView.startScan(currentRoom.getStanderBulbs());
        appState.startScan("Manual");
    }

    // HomeView calls this screen's methods by other names.

    @Override
    public void onSyncStart() {
        // A sync hides the firmware update view at its start and shows the incompatible hint at
        // its end.
        hideFirmwareUpdate();
    }

    @Override
    public void onSyncEnd() {
        showFirmwareIncompatibleHint();
    }

    @Override
    public void showProgress() {
        // Hides the incompatible hint when progress is shown.
        hideFirmwareIncompatibleHint();
    }

    @Override
    public void onSceneSaved() {
        showStopSunriseMessage();
    }

    @Override
    public void onSceneDeleted() {
        applyCurrentScene();
    }

    @Override
    public void onRoomChanged() {
        resumeScene();
    }

    @Override
    public void onScenesLoaded() {
        reconnectBolts();
    }

    @Override
    public void onRoomsLoaded() {
        showFirmwareUpgradeDialog();
    }

    @Override
    public void onRefreshRequested() {
        startManualScan();
    }

    // The presenter never calls onCountsChanged.
    @Override
    public void onCountsChanged(int pairedBulbs, int listedPairedBulbs) {}

    @Override
    public void showRoom(Room room) {
        removeRoomItem(room);
    }

    @Override
    public void showScene(Scene scene) {
        onSceneSelected(scene);
    }

    @Override
    public void showSunrise(Sunrise sunrise, Room allBulbsRoom) {
        setSunrise(sunrise, allBulbsRoom);
    }

    @Override
    public void onRoomSelected(Room room) {
        setCurrentRoom(room);
    }

    @Override
    public void showError(String roomName) {
        highlightRoom(roomName);
    }

    @Override
    public void showBulbs(List<Bulb> bulbs) {
        cacheBulbs(bulbs);
    }

    /**
     * Told when some of the room's bulbs go missing or all come back; this screen has no view
     * that shows it.
     */
    @Override
    public void setLoading(boolean loading) {}

    @Override
    public void showNewBulbs(List<Bulb> bulbs) {
        showLonelyBulbs(bulbs);
    }

    @Override
    public void onPageChanged(int oadCount) {
        // The count given here becomes the number shown in the OAD update dialog.
        showOadUpdateDialog(oadCount);
    }

    @Override
    public void showRoomList(List<Room> rooms) {
        // Room and bulb list updates from the presenter reuse the existing rows and adapter
        // instead of rebuilding them.
        updateRooms(rooms);
    }

    @Override
    public void showBulbList(List<Bulb> bulbs) {
        updateLonelyBulbs(bulbs);
    }

    @Override
    public void showDevices(List<BoltDevice> bolts) {
        showFirmwareUpdate(bolts);
    }

    @Override
    public void showUnassignedBulbs(List<Bulb> unassignedBulbs) {
        // Unassigned bulbs from the presenter are merged into the grid before its action item.
        refreshLonelyBulbs(unassignedBulbs);
    }

    // The last-colour tutorial presenter calls this screen's first tutorial by that name.

    @Override
    public void dismiss() {
        showLastColorTutorial();
    }

    /**
     * The first tutorial of the chain shows only in the open drawer, so it is checked once the
     * drawer is fully out; the check's answer comes after the drawer counts as open.
     */
    @Override
    protected void onNavDrawerSlide(float slideOffset) {
        if (slideOffset == 1.0F && tutorialPresenter != null) {
            tutorialPresenter.checkTutorial();
        }
    }
}
