package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.evlaria.home.models.Sunrise;
import com.evlaria.home.receivers.AlarmReceiver;
import com.evlaria.home.receivers.SunriseRunningCheckingReceiver;

import java.util.Calendar;

/**
 * AlarmManager alarms, each a broadcast keyed by its request code. The daily sunrise alarms go to
 * AlarmReceiver with the extra it dispatches on; 198415 is the sunrise running check.
 */
public class AlarmHelper {
    private static final int SCAN_REQUEST = 198412;
    private static final int SUNRISE_REQUEST = 198413;
    private static final int ALARM_REQUEST = 198414;
    private static final int RUNNING_CHECK_REQUEST = 198415;

    /**
     * Repeats every intervalMs, the first time intervalMs from now.
     */
    public static void scheduleAlarm(Context context, Intent intent, long intervalMs, int requestCode) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + intervalMs, intervalMs,
                pendingBroadcast(context, intent, requestCode));
    }

    public static void cancelAlarm(Context context, Intent intent, int requestCode) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingBroadcast(context, intent, requestCode));
    }

    /**
     * Re-arms the daily alarms from the stored sunrise: a background scan five minutes before the
     * sunrise starts, so the bolts are connected, the sunrise at its start and the sound at the
     * alarm time. A disabled sunrise leaves them cancelled.
     */
    public static void refresh(Context context) {
        cancelAlarms(context);
        Sunrise sunrise = SunriseManager.getInstance().getOrCreateSunrise(true);
        if (sunrise.isEnable()) {
            scheduleDaily(context, AlarmReceiver.scanAction, sunrise.getStartSunriseSeconds() - 300, SCAN_REQUEST);
            scheduleDaily(context, AlarmReceiver.sunriseAction, sunrise.getStartSunriseSeconds(), SUNRISE_REQUEST);
            scheduleDaily(context, AlarmReceiver.alarmAction, sunrise.getStartAlarmSeconds(), ALARM_REQUEST);
        }
    }

    /**
     * Cancels the daily alarms and the sunrise running check.
     */
    public static void cancelAlarms(Context context) {
        cancelAlarm(context, receiverIntent(context, AlarmReceiver.scanAction), SCAN_REQUEST);
        cancelAlarm(context, receiverIntent(context, AlarmReceiver.sunriseAction), SUNRISE_REQUEST);
        cancelAlarm(context, receiverIntent(context, AlarmReceiver.alarmAction), ALARM_REQUEST);
        cancelAlarm(context, new Intent(context, SunriseRunningCheckingReceiver.class), RUNNING_CHECK_REQUEST);
    }

    /**
     * Drops the pending intents of those alarms as well, so none of them is left registered.
     */
    public static void clearAlarms(Context context) {
        pendingBroadcast(context, receiverIntent(context, AlarmReceiver.scanAction), SCAN_REQUEST).cancel();
        pendingBroadcast(context, receiverIntent(context, AlarmReceiver.sunriseAction), SUNRISE_REQUEST).cancel();
        pendingBroadcast(context, receiverIntent(context, AlarmReceiver.alarmAction), ALARM_REQUEST).cancel();
        pendingBroadcast(context, new Intent(context, SunriseRunningCheckingReceiver.class), RUNNING_CHECK_REQUEST).cancel();
    }

    private static void scheduleDaily(Context context, String action, int secondsOfDay, int requestCode) {
        // A time before midnight wraps to the previous day; a time already past today fires tomorrow.
        int seconds = (secondsOfDay + 86400) % 86400;
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, seconds / 3600);
        calendar.set(Calendar.MINUTE, (seconds % 3600) / 60);
        calendar.set(Calendar.SECOND, seconds % 60);
        calendar.set(Calendar.MILLISECOND, 0);
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
                pendingBroadcast(context, receiverIntent(context, action), requestCode));
    }

    private static Intent receiverIntent(Context context, String action) {
        return new Intent(context, AlarmReceiver.class).putExtra(action, action);
    }

    private static PendingIntent pendingBroadcast(Context context, Intent intent, int requestCode) {
        return PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
