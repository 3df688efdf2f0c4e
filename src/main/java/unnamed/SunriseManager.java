/*
 * Runs the phone-driven sunrise simulation and issues sunrise commands to single bolts. The stored
 * Sunrise, created with defaults on first use, gives the alarm time. startSunrise works out how
 * far into the durationSeconds window the current time falls, then either starts a SunriseTask on
 * the main-looper handler or restores the bulbs' colours. The static colour, temperature and
 * brightness tables are built from durationSeconds, and SunriseTask reads them per second, so
 * resetDuration rebuilds them. While a task runs, a repeating check alarm with code 198415 is
 * scheduled, and every stop path cancels it with the same receiver and code. The handler also
 * turns the task's messages into ringtone start and stop. bulbStates records per-bolt state for
 * the all/any checks at the end.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.evlaria.bolt.BoltDevice;
import com.evlaria.bolt.enums.external.BoltColorMode;
import com.evlaria.bolt.struct.external.RGB;
import com.evlaria.home.R;
import com.evlaria.home.core.HomeApplication;
import com.evlaria.home.models.Bulb;
import com.evlaria.home.models.Sunrise;
import com.evlaria.home.receivers.SunriseRunningCheckingReceiver;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * SunriseManager manages Sunrise process
 */
public class SunriseManager {

    private static SunriseManager instance;

    private BoltCommunicator boltCommunicator;
    private SunriseTask sunriseTask;
    /**
     * Bound to the main looper, so the task's runs and the ringtone messages are all handled on
     * the main thread.
     */
    private SunriseHandler handler = new SunriseHandler(Looper.getMainLooper());

    private DatabaseManager sunriseStore;

    /**
     * Sunrise state of each bolt in the sunrise room.
     */
    public HashMap<BoltDevice, DeviceStateHolder> bulbStates;

    /**
     * Length of the sunrise window in seconds, 30 minutes by default. It is static because
     * SunriseTask reads it directly, and resetDuration can shorten it.
     */
    public static int durationSeconds = 1800;
    /**
     * Each table is keyed by the second of the sunrise, from 1 to durationSeconds.
     */
    public static SparseArray<int[]> colorTable;
    public static SparseIntArray temperatureTable;
    public static SparseIntArray brightnessTable;

    static {
        // Builds the tables at class load, so they exist before any task reads them even if
        // resetDuration is never called.
        buildTables();
    }

    private MediaPlayer mediaPlayer;

    /**
     * Use singleton pattern to ensure there is just only one instance of SunriseManager class
     *
     * @return the single class instance
     */
    public static synchronized SunriseManager getInstance() {
        if (instance == null) {
            instance = new SunriseManager();
        }
        return instance;
    }

    private SunriseManager() {
        bulbStates = new HashMap<>();
        sunriseStore = DatabaseManager.getInstance();
        boltCommunicator = BoltCommunicator.ensureInstance();
    }

    /**
     * Returns null when nothing is stored and shouldCreate is false. The default is saved
     * disabled, for the "ALL BULBS" room, with the alarm at 28800 s (08:00) and the sunrise start
     * at 27000 s (07:30) after midnight.
     */
    public Sunrise getOrCreateSunrise(boolean shouldCreate) {
        Sunrise sunrise = sunriseStore.getSunrise();
        if (shouldCreate && sunrise == null) {
            // create a sunrise
            sunrise = new Sunrise();
            sunrise.setEnable(false);
            sunrise.setRoom(sunriseStore.getRoomByName("ALL BULBS"));
            sunrise.setStartAlarmSeconds(28800);
            sunrise.setStartSunriseSeconds(27000);

            sunriseStore.save(sunrise);
        }
        return sunrise;
    }

    public void saveSunrise(Sunrise sunrise) {
        AppLogger.info("sunrise_debug", String.format("A sunrise alarm is saved to local, information:%s", sunrise.toString()));
        // Save to local
        sunriseStore.save(sunrise);
    }

