/*
 * Handles each sunrise colour-change broadcast by running the task held by SunriseManager directly
 * on the receiver's thread. When the manager holds no task, SunriseService is started instead so
 * the sunrise is set up again.
 */
package com.evlaria.home.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evlaria.home.services.SunriseService;

import unnamed.AppLogger;
import unnamed.SunriseManager;
import unnamed.SunriseTask;

public class SunriseReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AppLogger.info("sunrise_debug", "Receive sunrise color change event.");
        SunriseTask action = SunriseManager.getInstance().getSunriseTask();
        if (action != null) {
            // Runs synchronously inside onReceive, so the task has to finish quickly.
            action.run();
        } else {
            AppLogger.warning("sunrise_debug", "Receive change color request but the action is null, we need to init it again");
            Intent startIntent = new Intent(context, SunriseService.class);
            context.startService(startIntent);
        }
    }
}
