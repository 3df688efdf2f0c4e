/*
 * Sends scene, light-show, brightness and status commands to connected bulbs through one
 * background message queue. Most public schedule and play methods pack their arguments into a
 * Bundle and post a numbered Message, often delayed and after removing pending messages of the
 * same or competing codes, to a SceneHandler on a dedicated HandlerThread. handleMessage switches
 * on the code and calls the private apply methods, which resolve each bulb's device through the
 * communicator and send color, temperature, brightness or light-show commands. Shared state is the
 * singleton, the synchronized statuses map, the externally set bulbs and devices lists, and
 * colorStepIndex, which custom shows advance and pauses read. startHandlerThread must run before
 * most schedule methods, which use handler without a null check.
 */
package unnamed;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.evlaria.bolt.BoltDevice;
import com.evlaria.bolt.enums.external.BoltColorMode;
import com.evlaria.bolt.enums.external.BoltDeviceState;
import com.evlaria.bolt.enums.external.BoltLightShowDirection;
import com.evlaria.bolt.struct.external.LIGHTSHOW;
import com.evlaria.bolt.struct.external.RGB;
import com.evlaria.home.models.BoltStatus;
import com.evlaria.home.models.Bulb;
import com.evlaria.home.models.LightMetaData;
import com.evlaria.home.models.Position;
import com.evlaria.home.models.Room;
import com.evlaria.home.models.Scene;
import com.evlaria.home.models.SceneData;
import com.evlaria.home.ui.widgets.BrightnessSlider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Lazily created singleton whose work runs on its own looper thread once startHandlerThread has
 * been called.
 */
public class SceneHelper {
    /**
     * Held until clearInstance nulls it, after which the next getInstance builds a fresh helper
     * with empty statuses and a reset step index.
     */
    private static SceneHelper instance = null;
    /**
     * Set through setBulbs and read by the brightness, sunrise and connection checks;
     * hasConnectedBulb iterates it without a null check, so setBulbs must come first there.
     */
    private List<Bulb> bulbs;
    /**
     * Index into the custom scene's position list for the next step; startCustomLightShow advances
     * and wraps it, and pauseLightShow reads it, falling back to 0 when it is out of range.
     */
    private int colorStepIndex;
    /**
     * Read only by the default-color and welcome-home paths, which skip the work when it is null
     * or empty.
     */
    private List<BoltDevice> devices;
    /**
     * Volatile because it is written by startHandlerThread and read by whichever thread calls the
     * schedule methods.
     */
    private volatile SceneHandler handler;
    private BoltCommunicator boltController = BoltCommunicator.ensureInstance();
    /**
     * Stored statuses keyed by serial number; synchronized because putStatus runs on caller
     * threads while handler codes 2, 3 and 11 read it on the looper thread.
     */
    private Map<String, BoltStatus> statuses = Collections.synchronizedMap(new HashMap<String, BoltStatus>());
    private RoomManager sceneStore = RoomManager.getInstance();
    private SceneManager lightShowEngine = SceneManager.getInstance(DatabaseManager.getInstance());
    private LightShowManager sceneBoltHelper = LightShowManager.getInstance();
    private HandlerThread thread = null;

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized SceneHelper getInstance() {
        if (instance == null) {
            instance = new SceneHelper();
        }
        return instance;
    }

    private SceneHelper() {
    }

    /**
     * Only drops the static reference; the looper thread of this object keeps running until
     * stopHandlerThread is called.
     */
    public void clearInstance() {
        instance = null;
    }

    public void startHandlerThread() {
        // Creates the thread and handler only when either is missing, so a second call while
        // running does nothing; after stopHandlerThread has nulled the thread, a new thread and
        // handler replace the old ones.
        if (this.handler == null || this.thread == null) {
            this.thread = new HandlerThread("SceneHelper");
            this.thread.start();
            this.handler = new SceneHandler(this.thread.getLooper());
        }
    }

    public void stopHandlerThread() {
        if (this.thread != null) {
            // Quitting the looper ends it without delivering messages still queued, so pending
            // delayed scenes, status steps and custom light-show steps are discarded.
            this.thread.getLooper().quit();
            this.thread.quit();
            this.thread = null;
        }
    }

    public LightMetaData getBrightnessMetaData(BrightnessSlider slider, int value) {
        LightMetaData metaData = slider.getLightMetaData(value);
        return metaData;
    }

    public void scheduleForegroundQuiet() {
        // Debounce: repeated calls within one second collapse into a single code-8 message, which
        // starts a scan.
        this.handler.removeMessages(8);
        Message msg = this.handler.obtainMessage(8);
        this.handler.sendMessageDelayed(msg, 1000L);
    }

    public void playScene(Scene scene, Room room) {
        // Removes any queued scene (1) and the pending bulk restores (11, 12, 13), so only the
        // latest scene request is played and earlier restores cannot override it afterwards.
        this.handler.removeMessages(1);
        this.handler.removeMessages(12);
        this.handler.removeMessages(13);
        this.handler.removeMessages(11);
        Message msg = this.handler.obtainMessage(1);
        Bundle args = new Bundle();
        args.putSerializable("com.evlaria.home.scene", scene);
        args.putSerializable("com.evlaria.home.room", room);
        msg.setData(args);
        // Wait longer while a status refresh or name request is still pending
        if (!this.handler.hasMessages(6) && !this.handler.hasMessages(7)) {
            this.handler.sendMessageDelayed(msg, 300L);
        } else {
            this.handler.sendMessageDelayed(msg, 1000L);
        }
    }

    /**
     * Queues a pause (code 103) after 300 ms and drops any pending custom step (code 105), which
     * breaks the self-rescheduling loop of startCustomLightShow.
     */
    public void schedulePauseLightShow(Scene scene, Room room) {
        // Only the latest pause request within the 300 ms window is kept.
        this.handler.removeMessages(103);
        if (this.handler.hasMessages(105)) {
            this.handler.removeMessages(105);
        }
        Message msg = this.handler.obtainMessage(103);
        Bundle args = new Bundle();
        args.putString("com.evlaria.home.sceneName", scene.getName());
        args.putSerializable("com.evlaria.home.room", room);
        msg.setData(args);
        this.handler.sendMessageDelayed(msg, 300L);
    }