    /**
     * Start sunrise on one bolt.
     */
    public void startSunriseOnBolt(BoltDevice boltDevice) {
        if (boltDevice != null) {
            BoltDeviceState2 boltState = boltCommunicator.getBoltInfo(boltDevice);
            int currentTimeSecond = TimeUtils.secondsSinceMidnight();
            int diffTimeSeconds = getOrCreateSunrise(true).getStartAlarmSeconds() - currentTimeSecond;
            // Check night
            if (diffTimeSeconds < 0) {
                // A past alarm time means tomorrow. For example, with the alarm at 28800 and the
                // time 82800 (23:00), the result is -54000 + 86400 = 32400 s.
                diffTimeSeconds = diffTimeSeconds + 86400;
            }
            // The bolt uses 10s units
            int durationTime = diffTimeSeconds / 10;
            // Continuing the example, 32400 s is sent as 3240 units.
            boltCommunicator.setBrightnessTransition(boltDevice, durationTime, 0);
            AppLogger.info("sunrise_debug", String.format("startSunriseToOneBolt on bolt:%s, distance is %d",
                    boltState.getSerialNumber(), diffTimeSeconds));
        }
    }

    /**
     * Stop sunrise on one bolt.
     */
    public void stopSunriseOnBolt(BoltDevice boltDevice) {
        if (boltDevice != null) {
            BoltDeviceState2 boltState = boltCommunicator.getBoltInfo(boltDevice);
            boltCommunicator.syncBolt(boltDevice);
            AppLogger.info("sunrise_debug", String.format("stopSunriseToOneBolt on bolt:%s", boltState.getSerialNumber()));
        }
    }

    /**
     * Remove sunrise from one bolt.
     */
    public void removeSunriseOnBolt(BoltDevice boltDevice) {
        if (boltDevice != null) {
            BoltDeviceState2 boltState = boltCommunicator.getBoltInfo(boltDevice);
            boltCommunicator.removeSunrise(boltDevice);
            AppLogger.info("sunrise_debug", String.format("removeSunriseToOneBolt on bolt:%s",
                    boltState.getSerialNumber()));
        }
    }

    /**
     * Update sunrise on one bolt.
     */
    public void updateSunriseOnBolt(BoltDevice boltDevice) {
        if (boltDevice != null) {
            int currentTimeSecond = TimeUtils.secondsSinceMidnight();
            int diffTimeSeconds = getOrCreateSunrise(true).getStartAlarmSeconds() - currentTimeSecond;
            // Check night
            if (diffTimeSeconds < 0) {
                diffTimeSeconds = diffTimeSeconds + 86400;
            }
            // Same distance and 10-second units as startSunriseOnBolt, for example 1200 s becomes
            // 120.
            int startTimeFrame = diffTimeSeconds / 10;
            BoltDeviceState2 boltState = boltCommunicator.getBoltInfo(boltDevice);
            boltCommunicator.updateSunrise(boltDevice, startTimeFrame);
            AppLogger.info("sunrise_debug", String.format("updateSunriseToOneBolt on bolt:%s",
                    boltState.getSerialNumber()));
        }
    }

    /**
     * Get sunrise status of one bolt.
     */
    public void getStatusSunriseOnBolt(BoltDevice boltDevice) {
        if (boltDevice != null) {
            BoltDeviceState2 boltState = boltCommunicator.getBoltInfo(boltDevice);
            // Only resetEffect is sent and logged. Nothing is read back or returned here.
            boltCommunicator.resetEffect(boltDevice);
            AppLogger.info("sunrise_debug", String.format("getStatusSunriseToOneBolt on bolt:%s",
                    boltState.getSerialNumber()));
        }
    }

    /**
     * Get sunrise id list of one bolt.
     */
    public void getListIdSunriseOnBolt(BoltDevice boltDevice) {
        if (boltDevice != null) {
            BoltDeviceState2 boltState = boltCommunicator.getBoltInfo(boltDevice);
            // Only startEffect is sent and logged. Nothing is read back or returned here.
            boltCommunicator.startEffect(boltDevice);
            AppLogger.info("sunrise_debug", String.format("getListIdSunriseToOneBolt on bolt:%s",
                    boltState.getSerialNumber()));
        }
    }

