/*
 * Dispatches the app's scheduled broadcasts to a service. Each extra is keyed by an action string
 * and must carry that same string as its value. The first match, in the order sunrise, alarm,
 * scan, decides which one of SunriseService, AlarmService or ScanService is started.
 */
package com.evlaria.home.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.evlaria.home.services.AlarmService;
import com.evlaria.home.services.ScanService;
import com.evlaria.home.services.SunriseService;

import unnamed.AppLogger;

public class AlarmReceiver extends BroadcastReceiver {
    public static String sunriseAction = "com.evlaria.home.sunrise";
    public static String alarmAction = "com.evlaria.home.alarm";
    public static String scanAction = "com.evlaria.home.scan";

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        // A missing extra gives null, and because equals is called on the constant, a null value
        // simply fails its check.
        String sunrise = bundle.getString(sunriseAction);
        String alarm = bundle.getString(alarmAction);
        String scan = bundle.getString(scanAction);
        if (sunriseAction.equals(sunrise)) {
            AppLogger.info("sunrise_debug", "Receive sunrise event");
            context.startService(new Intent(context, SunriseService.class));
        } else if (alarmAction.equals(alarm)) {
            AppLogger.info("sunrise_debug", "Receive alarm event");
            context.startService(new Intent(context, AlarmService.class));
        } else if (scanAction.equals(scan)) {
            AppLogger.info("sunrise_debug", "Receive scan event");
            context.startService(new Intent(context, ScanService.class));
        }
    }
}