    /**
     * Debounced like playScene; only the scene name travels in the bundle, and the handler looks
     * the scene up again by name, so a name that no longer resolves turns the message into a
     * no-op.
     */
    public void scheduleLightShow(Scene scene, Room room, int speed) {
        if (this.handler.hasMessages(102)) {
            this.handler.removeMessages(102);
        }
        Message msg = this.handler.obtainMessage(102);
        Bundle args = new Bundle();
        args.putString("com.evlaria.home.sceneName", scene.getName());
        args.putInt("com.evlaria.home.scene.play.speed.factor", speed);
        args.putSerializable("com.evlaria.home.room", room);
        msg.setData(args);
        this.handler.sendMessageDelayed(msg, 300L);
    }

    /**
     * Code 104 makes the handler call startCustomLightShow with isChanged true, so the first step
     * of a custom show posts no ValueHolder event.
     */
    public void scheduleCustomLightShow(Scene scene, Room room, int speed) {
        if (this.handler.hasMessages(104)) {
            this.handler.removeMessages(104);
        }
        Message msg = this.handler.obtainMessage(104);
        Bundle args = new Bundle();
        args.putString("com.evlaria.home.sceneName", scene.getName());
        args.putInt("com.evlaria.home.scene.play.speed.factor", speed);
        args.putSerializable("com.evlaria.home.room", room);
        msg.setData(args);
        this.handler.sendMessageDelayed(msg, 300L);
    }

    /**
     * Skipped while a scene (code 1) is queued, so stored statuses do not get in ahead of a
     * pending scene.
     */
    public void scheduleApplyStatuses(List<String> serialNumbers) {
        if (!this.handler.hasMessages(1)) {
            Message msg = this.handler.obtainMessage(11);
            Bundle args = new Bundle();
            // The cast requires the caller's list to be an ArrayList; any other List
            // implementation throws ClassCastException here.
            args.putStringArrayList("com.evlaria.home.bulbs", (ArrayList) serialNumbers);
            msg.setData(args);
            this.handler.sendMessageDelayed(msg, 600L);
        }
    }

    public void scheduleDefaultColor() {
        // Same guard as the status restore: nothing is queued while a scene message is pending.
        if (!this.handler.hasMessages(1)) {
            Message msg = this.handler.obtainMessage(12);
            this.handler.sendMessageDelayed(msg, 300L);
        }
    }

    public void scheduleWelcomeHome() {
        // The welcome-home effect is also suppressed while a scene is queued.
        if (!this.handler.hasMessages(1)) {
            Message msg = this.handler.obtainMessage(13);
            this.handler.sendMessageDelayed(msg, 300L);
        }
    }

    /**
     * Sent without delay or debouncing, so every slider value is queued and applied in the order
     * received.
     */
    public void scheduleBrightness(int brightness) {
        Message msg = this.handler.obtainMessage(10);
        Bundle args = new Bundle();
        args.putInt("com.evlaria.home.brightness", brightness);
        msg.setData(args);
        this.handler.sendMessage(msg);
    }

    public void scheduleRoomBrightness(int brightness) {
        // The only scheduler that starts the looper itself when the handler is missing.
        if (this.handler == null) {
            startHandlerThread();
        }
        Message msg = this.handler.obtainMessage(101);
        Bundle args = new Bundle();
        args.putInt("com.evlaria.home.brightness", brightness);
        msg.setData(args);
        this.handler.sendMessage(msg);
    }

    // Briefly switches the bulb to a contrasting brightness, then restores the stored status
    public void scheduleStatus(String serialNumber, BoltStatus status) {
        // Both steps are skipped when either is already pending, so a second call within the 1100
        // ms window is dropped, its status included; otherwise the status is stored first because
        // code 2 at 100 ms and code 3 at 1100 ms both read it from the map.
        if (!this.handler.hasMessages(2) && !this.handler.hasMessages(3)) {
            putStatus(serialNumber, status);
            Message msg = this.handler.obtainMessage(2);
            Bundle args = new Bundle();
            args.putString("com.evlaria.home.serialNumber", serialNumber);
            msg.setData(args);
            this.handler.sendMessageDelayed(msg, 100L);
            Message msg2 = this.handler.obtainMessage(3);
            Bundle args2 = new Bundle();
            args2.putString("com.evlaria.home.serialNumber", serialNumber);
            msg2.setData(args);
            this.handler.sendMessageDelayed(msg2, 1100L);
        }
    }

    public void putStatus(String serialNumber, BoltStatus status) {
        // Overwrites any earlier status for the same serial number.
        this.statuses.put(serialNumber, status);
    }

    public void sendStatusUpdate(String serialNumber, BoltStatus status) {
        // Dropped silently when the looper has not been started; otherwise sent immediately and
        // applied with action type 2.
        if (this.handler != null) {
            Message msg = this.handler.obtainMessage(4);
            Bundle args = new Bundle();
            args.putString("com.evlaria.home.serialNumber", serialNumber);
            args.putSerializable("com.evlaria.home.boltStatus", status);
            msg.setData(args);
            this.handler.sendMessage(msg);
        }
    }

    /**
     * Sunrise metadata is queued without delay and applied to every bulb in the bulbs list.
     */
    public void scheduleSunrise(LightMetaData lightMetaData) {
        Message msg = this.handler.obtainMessage(9);
        Bundle args = new Bundle();
        args.putSerializable("com.evlaria.home.sunrise", lightMetaData);
        msg.setData(args);
        this.handler.sendMessage(msg);
    }

    /**
     * Rename requests are delayed 300 ms but not deduplicated, so each call sends its own rename.
     */
    public void scheduleBulbRename(String serialNumber, String name) {
        Message msg = this.handler.obtainMessage(5);
        Bundle args = new Bundle();
        args.putString("com.evlaria.home.serialNumber", serialNumber);
        args.putString("com.evlaria.home.bulbName", name);
        msg.setData(args);
        this.handler.sendMessageDelayed(msg, 300L);
    }

