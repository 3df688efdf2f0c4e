package com.evlaria.home.services;

import android.app.IntentService;
import android.content.Intent;

import unnamed.AlarmScheduler;
import unnamed.AnalyticsTracker;
import unnamed.AppLogger;
import unnamed.BoltCommunicator;
import unnamed.EventTracker;

/**
 * IntentService: scan requests are queued and handled one at a time on a worker thread.
 */
public class ScanService extends IntentService {

    public ScanService() {
        super("ScanService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Taken before logging and scanning so the device stays awake while the scan starts.
        AlarmScheduler.getInstance().acquireWakeLock();
        BoltCommunicator communicator = BoltCommunicator.getInstance();
        AppLogger.debug("sunrise_debug", "Start scan service");
        // The same event name goes to both trackers, so their counts stay comparable.
        AnalyticsTracker.getInstance().logEvent("m_home_event_presunrise_connect_try");
        EventTracker.getInstance().logEvent("m_home_event_presunrise_connect_try");
        communicator.startScan("Background");
    }
}
