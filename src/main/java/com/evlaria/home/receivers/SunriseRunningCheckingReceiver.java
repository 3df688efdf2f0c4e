/*
 * Checks that the sunrise is still alive. If SunriseManager has lost its task, SunriseService is
 * started to rebuild it. When a task exists nothing is done, and unlike SunriseReceiver the task
 * is not run here.
 */
package com.evlaria.home.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evlaria.home.services.SunriseService;

import unnamed.AppLogger;
import unnamed.SunriseManager;
import unnamed.SunriseTask;

public class SunriseRunningCheckingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AppLogger.debug("sunrise_debug", "Receive sunrise running checking event.");
        SunriseTask action = SunriseManager.getInstance().getSunriseTask();
        if (action == null) {
            AppLogger.warning("sunrise_debug", "Sunrise is stop with exception, we need to init it again");
            Intent startIntent = new Intent(context, SunriseService.class);
            context.startService(startIntent);
        }
    }
}