    /**
     * Handler code 8: starts a scan through the communicator, passing the given tag string.
     */
    private void quietForeground() {
        this.boltController.startScan("ForegroundQuite");
    }

    /**
     * Code-2 step: sends the stored color or temperature at a contrasting brightness, for example
     * stored brightness 80 gives 0 and stored brightness 0 gives 50, using action type 1.
     */
    private void applyStatusAtBrightness(String serialNumber, BoltStatus status) {
        if (status.getBrightness() > 0) {
            if (status.getColorMode() == BoltColorMode.RGB) {
                BoltDevice boltDevice = this.boltController.getConnectedDevice(serialNumber);
                this.boltController.setRgbColor(boltDevice, status.getRgbColor(), (byte) 0, 1);
                return;
            } else {
                BoltDevice boltDevice2 = this.boltController.getConnectedDevice(serialNumber);
                this.boltController.setColorTemperature(boltDevice2, status.getColorTemperature(), (byte) 0, 1);
                return;
            }
        }
        if (status.getColorMode() == BoltColorMode.RGB) {
            BoltDevice boltDevice3 = this.boltController.getConnectedDevice(serialNumber);
            this.boltController.setRgbColor(boltDevice3, status.getRgbColor(), (byte) 50, 1);
        } else {
            BoltDevice boltDevice4 = this.boltController.getConnectedDevice(serialNumber);
            this.boltController.setColorTemperature(boltDevice4, status.getColorTemperature(), (byte) 50, 1);
        }
    }

    /**
     * Code-3 step: re-sends the stored status at its own brightness; nothing is sent when the
     * device lookup returns null.
     */
    private void applyStoredStatus(String serialNumber) {
        BoltStatus status = this.statuses.get(serialNumber);
        BoltDevice boltDevice = this.boltController.getConnectedDevice(serialNumber);
        if (boltDevice != null) {
            if (status.getColorMode() == BoltColorMode.RGB) {
                this.boltController.setRgbColor(boltDevice, status.getRgbColor(), status.getBrightness(), 1);
            } else {
                this.boltController.setColorTemperature(boltDevice, status.getColorTemperature(), status.getBrightness(), 1);
            }
        }
    }

    /**
     * Applies the status carried in the message, not the stored one, with action type 2, skipping
     * a null device.
     */
    private void applyStatusWithMode(String serialNumber, BoltStatus status) {
        BoltDevice boltDevice = this.boltController.getConnectedDevice(serialNumber);
        if (boltDevice != null) {
            if (status.getColorMode() == BoltColorMode.RGB) {
                this.boltController.setRgbColor(boltDevice, status.getRgbColor(), status.getBrightness(), 2);
            } else {
                this.boltController.setColorTemperature(boltDevice, status.getColorTemperature(), status.getBrightness(), 2);
            }
        }
    }

    /**
     * Sets every connected bulb in the room to the temperature and brightness of the "Welcome
     * Home" scene data with action type 6, narrowing them to short and byte.
     */
    public void applyDefaultScene(Room selectedRoom) {
        Log.d(getClass().getSimpleName(), String.format("applyDefaultSceneToBolts, select room is %s", selectedRoom == null ? "" : selectedRoom.getName()));
        // No command is sent when the communicator reports no connection or no room is given.
        if (this.boltController != null && this.boltController.isConnected() && selectedRoom != null) {
            List<Bulb> filn = filterConnectedBulbs(this.sceneStore.getBulbsInRoom(selectedRoom));
            int bulbSize = filn.size();
            SceneData sceneData = this.lightShowEngine.getSceneData("Welcome Home");
            for (int i = 0; i < bulbSize; i++) {
                Bulb bulb = filn.get(i);
                BoltDevice boltDevice = this.boltController.getConnectedDevice(bulb.getSerialNumber());
                this.boltController.setColorTemperature(boltDevice, (short) sceneData.getTemperature(), (byte) sceneData.getBrightness(), 6);
            }
        }
    }

    /**
     * Applies a static scene to each connected bulb in the room; sunrise scenes, a null room or a
     * missing connection send nothing.
     */
    public void applyScene(Scene scene, Room selectedRoom, int actionType) {
        Log.d(getClass().getSimpleName(), String.format("applySceneToBolts, scene:%s, select room is %s", scene.getName(), selectedRoom == null ? "" : selectedRoom.getName()));
        if (this.boltController != null && this.boltController.isConnected() && selectedRoom != null && scene != null && !scene.isSunrise()) {
            List<Bulb> bulbs = this.sceneStore.getBulbsInRoom(selectedRoom);
            List<Bulb> filn = filterConnectedBulbs(bulbs);
            // Running light shows are stopped before static colors are sent so they cannot
            // overwrite the new scene.
            LightShowManager.getInstance().stopAll();
            int bulbSize = filn.size();
            // Position cache is cleared so buildLightMetaData recomputes placement from the
            // current bulb list.
            this.lightShowEngine.clearPositionCache();
            // Counts only connected bulbs, so with five room bulbs of which three are connected
            // the indices passed are 0, 1, 2 with a count of 3.
            int realIndex = 0;
            for (int i = 0; i < bulbSize; i++) {
                Bulb bulb = filn.get(i);
                BoltDevice boltDevice = this.boltController.getConnectedDevice(bulb.getSerialNumber());
                BoltDeviceState2 boltDeviceState = this.boltController.getBoltInfo(boltDevice);
                LightMetaData lightMetaData = this.lightShowEngine.buildLightMetaData(bulb, realIndex, bulbSize, scene);
                // Order of checks: a nonzero temperature wins, then color steps, then a plain RGB
                // color; only the last branch uses the caller's actionType.
                if (lightMetaData.temperature != 0) {
                    Log.d("light_show", String.format("Set temperature on bolt:%s, temperature:%d", boltDevice.getAddress(), Byte.valueOf(lightMetaData.brightness)));
                    this.boltController.setColorTemperature(boltDevice, lightMetaData.temperature, lightMetaData.brightness, 0);
                } else if (lightMetaData.colorSteps != null) {
                    this.boltController.setRgbColor(boltDevice, lightMetaData.rgb, lightMetaData.brightness, 3);
                } else {
                    Log.d("light_show", String.format("Set color on bolt:%s, rgb:%d|%d|%d, brightness:%d", boltDevice.getAddress(), Short.valueOf(lightMetaData.rgb.getR()), Short.valueOf(lightMetaData.rgb.getG()), Short.valueOf(lightMetaData.rgb.getB()), Byte.valueOf(lightMetaData.brightness)));
                    // A target brightness of 0 logs a lights-off attempt under the bulb's room, or
                    // the default label when the bulb has no room; a lit target on a bulb that
                    // reports 0 logs a lights-on attempt under the selected room.
                    if (lightMetaData.brightness == 0) {
                        FlurryEventManager.getInstance().logEventWithOriginRoom("m_home_event_lights_off_try", "scene", bulb.getRoom() == null ? "DefaultLonelyLights" : bulb.getRoom().getName());
                        AwsAnalyticsManager.getInstance().logEventWithOriginRoom("m_home_event_lights_off_try", "scene", bulb.getRoom() == null ? "DefaultLonelyLights" : bulb.getRoom().getName());
                    } else if (boltDeviceState.getBrightness() == 0 && lightMetaData.brightness > 0) {
                        FlurryEventManager.getInstance().logEventWithOriginRoom("m_home_event_lights_on_try", "scene", selectedRoom == null ? "DefaultLonelyLights" : selectedRoom.getName());
                        AwsAnalyticsManager.getInstance().logEventWithOriginRoom("m_home_event_lights_on_try", "scene", selectedRoom == null ? "DefaultLonelyLights" : selectedRoom.getName());
                    }
                    this.boltController.setRgbColor(boltDevice, lightMetaData.rgb, lightMetaData.brightness, actionType);
                }
                realIndex++;
            }
        }
    }

