/*
 * Decides on the worker thread whether to start the stored sunrise now. A repeating sunrise starts
 * only when today's weekday flag is set. A one-time sunrise starts only while the
 * sunrise_repeat_times preference is 0, and the preference is then set to 1, so later triggers
 * skip it until something resets it.
 */
package com.evlaria.home.services;

import android.app.IntentService;
import android.content.Intent;

import com.evlaria.home.models.Sunrise;

import java.util.Calendar;

import unnamed.AppLogger;
import unnamed.PreferencesManager;
import unnamed.SunriseManager;

public class SunriseService extends IntentService {
    public SunriseService() {
        super("SunriseService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Sunrise sunrise = SunriseManager.getInstance().getOrCreateSunrise(true);
        if (sunrise.isRepeat()) {
            AppLogger.info("sunrise_debug", "Sunrise is needed repeat");
            boolean thisDayScheduled = isTodayScheduled(sunrise);
            if (thisDayScheduled) {
                AppLogger.info("sunrise_debug", "Today is in schedule");
                SunriseManager.getInstance().startSunrise(sunrise);
            }
        } else {
            int repeat = PreferencesManager.getInstance().getIntIn("shared_ref", "sunrise_repeat_times", 0);
            if (repeat == 0) {
                AppLogger.info("sunrise_debug", "This is the first time to do sunrise");
                SunriseManager.getInstance().startSunrise(sunrise);
                PreferencesManager.getInstance().putIntIn("shared_ref", "sunrise_repeat_times", 1);
            }
        }
    }

    private boolean isTodayScheduled(Sunrise sunrise) {
        Calendar now = Calendar.getInstance();
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so index 0 is Sunday. A Wednesday
        // gives 4 - 1 = 3.
        int index = now.get(Calendar.DAY_OF_WEEK) - 1;
        // A null entry, as for a sunrise with no stored days, counts as not scheduled.
        return sunrise.getWeekDays().get(index) != null && sunrise.getWeekDays().get(index);
    }
}
