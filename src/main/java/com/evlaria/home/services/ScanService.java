/*
 * Starts a background Bolt scan on the IntentService worker thread. It first acquires a wake lock
 * through WakeLockManager, then records the connect attempt with both analytics managers, and then
 * asks BoltCommunicator to scan.
 */
package com.evlaria.home.services;

import android.app.IntentService;
import android.content.Intent;

import unnamed.WakeLockManager;
import unnamed.AwsAnalyticsManager;
import unnamed.AppLogger;
import unnamed.BoltCommunicator;
import unnamed.FlurryEventManager;

public class ScanService extends IntentService {

    public ScanService() {
        super("ScanService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        WakeLockManager.getInstance().acquireWakeLock();
        BoltCommunicator communicator = BoltCommunicator.getInstance();
        AppLogger.debug("sunrise_debug", "Start scan service");
        AwsAnalyticsManager.getInstance().logEvent("m_home_event_presunrise_connect_try");
        FlurryEventManager.getInstance().logEvent("m_home_event_presunrise_connect_try");
        communicator.startScan("Background");
    }
}