    public boolean canPlayScene(Scene scene) {
        // Delegates to SceneManager.
        boolean ret = this.lightShowEngine.isLightShowScene(scene);
        return ret;
    }

    public void startLightShow(Scene scene, Room selectedRoom, int speed) {
        // Starts an animated show on each connected bulb in the room, with a branch for the "Date
        // Night" scene.
        Log.d(getClass().getSimpleName(), String.format("startLightShowToBolts, scene:%s", scene.getName()));
        if (this.boltController != null && this.boltController.isConnected() && selectedRoom != null && scene != null) {
            List<Bulb> filn = filterConnectedBulbs(this.sceneStore.getBulbsInRoom(selectedRoom));
            int bulbSize = filn.size();
            this.lightShowEngine.clearPositionCache();
            int realIndex = 0;
            for (int i = 0; i < bulbSize; i++) {
                Bulb bulb = filn.get(i);
                BoltDevice boltDevice = this.boltController.getConnectedDevice(bulb.getSerialNumber());
                BoltDeviceState2 boltDeviceState = this.boltController.getBoltInfo(boltDevice);
                // Scenes other than "Date Night" always play an animated show; "Date Night" starts
                // proximity mode on devices that support light shows and falls back to a static
                // color elsewhere.
                if (!scene.getName().equals("Date Night")) {
                    LightMetaData lightMetaData = this.lightShowEngine.buildLightMetaData(bulb, realIndex, bulbSize, scene);
                    // The last of two or more bulbs runs the show in the opposite direction
                    BoltLightShowDirection direction = BoltLightShowDirection.STRAIGHT;
                    // With three bulbs, indices 0 and 1 run STRAIGHT and index 2 runs REVERSE; a
                    // single bulb always runs STRAIGHT.
                    if (bulbSize >= 2 && i == bulbSize - 1) {
                        direction = BoltLightShowDirection.REVERSE;
                    }
                    playLightShowOnDevice(boltDevice, scene, lightMetaData, speed, direction);
                } else if (boltDeviceState.supportsLightShow()) {
                    enableDateNight(boltDevice);
                } else {
                    applyBulbLightShow(scene, bulb, bulbSize, realIndex);
                }
                realIndex++;
            }
        }
    }

    public int getColorStepIndex() {
        return this.colorStepIndex;
    }

    public void setColorStepIndex(int colorStepIndex) {
        this.colorStepIndex = colorStepIndex;
    }

