/*
 * Plays the alarm ringtone through SunriseManager on the IntentService worker thread, passing the
 * service as the context. The intent content is ignored.
 */
package com.evlaria.home.services;

import android.app.IntentService;
import android.content.Intent;

import unnamed.SunriseManager;

public class AlarmService extends IntentService {
    public AlarmService() {
        super("AlarmService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SunriseManager.getInstance().playRingtone(this);
    }
}