    public void startSunrise(Sunrise sunrise) {
        // Send analytics
        AwsAnalyticsManager.getInstance().logEvent("m_home_event_start_sunrise");
        FlurryEventManager.getInstance().logEvent("m_home_event_start_sunrise");
        // Reinitialize boltCommunicator if need
        if (boltCommunicator == null) {
            AppLogger.info("sunrise_debug", "boltCommunicator is null, re-create");
            boltCommunicator = BoltCommunicator.getInstance();
        }
        // Remove the disconnected devices
        boltCommunicator.removeDisconnected();
        // If there were no Bolts connected, we couldn't simulate the sunrise.
        if (boltCommunicator.getConnectedDevices().length == 0) {
            AppLogger.info("sunrise_debug", "No Bolts were connected, We couldn't simulate the sunrise.");
            // The sunrise still goes ahead without bolts. The task looks devices up on every tick,
            // so bolts found by this scan start receiving colours once they connect.
            requestBoltConnection();
        }
        List<Bulb> bulbs = RoomManager.getInstance().getBulbsInRoom(sunrise.getRoom());
        int currentTimeSecond = TimeUtils.secondsSinceMidnight();
        int diffTimeSeconds = sunrise.getStartAlarmSeconds() - currentTimeSecond;
        // Check night
        if (diffTimeSeconds < 0) {
            diffTimeSeconds = diffTimeSeconds + 86400;
        }
        AppLogger.debug("sunrise_debug", String.format("distance:%d, start alarm seconds:%d, interval from today:%d",
                diffTimeSeconds, sunrise.getStartAlarmSeconds(), currentTimeSecond));
        // Converts the time left before the alarm into the second of the window to start from.
        // With duration 1800, the alarm 1200 s away gives 1800 - 1200 + 1 = 601. The alarm 1801 s
        // away gives 0, which falls outside the window.
        int startSeconds = durationSeconds - diffTimeSeconds + 1;
        AppLogger.debug("sunrise_debug", String.format("start seconds:%d", startSeconds));

        if (startSeconds > 0 && startSeconds < durationSeconds) {
            // Rings at once if 5 minutes or less remain. For example, 300 s left gives start 1501,
            // and 1800 - 1501 = 299.
            if (durationSeconds - startSeconds <= 300) {
                // Start RINGING
                playRingtone(HomeApplication.getAppContext());
            }
            startSimulation(bulbs, startSeconds);
        } else {
            // Outside the window the colours are restored, the repeating check alarm is cancelled
            // and the wake lock is released.
            resetSunrise();
            // Stop alarm repeating
            AlarmHelper.cancelAlarm(HomeApplication.getAppContext(),
                    new Intent(HomeApplication.getAppContext(), SunriseRunningCheckingReceiver.class), 198415);
            WakeLockManager.getInstance().releaseWakeLock();
        }
    }

    private void requestBoltConnection() {
        // Send analytics
        AwsAnalyticsManager.getInstance().logEvent("m_home_event_presunrise_connect_try");
        FlurryEventManager.getInstance().logEvent("m_home_event_presunrise_connect_try");
        boltCommunicator.startScan("Background");
    }

    public void resetDuration(Sunrise sunrise) {
        int distanceSec = sunrise.getStartAlarmSeconds() - TimeUtils.secondsSinceMidnight();
        // An alarm closer than 30 minutes shortens the window to fit. For example, 1200 s gives
        // duration 1200 and horizons at 200, 400 and 600 s. Call this before startSimulation,
        // because SunriseTask keeps the table references it finds when it is built.
        if (distanceSec > 0 && distanceSec <= 1800) {
            durationSeconds = distanceSec;
        } else {
            durationSeconds = 1800;
        }
        AppLogger.info("sunrise_debug", String.format("Reset duration:%d", durationSeconds));
        // Need rebuild the tables
        buildTables();
    }

    /**
     * Unless a bolt is still running the sunrise, all bulbs of the sunrise room are set to their original colors.
     */
    public void resetSunrise() {
        AppLogger.info("sunrise_debug", "reset sunrise");
        Sunrise sunrise = SunriseManager.getInstance().getOrCreateSunrise(true);
        List<Bulb> bulbs = RoomManager.getInstance().getBulbsInRoom(sunrise.getRoom());
        // Colours are restored only when no entry in bulbStates reports isVisible(). An empty map
        // counts as none running, so the colours are restored.
        if (!anyBoltRunning()) {
            // Set original color
            for (Bulb bulb : bulbs) {
                BoltDevice boltDevice = boltCommunicator.getConnectedDevice(bulb.getSerialNumber());
                if (boltDevice != null) {
                    BoltDeviceState2 boltState = boltCommunicator.getBoltInfo(boltDevice);
                    // Reapplies the colour stored in the bolt's state, through the call that
                    // matches its current colour mode.
                    if (boltState.getColorMode() == BoltColorMode.RGB) {
                        RGB color = boltState.getRgbColor();
                        boltCommunicator.setRgbColor(boltDevice, color, (byte) 0, 4);
                    } else {
                        short color = boltState.getColorTemperature();
                        boltCommunicator.setColorTemperature(boltDevice, color, (byte) 0, 4);
                    }
                }
            }
        }
    }