    /**
     * Sends one two-color step of a custom scene to every connected bulb, then queues code 105,
     * which re-enters this method with isChanged false after DelayUtil.defaultDelay; the loop runs
     * until code 105 is removed.
     */
    public void startCustomLightShow(Scene scene, Room selectedRoom, int speed, boolean isChanged) {
        Log.d(getClass().getSimpleName(), String.format("startCustomLightShowToBolts, scene:%s", scene.getName()));
        if (this.boltController != null && this.boltController.isConnected() && selectedRoom != null && scene != null && scene.isCustomScene()) {
            LightMetaData lightMetaData = new LightMetaData();
            lightMetaData.brightness = (byte) scene.getBrightness();
            List<Position> positionList = scene.getStanderPositions();
            // With no positions nothing is sent and no next step is queued, so the loop ends.
            if (!positionList.isEmpty()) {
                int colorStepsCount = positionList.size();
                // Resets an index left over from a longer position list before it is used.
                if (this.colorStepIndex >= colorStepsCount) {
                    this.colorStepIndex = 0;
                }
                int i = this.colorStepIndex;
                // Example with three positions: index 2 pairs position 2 with position 0, and the
                // index then wraps to 0.
                int nextColorStepIndex = this.colorStepIndex + 1 >= colorStepsCount ? 0 : this.colorStepIndex + 1;
                int[][] colorSets = {new int[]{positionList.get(i).getRgb()[0], positionList.get(i).getRgb()[1], positionList.get(i).getRgb()[2]}, new int[]{positionList.get(nextColorStepIndex).getRgb()[0], positionList.get(nextColorStepIndex).getRgb()[1], positionList.get(nextColorStepIndex).getRgb()[2]}};
                lightMetaData.colorSteps = colorSets;
                // The step's start color doubles as the plain rgb, which playLightShowOnDevice
                // uses as the middle color.
                lightMetaData.rgb = new RGB((short) lightMetaData.colorSteps[0][0], (short) lightMetaData.colorSteps[0][1], (short) lightMetaData.colorSteps[0][2]);
                // Only timer-driven steps post the index of the step just sent on AppBus; the
                // first step, started by code 104, posts nothing.
                if (!isChanged) {
                    ValueHolder valueHolder = new ValueHolder(this.colorStepIndex);
                    AppBus.INSTANCE.post(valueHolder);
                }
                // Advanced after the step is sent, so the field now names the position this step
                // fades to.
                this.colorStepIndex++;
                if (this.colorStepIndex >= colorStepsCount) {
                    this.colorStepIndex = 0;
                }
                List<Bulb> filn = filterConnectedBulbs(this.sceneStore.getBulbsInRoom(selectedRoom));
                int bulbSize = filn.size();
                // The same metadata and STRAIGHT direction go to every bulb, so all bulbs show the
                // same step.
                this.lightShowEngine.clearPositionCache();
                for (int realIndex = 0; realIndex < bulbSize; realIndex++) {
                    Bulb bulb = filn.get(realIndex);
                    BoltDevice boltDevice = this.boltController.getConnectedDevice(bulb.getSerialNumber());
                    // Return value is discarded; playLightShowOnDevice looks the state up again.
                    this.boltController.getBoltInfo(boltDevice);
                    playLightShowOnDevice(boltDevice, scene, lightMetaData, speed, BoltLightShowDirection.STRAIGHT);
                }
                // Schedule the next color step
                this.handler.removeMessages(105);
                Message msg = this.handler.obtainMessage(105);
                Bundle args = new Bundle();
                args.putString("com.evlaria.home.sceneName", scene.getName());
                args.putInt("com.evlaria.home.scene.play.speed.factor", speed);
                args.putSerializable("com.evlaria.home.room", selectedRoom);
                msg.setData(args);
                this.handler.sendMessageDelayed(msg, DelayUtil.defaultDelay);
            }
        }
    }

    public void cancelCustomLightShow() {
        // Removing pending code 105 stops the custom step loop; the step already sent keeps
        // playing on the bulbs.
        if (this.handler.hasMessages(105)) {
            this.handler.removeMessages(105);
        }
    }

    public void enableDateNight(BoltDevice boltDevice) {
        // Date Night on light-show-capable devices runs as proximity mode, started here and
        // stopped by disableDateNight.
        this.boltController.startProximity(boltDevice);
    }

    public void disableDateNight(BoltDevice boltDevice) {
        this.boltController.stopProximity(boltDevice);
    }

    /**
     * Static fallback for devices without light-show support, using the same branch order as
     * applyScene with action type 0 for plain colors.
     */
    public void applyBulbLightShow(Scene scene, Bulb bulb, int bulbSize, int realIndex) {
        LightMetaData lightMetaData = this.lightShowEngine.buildLightMetaData(bulb, realIndex, bulbSize, scene);
        BoltDevice boltDevice = this.boltController.getConnectedDevice(bulb.getSerialNumber());
        if (lightMetaData.temperature != 0) {
            Log.d("light_show", String.format("Set temperature on bolt:%s, temperature:%d", boltDevice.getAddress(), Byte.valueOf(lightMetaData.brightness)));
            this.boltController.setColorTemperature(boltDevice, lightMetaData.temperature, lightMetaData.brightness, 0);
        } else if (lightMetaData.colorSteps != null) {
            this.boltController.setRgbColor(boltDevice, lightMetaData.rgb, lightMetaData.brightness, 3);
        } else {
            this.boltController.setRgbColor(boltDevice, lightMetaData.rgb, lightMetaData.brightness, 0);
        }
    }

    /**
     * RGB-capable devices get a device-side light show built from the metadata; other devices hand
     * the whole metadata to LightShowManager; nothing happens when the device has no state.
     */
    public void playLightShowOnDevice(BoltDevice boltDevice, Scene scene, LightMetaData lightMetaData, int speed, BoltLightShowDirection direction) {
        BoltDeviceState2 boltDeviceState = this.boltController.getBoltInfo(boltDevice);
        if (boltDeviceState != null) {
            if (boltDeviceState.supportsRgbColor()) {
                // Needs colorSteps non-null and non-empty; the first and last entries become start
                // and end, and rgb is the middle color, so in a custom step [current, next] the
                // result is start current, normal current, end next.
                RGB color1 = new RGB((short) lightMetaData.colorSteps[0][0], (short) lightMetaData.colorSteps[0][1], (short) lightMetaData.colorSteps[0][2]);
                RGB color2 = lightMetaData.rgb;
                RGB color3 = new RGB((short) lightMetaData.colorSteps[lightMetaData.colorSteps.length - 1][0], (short) lightMetaData.colorSteps[lightMetaData.colorSteps.length - 1][1], (short) lightMetaData.colorSteps[lightMetaData.colorSteps.length - 1][2]);
                BoltLightShowDirection direction2 = direction;
                short speedDelay = (short) getSpeedDelay(speed);
                short numRepeat = (short) 1;
                boolean isShowLastColor = true;
                // The scene brightness is used for the final color that stays on after the single
                // repeat.
                byte lastColorBrightness = (byte) scene.getBrightness();
                sendLightShow(boltDevice, color1, color2, color3, direction2, speedDelay, numRepeat, isShowLastColor, lastColorBrightness);
                return;
            }
            this.sceneBoltHelper.startLightShow(boltDevice, lightMetaData);
        }
    }

