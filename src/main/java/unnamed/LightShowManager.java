package unnamed;

import android.os.Handler;
import android.util.Log;

import com.evlaria.bolt.BoltDevice;
import com.evlaria.home.models.LightMetaData;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Keeps one LightShowTask per bolt and drives all of them on a single Handler. Pause, resume and
 * stop apply to every show at once through the shared running flag.
 */
public class LightShowManager {

    private static LightShowManager instance;

    /**
     * Runs the light show tasks.
     */
    private Handler handler = new Handler();

    /**
     * Light show each bolt, keyed by serial number.
     */
    private Map<String, LightShowTask> lightShows = new HashMap<String, LightShowTask>();

    private BoltCommunicator boltCommunicator;

    /**
     * Every LightShowTask reads this one flag at the start of each tick, so setting it false halts
     * all shows at their next tick, not just one.
     */
    public static AtomicBoolean running = new AtomicBoolean(false);

    /**
     * Use singleton pattern to ensure there is just only one instance of LightShowManager class
     *
     * @return the single class instance
     */
    public static synchronized LightShowManager getInstance() {
        if (instance == null) {
            instance = new LightShowManager();
        }
        return instance;
    }

    private LightShowManager() {
        boltCommunicator = BoltCommunicator.ensureInstance();
    }

    /**
     * Stops and removes all light shows.
     */
    public void stopAll() {
        running.set(false);
        if (lightShows.size() == 0) {
            return;
        }
        {
            // removeCallbacks only drops ticks that are still queued. The false flag set above
            // stops a tick that is already executing from rescheduling itself.
            for (LightShowTask showTask : lightShows.values()) {
                handler.removeCallbacks(showTask);
            }
            // Clear bolt map
            lightShows.clear();
            Log.d("light_show", "Stop all light show");
        }
    }

    public void startLightShow(BoltDevice boltDevice, LightMetaData metaData) {
        BoltDeviceState2 boltState = boltCommunicator.getBoltInfo(boltDevice);
        running.set(true);
        Log.d("light_show", String.format("Start a light show for bolt:%s, data:%s", boltDevice.getAddress(), metaData.toString()));
        LightShowTask showTask = new LightShowTask(boltDevice, metaData, handler, boltCommunicator);
        // The key is the serial number from getBoltInfo, which is the same key resumeBolt looks
        // up.
        lightShows.put(boltState.getSerialNumber(), showTask);
        handler.post(showTask);
    }

    /**
     * Pause all light show (i.e set them "running" = false) without removing them from the lightShows list.
     */
    public void pauseAll() {
        running.set(false);
        for (LightShowTask showTask : lightShows.values()) {
            handler.removeCallbacks(showTask);
        }
        Log.d("light_show", "Stop light show for all bolts:%s");
    }

    /**
     * Resumes all paused light shows.
     */
    public void resumeAll() {
        running.set(true);
        for (LightShowTask showTask : lightShows.values()) {
            handler.post(showTask);
        }
        Log.d("light_show", "Resume light show for all bolts:%s");
    }

    /**
     * Resumes the light show of one bolt.
     *
     * @param serialNumber serial number of the bolt
     */
    public void resumeBolt(String serialNumber) {
        // This sets the shared flag true for every show. Other paused shows stay idle because
        // pauseAll removed their callbacks, and only this task is posted again.
        running.set(true);
        LightShowTask showTask = lightShows.get(serialNumber);
        if (showTask != null) {
            handler.post(showTask);
        }
    }
}