    public void playRingtone(Context context) {
        // Get sunrise to play sound
        Sunrise sunrise = SunriseManager.getInstance().getOrCreateSunrise(true);
        if (sunrise.isRingtoneEnable()) {
            playSound(context, sunrise.getRingtone());
        }
    }

    public void playSound(Context context, int ringtone) {
        // Releases any earlier player first, so two ringtones never play together.
        stopRingtone();
        // A value other than 0 to 3 leaves mediaPlayer null. The call to it then throws inside the
        // try and is only logged.
        switch (ringtone) {
            case 0:
                mediaPlayer = MediaPlayer.create(context, R.raw.sleepsound_campfire);
                break;
            case 1:
                mediaPlayer = MediaPlayer.create(context, R.raw.sleepsound_crickets);
                break;
            case 2:
                mediaPlayer = MediaPlayer.create(context, R.raw.sleepsound_rain);
                break;
            case 3:
                mediaPlayer = MediaPlayer.create(context, R.raw.sleepsound_day_forest);
                break;
        }
        try {
            // Check system volume
            AudioManager am =
                    (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int streamRingVolume = am.getStreamVolume(AudioManager.STREAM_RING);
            // Plays only when the ring stream is not muted. Looping keeps it going until
            // stopRingtone or the what == 1 message.
            if (streamRingVolume != 0) {
                // Play loop ringtone
                mediaPlayer.setLooping(true);
                mediaPlayer.start();
            }
        } catch (Exception e) {
            AppLogger.error("sunrise_debug", e.getMessage());
        }
    }

    public void stopRingtone() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            // Releasing and nulling the player lets the next playSound create a fresh one, and
            // makes a second call a no-op.
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Build color tables, temperature tables and brightness tables
     */
    private static void buildTables() {
        colorTable = new SparseArray<>();

        // Worked example for 1800 s: the horizons are 300, 600 and 900, colorFactor is 0.85 and
        // redFactor is 0.3.
        int horizon1 = durationSeconds / 6;
        int horizon2 = durationSeconds / 3;
        int horizon3 = durationSeconds / 2;

        float colorFactor = 255f / horizon1;
        float redFactor = 90f / horizon1;

        for (int i = 1; i <= durationSeconds; ++i) {
            int r, g, b;
            if (i <= horizon1) {
                // Red
                r = Math.min(255, (int) (i * colorFactor + 0.5f));
                g = 0;
                b = 0;
                colorTable.put(i, new int[]{r, g, b});
            } else if (i <= horizon2) {
                // Red, Green
                r = 255 - (int) ((i - horizon1) * redFactor + 0.5f);
                g = Math.min(255, (int) ((i - horizon1) * colorFactor + 0.5f));
                b = 0;
                colorTable.put(i, new int[]{r, g, b});
            } else if (i <= horizon3) {
                // Red climbs back from 165 to 255 by second 900, while green stays at 255. After
                // that the colour is white.
                r = (int) ((i - horizon2) * redFactor + 0.5f) + 165;
                g = (int) ((i - horizon2) * colorFactor + 0.5f);
                b = 0;
                colorTable.put(i, new int[]{r, 255, b});
            } else {
                colorTable.put(i, new int[]{255, 255, 255});
            }
        }

        temperatureTable = new SparseIntArray();
        float temperatureFactor = 1000f / horizon3;
        for (int i = 1; i <= durationSeconds; ++i) {
            int temperature;
            // Zero before the third horizon tells SunriseTask to send RGB. At second 900 the
            // temperature starts at 2200 and reaches 3200 at second 1800.
            if (i < horizon3) {
                temperature = 0;
            } else {
                temperature = 2200 + (int) ((i - horizon3) * temperatureFactor + 0.5f);
            }
            temperatureTable.put(i, temperature);
        }

        brightnessTable = new SparseIntArray();
        // Brightness ramps over the first three quarters of the window, so with 1800 s second 675
        // gives 50 and seconds from 1350 on give 100.
        int horizon = durationSeconds * 3 / 4;
        float brightnessFactor = 100f / horizon;
        for (int i = 1; i <= durationSeconds; ++i) {
            int brightness;
            if (i < horizon) {
                brightness = (int) (i * brightnessFactor + 0.5f);
            } else {
                brightness = 100;
            }
            brightnessTable.put(i, brightness);
        }
    }

    public void stopSunrise() {
        // Removing the pending run and clearing the running flag together stop the task. A run
        // already queued then sees the flag off and does not re-post.
        handler.removeCallbacks(sunriseTask);
        // Stop alarm repeating
        AlarmHelper.cancelAlarm(HomeApplication.getAppContext(),
                new Intent(HomeApplication.getAppContext(), SunriseRunningCheckingReceiver.class), 198415);
        // Notify the thread stop
        if (sunriseTask != null) {
            sunriseTask.setRunning(false);
        }
        // Stop ringtone
        stopRingtone();
    }

    public void startSimulation(List<Bulb> bulbs, int seconds) {
        AppLogger.info("sunrise_debug", String.format("start %d bulbs sunrise from %d seconds", bulbs.size(),
                seconds));
        // Stops any earlier task so two tasks never drive the bolts at once.
        if (sunriseTask != null) {
            handler.removeCallbacks(sunriseTask);
            sunriseTask.setRunning(false);
        }
        sunriseTask = new SunriseTask(seconds, handler, boltCommunicator, bulbs);
        // The flag must be set before posting, because run does nothing while it is false.
        sunriseTask.setRunning(true);
        startTimer();
    }

    /**
     * Start the sunrise task and schedule the running check alarm
     */
    private void startTimer() {
        // Run sunrise immediately
        handler.post(sunriseTask);
        // Schedule the running check alarm
        scheduleAlarm();
    }

    /**
     * Schedule the alarm that checks the running sunrise.
     */
    private void scheduleAlarm() {
        Context appContext = HomeApplication.getAppContext();
        Intent intent = new Intent(appContext, SunriseRunningCheckingReceiver.class);
        // Uses the same receiver intent and code 198415 that the cancel calls in this class and in
        // SunriseTask pass.
        AlarmHelper.scheduleAlarm(HomeApplication.getAppContext(), intent, 60000L, 198415);
    }

    public String formatAlarmTime(Sunrise sunrise) {
        // Seconds since midnight are split into an hour and a minute, dropping the seconds. For
        // example, 27000 gives 7 and 30.
        int hour = sunrise.getStartAlarmSeconds() / 3600;
        int minute = (sunrise.getStartAlarmSeconds() % 3600) / 60;
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        return TimeUtils.formatTimeAmPm(calendar);
    }

    public boolean isSunriseRunning() {
        // Stays true until the task clears its flag, either at the end of the sunrise or through
        // stopSunrise or startSimulation.
        return sunriseTask != null && sunriseTask.getRunning().get();
    }

    public SunriseTask getSunriseTask() {
        return sunriseTask;
    }

    /**
     * Returns 0 when no bolt is connected, after starting a scan. Returns 1 as soon as one
     * connected bolt does not support OAD. Returns 2 when every connected bolt supports it.
     */
    public int getBoltsStatus() {
        // Reinitialize boltCommunicator if need
        if (boltCommunicator == null) {
            AppLogger.info("sunrise_debug", "boltCommunicator is null, re-create");
            boltCommunicator = BoltCommunicator.getInstance();
        }
        // Remove the disconnected devices
        boltCommunicator.removeDisconnected();
        // No Bolts connected
        if (boltCommunicator.getConnectedDevices().length == 0) {
            requestBoltConnection();
            return 0;
        }
        BoltDevice[] connectedBolts = boltCommunicator.getConnectedDevices();
        for (BoltDevice boltDevice : connectedBolts) {
            BoltDeviceState2 boltState = boltCommunicator.getBoltInfo(boltDevice);
            if (!boltState.supportsOad()) {
                return 1;
            }
        }
        // The bolts are okay to start sunrise
        return 2;
    }

    public boolean isOutsideWindow() {
        int currentTimeSecond = TimeUtils.secondsSinceMidnight();
        Sunrise sunrise = getOrCreateSunrise(true);
        int diffTimeSeconds = sunrise.getStartAlarmSeconds() - currentTimeSecond;
        // Unlike startSunrise, a past alarm time does not wrap to tomorrow. A difference of 0 or
        // less, or of 1900 or more, counts as outside, so 1899 s is inside and 1900 s is not.
        return diffTimeSeconds <= 0 || diffTimeSeconds >= 1900;
    }

    public void updateRoomBolts() {
        // Clear original data if any
        bulbStates.clear();
        // Reinitialize boltCommunicator if need
        if (boltCommunicator == null) {
            AppLogger.info("sunrise_debug", "boltCommunicator is null, re-create");
            boltCommunicator = BoltCommunicator.getInstance();
        }
        // Remove the disconnected devices
        boltCommunicator.removeDisconnected();
        // If there were no Bolts connected, we couldn't simulate the sunrise.
        if (boltCommunicator.getConnectedDevices().length == 0) {
            // Alerts the user but continues, which leaves bulbStates empty when nothing is
            // connected.
            Context context = HomeApplication.getAppContext();
            NotificationHelper.showAlert(context, context.getString(R.string.notification_title_sunrise_without_bolt),
                    context.getString(R.string.notification_content_sunrise_without_bolt));
            AppLogger.info("sunrise_debug", "No Bolts were connected, We couldn't simulate the sunrise.");
            requestBoltConnection();
        }
        // Query bulbs in sunrise room
        List<Bulb> bulbsInRoom = RoomManager.getInstance().getBulbsInRoom(getOrCreateSunrise(true).getRoom());
        if (!bulbsInRoom.isEmpty()) {
            for (Bulb roomBulb : bulbsInRoom) {
                // Get bolt by its serial number
                BoltDevice boltDevice = boltCommunicator.getConnectedDevice(roomBulb.getSerialNumber());
                if (boltDevice != null) {
                    // Initialize bolt status for each bolt before sunrise
                    DeviceStateHolder sunriseState = new DeviceStateHolder();
                    // Every connected bolt of the room starts at level 0.
                    sunriseState.level = 0;
                    bulbStates.put(boltDevice, sunriseState);
                }
            }
        }
        AppLogger.info("sunrise_debug", String.format("updateRoomBolts, bolts num is %d.", bulbStates.size()));
    }

    public HashMap<BoltDevice, DeviceStateHolder> getBulbStates() {
        return bulbStates;
    }

    /**
     * True for an empty map. Otherwise true only if every entry's level is 7 or 8.
     */
    public boolean noBoltEndedOrStopped() {
        if (bulbStates.size() == 0) {
            return true;
        }
        Iterator<BoltDevice> iter = bulbStates.keySet().iterator();
        while (iter.hasNext()) {
            BoltDevice boltDevice = iter.next();
            if (bulbStates.get(boltDevice).level != 7 && bulbStates.get(boltDevice).level != 8) {
                return false;
            }
        }
        return true;
    }

    /**
     * True for an empty map or when no entry has level 7.
     */
    public boolean noBoltAtState7() {
        if (bulbStates.size() == 0) {
            return true;
        }
        Iterator<BoltDevice> iter = bulbStates.keySet().iterator();
        while (iter.hasNext()) {
            BoltDevice boltDevice = iter.next();
            if (bulbStates.get(boltDevice).level == 7) {
                return false;
            }
        }
        return true;
    }

    public boolean anyBoltRunning() {
        if (bulbStates.size() == 0) {
            return false;
        }
        Iterator<BoltDevice> iter = bulbStates.keySet().iterator();
        while (iter.hasNext()) {
            BoltDevice boltDevice = iter.next();
            if (bulbStates.get(boltDevice).isVisible()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Receives the messages SunriseTask sends. What 1, sent at the end of the sunrise, stops the
     * ringtone. Any other value, which SunriseTask sends as 2 near the end, plays it.
     */
    final class SunriseHandler extends Handler {

        public SunriseHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                stopRingtone();
            } else {
                // Ring before the sunrise ends
                playRingtone(HomeApplication.getAppContext());
            }
        }
    }
}