    public void sendLightShow(BoltDevice boltDevice, RGB startColor, RGB normalColor, RGB endColor, BoltLightShowDirection direction, short speed, short numRepeat, boolean isShowLastColor, byte lastColorBrightness) {
        Log.d("SceneHelper", String.format("playLightShow on device - sn %s", this.boltController.getBoltInfo(boltDevice).getSerialNumber()));
        // LIGHTSHOW takes start, end, then normal, so the normal and end parameters are passed in
        // swapped order relative to this method.
        LIGHTSHOW lightshow = new LIGHTSHOW(startColor, endColor, normalColor, direction, isShowLastColor, speed, numRepeat, lastColorBrightness);
        // The start color and final brightness are also passed to the communicator alongside the
        // show, with action type 3.
        this.boltController.startLightShow(boltDevice, lightshow, startColor, lastColorBrightness, 3);
    }

    /**
     * Maps the speed factor to a delay: 1 gives 80, 2 gives 60, 3 gives 40, and any other value,
     * including 0 or 4, gives 20.
     */
    public int getSpeedDelay(int speed) {
        int speedDelay = 20;
        if (speed == 1) {
            speedDelay = 80;
        } else if (speed == 2) {
            speedDelay = 60;
        } else if (speed == 3) {
            speedDelay = 40;
        }
        return speedDelay;
    }

    /**
     * Freezes each connected bulb on one static color at the scene brightness, or stops proximity
     * mode for Date Night on light-show-capable devices.
     */
    public void pauseLightShow(Scene scene, Room selectedRoom, int actionType) {
        Log.d(getClass().getSimpleName(), String.format("pauseLightShowToBolts, scene:%s", scene.getName()));
        if (this.boltController != null && this.boltController.isConnected() && selectedRoom != null && scene != null) {
            List<Bulb> filn = filterConnectedBulbs(this.sceneStore.getBulbsInRoom(selectedRoom));
            int bulbSize = filn.size();
            for (int i = 0; i < bulbSize; i++) {
                Bulb bulb = filn.get(i);
                BoltDevice boltDevice = this.boltController.getConnectedDevice(bulb.getSerialNumber());
                BoltDeviceState2 boltDeviceState = this.boltController.getBoltInfo(boltDevice);
                RGB color = null;
                if (!scene.isDateNight() || !boltDeviceState.supportsLightShow()) {
                    // Scenes of type other than 2 use the first color of their scene data; type 2
                    // uses the custom positions.
                    if (scene.getType() != 2) {
                        int[][] color2 = this.lightShowEngine.getSceneData(scene.getName()).getColors();
                        color = new RGB((short) color2[0][0], (short) color2[0][1], (short) color2[0][2]);
                    } else {
                        List<Position> positionList = scene.getStanderPositions();
                        if (!positionList.isEmpty()) {
                            // Since startCustomLightShow advances the index after each step, a
                            // pause after a step from position 1 to 2 shows position 2, the color
                            // that step was fading to.
                            int stepIndex = this.colorStepIndex < positionList.size() ? this.colorStepIndex : 0;
                            color = new RGB((short) positionList.get(stepIndex).getRgb()[0], (short) positionList.get(stepIndex).getRgb()[1], (short) positionList.get(stepIndex).getRgb()[2]);
                        } else {
                            // Custom scenes with no positions fall back to a dim grey of 50 on
                            // each channel.
                            color = new RGB((short) 50, (short) 50, (short) 50);
                        }
                    }
                    this.boltController.setRgbColor(boltDevice, color, (byte) scene.getBrightness(), actionType);
                } else {
                    disableDateNight(boltDevice);
                }
            }
        }
    }

    /**
     * Re-applies stored statuses; serials with no stored status or no connected device are
     * skipped.
     */
    public void applyStatuses(List<String> serialNumbers) {
        for (String serialNumber : serialNumbers) {
            BoltStatus boltStatus = this.statuses.get(serialNumber);
            if (this.boltController != null && this.boltController.isConnected() && boltStatus != null) {
                BoltDevice boltDevice = this.boltController.getConnectedDevice(serialNumber);
                if (boltDevice != null) {
                    // Statuses with action type 3 resume a light show through LightShowManager
                    // instead of sending a static color.
                    if (boltStatus.getActionType() == 3) {
                        this.sceneBoltHelper.resumeBolt(serialNumber);
                    } else if (boltStatus.getColorMode() == BoltColorMode.RGB) {
                        // Static statuses are re-sent at their stored brightness with action type
                        // 6.
                        this.boltController.setRgbColor(boltDevice, boltStatus.getRgbColor(), boltStatus.getBrightness(), 6);
                    } else {
                        this.boltController.setColorTemperature(boltDevice, boltStatus.getColorTemperature(), boltStatus.getBrightness(), 6);
                    }
                }
            }
        }
    }

