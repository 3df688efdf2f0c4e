/*
 * run loads the Dim, reloads the room and takes its scene. If a bulb is connected, it starts one
 * of two self-reposting one-second runnables on the shared handler thread; otherwise it posts
 * NoBoltsConnectedEvent. Every tick posts the remaining time as a DimTimeChangedEvent, and the
 * last tick also posts DimFinishedEvent. stopTimer picks which runnable to remove from the
 * dimStyle that run set, so it belongs after run on the same instance.
 */
package unnamed;

import android.os.Handler;
import android.os.HandlerThread;

import com.evlaria.home.models.Dim;
import com.evlaria.home.models.Room;
import com.evlaria.home.models.Scene;
import com.squareup.otto.Bus;

/**
 * Counts the stored dim duration down one step per second on a shared looper thread. It either
 * fades brightness every second or drops it to 0 at the end.
 */
public class SleepTimerTask extends AsyncUseCase implements AsyncTask2 {

    private final Bus bus;

    private Room room;

    private Scene scene;

    /**
     * Dim duration in seconds, fixed when the timer starts; one step is one second.
     */
    private int totalSteps;

    /**
     * Counts down from totalSteps toward 0, one step per tick.
     */
    private int remainingSteps;

    /**
     * Scene brightness at start, the top of the fade.
     */
    private int startBrightness;

    /**
     * True for a light-show scene; selects the room-level brightness call instead of the plain
     * one.
     */
    private boolean isSceneOn;

    private int dimStyle;

    private static HandlerThread timerThread;

    private volatile Handler timerHandler;

    private Runnable fadeTick = new Runnable() {
        @Override
        public void run() {
            --remainingSteps;
            // A linear fade in integer math, multiplying before dividing. With start 80 and total
            // 900, 899 steps left gives 899*80/900 = 79, and 0 steps left gives 0.
            int brightness = remainingSteps * startBrightness / totalSteps;
            if (isSceneOn) {
                SceneHelper.getInstance().scheduleRoomBrightness(brightness);
            } else {
                SceneHelper.getInstance().scheduleBrightness(brightness);
            }
            bus.post(new DimTimeChangedEvent(TimeUtils.formatDuration(remainingSteps)));
            // The runnable re-posts itself, forming one chain per start; stopTimer breaks the
            // chain by removing the pending post.
            if (remainingSteps > 0) {
                timerHandler.postDelayed(fadeTick, 1000);
            } else {
                bus.post(new DimFinishedEvent());
            }
        }
    };

    private Runnable brightnessTick = new Runnable() {
        @Override
        public void run() {
            --remainingSteps;
            bus.post(new DimTimeChangedEvent(TimeUtils.formatDuration(remainingSteps)));
            if (remainingSteps > 0) {
                timerHandler.postDelayed(brightnessTick, 1000);
            } else {
                // Only the final tick changes brightness: the in-memory scene is set to 0 and
                // SceneHelper is told 0.
                scene.setBrightness(0);
                if (isSceneOn) {
                    SceneHelper.getInstance().scheduleRoomBrightness(0);
                } else {
                    SceneHelper.getInstance().scheduleBrightness(0);
                }
                bus.post(new DimFinishedEvent());
            }
        }
    };

    private DatabaseManager store;


    public SleepTimerTask(Bus bus,
                          DatabaseManager store,
                          Room room) {
        this.bus = bus;
        this.store = store;
        this.room = room;
        // The thread is shared, so every instance posts to the one "UniversalDim" thread.
        if (timerThread == null) {
            timerThread = new HandlerThread("UniversalDim");
            timerThread.start();
        }
        // Each instance gets its own Handler on the shared looper, so ticks from different
        // instances run one after another on that thread.
        timerHandler = new Handler(timerThread.getLooper());
    }

    @Override
    public void run() {
        Dim dim = store.getDim();
        // The room is reloaded by id so its current stored scene is used.
        room = store.getRoom(room.getId());
        scene = room.getScene();
        // Without stored Dim settings the timer never starts and no event is posted.
        if (dim == null) {
            return;
        } else {
            BoltCommunicator.ensureInstance().removeDisconnected();
        }
        SceneHelper sceneHelper = SceneHelper.getInstance();
        if (sceneHelper.hasConnectedBulb()) {
            SceneManager updater = SceneManager.getInstance(store);
            isSceneOn = updater.isLightShowScene(scene);
            dimStyle = dim.getDimStyle();
            // Both counters start at the duration, e.g. 900 for the default settings.
            totalSteps = remainingSteps = dim.getDuration();
            startBrightness = scene.getBrightness();
            if (isSceneOn) {
                sceneHelper.scheduleLightShow(scene, room, 0);
            } else if (scene.getType() == 3) {
                if (SunriseManager.getInstance().isSunriseRunning()) {
                    bus.post(new SleepTimerWarningEvent());
                }
            }
            // The first tick comes one second from now, so the first time shown is the duration
            // minus one.
            if (dimStyle == 0) {
                timerHandler.postDelayed(fadeTick, 1000);
            } else {
                timerHandler.postDelayed(brightnessTick, 1000);
            }
            FlurryEventManager.getInstance().logEvent("m_home_event_start_sleep_timer");
            AwsAnalyticsManager.getInstance().logEvent("m_home_event_start_sleep_timer");
        } else {
            bus.post(new NoBoltsConnectedEvent());
        }
    }

    public void stopTimer() {
        // Only the pending post is removed; a tick that is already executing still finishes. The
        // stop is logged to analytics even if nothing was pending.
        if (dimStyle == 0) {
            timerHandler.removeCallbacks(fadeTick);
        } else {
            timerHandler.removeCallbacks(brightnessTick);
        }
        FlurryEventManager.getInstance().logEvent("m_home_event_stop_sleep_timer");
        AwsAnalyticsManager.getInstance().logEvent("m_home_event_stop_sleep_timer");
    }

}
