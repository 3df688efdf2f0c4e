/*
 * Advances a sunrise once a second on SunriseManager's handler, measured by the wall clock rather
 * than by counting runs. Each run posts a progress percentage, adds the real seconds since the
 * previous run, and sends that second's table values to every connected bolt of the room. It then
 * either re-posts itself after 1 s or ends the sunrise once the elapsed time passes
 * durationSeconds. The running flag is shared with SunriseManager, which clears it through
 * setRunning to stop the loop.
 */
package unnamed;

import android.content.Intent;
import android.os.Handler;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.evlaria.bolt.BoltDevice;
import com.evlaria.bolt.struct.external.RGB;
import com.evlaria.home.core.HomeApplication;
import com.evlaria.home.models.Bulb;
import com.evlaria.home.receivers.SunriseRunningCheckingReceiver;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class SunriseTask implements Runnable {

    private float secondsPerPercent;

    private BoltCommunicator communicator;
    private Handler handler;
    private List<Bulb> bulbs;

    private int brightness;
    private AtomicBoolean running = new AtomicBoolean(false);
    private boolean notifiedNearEnd;

    private SparseArray<int[]> colorTable;
    private SparseIntArray temperatureTable;
    private SparseIntArray brightnessTable;

    private int lastTimestamp;
    private int elapsedSeconds;
    private int elapsed;

    public SunriseTask(int elapseSeconds, Handler handler, BoltCommunicator communicator, List<Bulb> bulbs) {
        this.handler = handler;
        this.communicator = communicator;
        this.elapsedSeconds = elapseSeconds;

        // Prepare color steps
        colorTable = SunriseManager.colorTable;
        temperatureTable = SunriseManager.temperatureTable;
        brightnessTable = SunriseManager.brightnessTable;

        // With 1800 s this is 18, so 900 elapsed seconds are reported as 50%.
        secondsPerPercent = SunriseManager.durationSeconds / 100f;
        // True means the near-end message has not been sent yet.
        notifiedNearEnd = true;
        elapsed = 1;
        this.bulbs = bulbs;

        // The first run measures from construction, so it usually adds 0 seconds.
        lastTimestamp = TimeUtils.secondsSinceMidnight();
    }

    @Override
    public void run() {
        if (running.get()) {
            //Notify progress status to UI
            handler.post(new Runnable() {
                @Override
                public void run() {
                    AppBus.INSTANCE.post(new SunriseChangedEvent((int) ((elapsedSeconds / secondsPerPercent) + 0.5f)));
                }
            });
            // Notify once when less than 5 minutes of the sunrise are left
            if (SunriseManager.durationSeconds - elapsedSeconds < 300 && notifiedNearEnd) {
                // Makes SunriseHandler play the ringtone. With 1800 s this happens once, on the
                // first run with more than 1500 s elapsed.
                handler.sendEmptyMessage(2);
                notifiedNearEnd = false;
            }
            // Calculate elapsed seconds, the timestamp may cross one day, need be careful
            int now = TimeUtils.secondsSinceMidnight();
            // Wraps across midnight. For example, from 86399 to 1 gives -86398 + 86400 = 2.
            elapsed = now - lastTimestamp;
            if (elapsed < 0) {
                elapsed = elapsed + 86400;
            }
            elapsedSeconds += elapsed;
            sendColors();
            // Check sunrise end
            checkSunriseEnd();
            // Save the latest timestamp
            lastTimestamp = now;
        }
    }

    /**
     * Sends the tables' step for the elapsed second to the connected bolts of the sunrise room:
     * the colour temperature once the table has one, the RGB colour before that.
     */
    private void sendColors() {
        // The tables only have keys from 1 to durationSeconds. This keeps the lookups in range,
        // for example mapping 0 to 1 and 1850 to 1800.
        int step = Math.max(1, Math.min(elapsedSeconds, SunriseManager.durationSeconds));
        brightness = brightnessTable.get(step);
        int temperature = temperatureTable.get(step);
        int[] color = colorTable.get(step);
        for (Bulb bulb : bulbs) {
            BoltDevice device = communicator.getConnectedDevice(bulb.getSerialNumber());
            if (device != null) {
                // A temperature of 0 marks the RGB part of the sunrise in buildTables.
                if (temperature != 0) {
                    communicator.setColorTemperature(device, (short) temperature, (byte) brightness, 4);
                } else {
                    communicator.setRgbColor(device, new RGB((short) color[0], (short) color[1], (short) color[2]), (byte) brightness, 4);
                }
            }
        }
    }

    private void checkSunriseEnd() {
        // Strictly greater, so at exactly 1800 the last step is sent and one more run follows.
        // Ending sends what 1 to stop the ringtone and does not re-post, which ends the chain.
        if (elapsedSeconds > SunriseManager.durationSeconds) {
            AlarmHelper.cancelAlarm(HomeApplication.getAppContext(),
                    new Intent(HomeApplication.getAppContext(), SunriseRunningCheckingReceiver.class), 198415);
            setRunning(false);
            handler.sendEmptyMessage(1);
            // Send analytics
            AwsAnalyticsManager.getInstance().logEvent("m_home_event_complete_sunrise");
            FlurryEventManager.getInstance().logEvent("m_home_event_complete_sunrise");
        } else {
            handler.postDelayed(this, 1000L);
        }
    }

    public void setRunning(boolean running) {
        this.running.set(running);
    }

    public AtomicBoolean getRunning() {
        return running;
    }
}