    /**
     * Returns true at the first bulb whose serial resolves to a connected device, and false for an
     * empty list.
     */
    public boolean hasConnectedBulb() {
        boolean ret = false;
        Iterator<Bulb> it = this.bulbs.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            Bulb bulb = it.next();
            BoltDevice boltDevice = this.boltController.getConnectedDevice(bulb.getSerialNumber());
            if (boltDevice != null) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * Same check over the room's bulbs; unlike filterConnectedBulbs, blank serial numbers are
     * passed to the lookup.
     */
    public boolean hasConnectedBulbInRoom(Room room) {
        boolean ret = false;
        Iterator<Bulb> it = this.sceneStore.getBulbsInRoom(room).iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            Bulb bulb = it.next();
            BoltDevice boltDevice = this.boltController.getConnectedDevice(bulb.getSerialNumber());
            if (boltDevice != null) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * Stops light shows, then re-sends each connected bulb's current color or temperature from the
     * communicator at the new brightness with action type 5; bulbs with no status are skipped.
     */
    private void applyBrightness(int brightness) {
        if (this.boltController != null && this.boltController.isConnected() && !CollectionUtils.isEmpty(this.bulbs)) {
            LightShowManager.getInstance().stopAll();
            for (Bulb bulb : this.bulbs) {
                BoltDevice boltDevice = this.boltController.getConnectedDevice(bulb.getSerialNumber());
                if (boltDevice != null) {
                    BoltStatus boltStatus = this.boltController.getStatus(bulb.getSerialNumber());
                    if (boltStatus != null) {
                        if (boltStatus.getColorMode() == BoltColorMode.RGB) {
                            // The int brightness is narrowed to a byte, so values above 127 wrap,
                            // for example 200 becomes -56.
                            this.boltController.setRgbColor(boltDevice, boltStatus.getRgbColor(), (byte) brightness, 5);
                        } else {
                            this.boltController.setColorTemperature(boltDevice, boltStatus.getColorTemperature(), (byte) brightness, 5);
                        }
                    }
                }
            }
        }
    }

    /**
     * Works on the whole bulbs list rather than a given room and sends only a brightness with
     * action type 5, leaving colors and running shows untouched.
     */
    private void applyRoomBrightness(int brightness) {
        if (this.boltController != null && this.boltController.isConnected() && !CollectionUtils.isEmpty(this.bulbs)) {
            List<Bulb> filn = filterConnectedBulbs(this.bulbs);
            for (Bulb bulb : filn) {
                BoltDevice boltDevice = this.boltController.getConnectedDevice(bulb.getSerialNumber());
                applyBrightnessToDevice(boltDevice, brightness);
            }
        }
    }

    public void applyBrightnessToDevice(BoltDevice boltDevice, int brightness) {
        this.boltController.setBrightness(boltDevice, brightness, 5);
    }

    /**
     * Sets effect mode on each device in the devices list and logs one event to both analytics
     * managers; nothing is sent or logged when the list is null or empty.
     */
    private void applyDefaultColor() {
        if (CollectionUtils.isNotEmpty(this.devices)) {
            for (BoltDevice device : this.devices) {
                this.boltController.setEffectMode(device);
            }
            FlurryEventManager.getInstance().logEvent("m_home_event_set_default_color");
            AwsAnalyticsManager.getInstance().logEvent("m_home_event_set_default_color");
        }
    }

    private void applyWelcomeHome() {
        // Scene data is read before the emptiness check, so the lookup happens even when there are
        // no devices.
        SceneData sceneData = this.lightShowEngine.getSceneData("Welcome Home");
        if (CollectionUtils.isNotEmpty(this.devices)) {
            for (BoltDevice device : this.devices) {
                this.boltController.setEffect(device, (short) sceneData.getTemperature(), (byte) sceneData.getBrightness());
            }
        }
    }

    /**
     * Sends the same sunrise metadata to every connected bulb, temperature first, otherwise the
     * RGB color, both with action type 0.
     */
    private void applySunrise(LightMetaData lightMetaData) {
        if (this.boltController != null && this.boltController.isConnected() && !CollectionUtils.isEmpty(this.bulbs)) {
            for (Bulb bulb : this.bulbs) {
                BoltDevice boltDevice = this.boltController.getConnectedDevice(bulb.getSerialNumber());
                if (boltDevice != null) {
                    if (lightMetaData.temperature != 0) {
                        Log.d("light_show", String.format("Set temperature on bolt:%s, temperature:%d", boltDevice.getAddress(), Byte.valueOf(lightMetaData.brightness)));
                        this.boltController.setColorTemperature(boltDevice, lightMetaData.temperature, lightMetaData.brightness, 0);
                    } else {
                        Log.d("light_show", String.format("Set color on bolt:%s, rgb:%d|%d|%d, brightness:%d", boltDevice.getAddress(), Short.valueOf(lightMetaData.rgb.getR()), Short.valueOf(lightMetaData.rgb.getG()), Short.valueOf(lightMetaData.rgb.getB()), Byte.valueOf(lightMetaData.brightness)));
                        this.boltController.setRgbColor(boltDevice, lightMetaData.rgb, lightMetaData.brightness, 0);
                    }
                }
            }
        }
    }

    /**
     * Handler code 5; a rename for a bulb that is not connected is dropped.
     */
    private void renameBolt(String serialNumber, String name) {
        BoltDevice boltDevice = this.boltController.getConnectedDevice(serialNumber);
        if (boltDevice != null) {
            this.boltController.renameBolt(boltDevice, name);
        }
    }

    /**
     * Handler code 6; the refresh type from the bundle defaults to 0 and is passed as the count
     * argument.
     */
    private void refreshStatus(String serialNumber, int refreshCount) {
        BoltDevice boltDevice = this.boltController.getConnectedDevice(serialNumber);
        if (boltDevice != null) {
            this.boltController.requestStatus(boltDevice, refreshCount);
        }
    }

    /**
     * Handler code 7: sends a name request to the connected device.
     */
    private void reconnectBolt(String serialNumber) {
        BoltDevice boltDevice = this.boltController.getConnectedDevice(serialNumber);
        if (boltDevice != null) {
            this.boltController.requestName(boltDevice);
        }
    }

    /**
     * Keeps the original order and returns a new list; blank serial numbers are dropped before the
     * device lookup, and bulbs without a connected device are left out.
     */
    private List<Bulb> filterConnectedBulbs(List<Bulb> bulbs) {
        List<Bulb> filtered = new ArrayList<>();
        for (Bulb bulb : bulbs) {
            if (StringUtils.isNotBlank(bulb.getSerialNumber()) && this.boltController.getConnectedDevice(bulb.getSerialNumber()) != null) {
                filtered.add(bulb);
            }
        }
        return filtered;
    }

    public void setBulbs(List<Bulb> bulbs) {
        this.bulbs = bulbs;
    }

    public void setDevices(List<BoltDevice> devices) {
        this.devices = devices;
    }

    /**
     * Returns true at the first bulb with a blank MAC address, no known state, no device, or a
     * device in the OAD or DISCONNECTED state; a null or empty list gives false.
     */
    public boolean hasDisconnectedBulbs() {
        boolean ret = false;
        if (!CollectionUtils.isEmpty(this.bulbs)) {
            Iterator<Bulb> it = this.bulbs.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                Bulb bulb = it.next();
                if (StringUtils.isBlank(bulb.getMacAddress())) {
                    ret = true;
                    break;
                }
                BoltDeviceState2 boltDeviceState = this.boltController.findBoltInfo(bulb.getMacAddress());
                if (boltDeviceState == null || boltDeviceState.getDevice() == null || boltDeviceState.getDevice().getState() == BoltDeviceState.OAD
                        || boltDeviceState.getDevice().getState() == BoltDeviceState.DISCONNECTED) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Runs every message on the helper's HandlerThread, so the apply methods execute one at a time
     * in queue order.
     */
    final class SceneHandler extends Handler {
        public SceneHandler(Looper looper) {
            super(looper);
        }

        @Override // android.os.Handler
        public void handleMessage(Message msg) {
            Log.d("SceneHelper", "[OKAY] Handle msg in Scene looper");
            Bundle b = msg.getData();
            // Codes 1 to 13 cover scenes, status steps, rename, refresh, scan, sunrise, brightness
            // and bulk restores; codes 101 to 105 cover room brightness and light-show start,
            // pause and custom steps.
            switch (msg.what) {
                case 1:
                    Serializable serializable = b.getSerializable("com.evlaria.home.scene");
                    if (serializable != null) {
                        Scene scene = (Scene) serializable;
                        Room selectedRoom = (Room) b.getSerializable("com.evlaria.home.room");
                        // The room's scene is recorded before the commands are sent, even when
                        // applyScene then sends nothing.
                        SceneHelper.this.sceneStore.setRoomScene(scene, selectedRoom);
                        SceneHelper.this.applyScene(scene, selectedRoom, 0);
                        break;
                    }
                    break;
                case 2:
                    String serialNumber2 = b.getString("com.evlaria.home.serialNumber");
                    BoltStatus status = (BoltStatus) SceneHelper.this.statuses.get(serialNumber2);
                    SceneHelper.this.applyStatusAtBrightness(serialNumber2, status);
                    break;
                case 3:
                    String serialNumberForStored = b.getString("com.evlaria.home.serialNumber");
                    SceneHelper.this.applyStoredStatus(serialNumberForStored);
                    break;
                case 4:
                    String serialNumber3 = b.getString("com.evlaria.home.serialNumber");
                    BoltStatus status2 = (BoltStatus) b.getSerializable("com.evlaria.home.boltStatus");
                    // Status comes from the bundle, so a later putStatus for the same bulb does
                    // not change this update.
                    SceneHelper.this.applyStatusWithMode(serialNumber3, status2);
                    break;
                case 5:
                    String serialNumber4 = b.getString("com.evlaria.home.serialNumber");
                    String name = b.getString("com.evlaria.home.bulbName");
                    SceneHelper.this.renameBolt(serialNumber4, name);
                    break;
                case 6:
                    String serialNumber5 = b.getString("com.evlaria.home.serialNumber");
                    int refreshStatusType = b.getInt("com.evlaria.home.refreshStatusType", 0);
                    SceneHelper.this.refreshStatus(serialNumber5, refreshStatusType);
                    break;
                case 7:
                    String serialNumber6 = b.getString("com.evlaria.home.serialNumber");
                    SceneHelper.this.reconnectBolt(serialNumber6);
                    break;
                case 8:
                    SceneHelper.this.quietForeground();
                    break;
                case 9:
                    LightMetaData lightMetaData = (LightMetaData) b.getSerializable("com.evlaria.home.sunrise");
                    if (lightMetaData != null) {
                        SceneHelper.this.applySunrise(lightMetaData);
                        break;
                    }
                    break;
                case 10:
                    int brightness = b.getInt("com.evlaria.home.brightness");
                    SceneHelper.this.applyBrightness(brightness);
                    break;
                case 11:
                    ArrayList<String> serialNumbers = b.getStringArrayList("com.evlaria.home.bulbs");
                    SceneHelper.this.applyStatuses(serialNumbers);
                    break;
                case 12:
                    SceneHelper.this.applyDefaultColor();
                    break;
                case 13:
                    SceneHelper.this.applyWelcomeHome();
                    break;
                case 101:
                    int brightness2 = b.getInt("com.evlaria.home.brightness");
                    SceneHelper.this.applyRoomBrightness(brightness2);
                    break;
                case 102:
                    String sceneName = b.getString("com.evlaria.home.sceneName");
                    // Light-show messages carry only the scene name; an unknown name drops the
                    // message.
                    Scene scene2 = SceneHelper.this.lightShowEngine.findSceneByName(sceneName);
                    int speed = b.getInt("com.evlaria.home.scene.play.speed.factor");
                    if (scene2 != null) {
                        Room selectedRoom2 = (Room) b.getSerializable("com.evlaria.home.room");
                        SceneHelper.this.sceneStore.setRoomScene(scene2, selectedRoom2);
                        SceneHelper.this.startLightShow(scene2, selectedRoom2, speed);
                        break;
                    }
                    break;
                case 103:
                    String sceneName2 = b.getString("com.evlaria.home.sceneName");
                    Scene scene3 = SceneHelper.this.lightShowEngine.findSceneByName(sceneName2);
                    if (scene3 != null) {
                        Room selectedRoom3 = (Room) b.getSerializable("com.evlaria.home.room");
                        // Pauses always use action type 3.
                        SceneHelper.this.pauseLightShow(scene3, selectedRoom3, 3);
                        break;
                    }
                    break;
                case 104:
                // Codes 104 and 105 share the lookup; 104 is the first custom step and 105 is a
                // timer-driven step.
                case 105:
                    String sceneName3 = b.getString("com.evlaria.home.sceneName");
                    Scene scene4 = SceneHelper.this.lightShowEngine.findSceneByName(sceneName3);
                    int speed2 = b.getInt("com.evlaria.home.scene.play.speed.factor");
                    if (scene4 != null) {
                        Room selectedRoom4 = (Room) b.getSerializable("com.evlaria.home.room");
                        SceneHelper.this.sceneStore.setRoomScene(scene4, selectedRoom4);
                        // Only code 104 passes isChanged true, which suppresses the ValueHolder
                        // post for that step.
                        if (msg.what == 104) {
                            SceneHelper.this.startCustomLightShow(scene4, selectedRoom4, speed2, true);
                            break;
                        } else {
                            SceneHelper.this.startCustomLightShow(scene4, selectedRoom4, speed2, false);
                            break;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
