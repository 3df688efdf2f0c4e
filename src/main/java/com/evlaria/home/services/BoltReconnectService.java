/*
 * Schedules background reconnect scans with a growing delay. Each start command posts one message
 * to a handler on a private HandlerThread, and the handler starts a background scan through
 * BoltCommunicator. The delay comes from a static attempt counter that lasts as long as the
 * process, so the back-off carries across service instances, and nothing in this class resets it.
 * START_STICKY asks the system to recreate the service if it is killed.
 */
package com.evlaria.home.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.AppLogger;
import unnamed.BoltCommunicator;

public class BoltReconnectService extends Service {

    private volatile Looper looper;
    private volatile ReconnectHandler handler;
    /**
     * Starts at -1, so the first two start commands scan immediately before any delay applies.
     */
    private static int reconnectAttempt = -1;
    private static AtomicBoolean commandStarted = new AtomicBoolean(false);

    @Override
    public void onCreate() {
        super.onCreate();
        HandlerThread thread = new HandlerThread("ReconnectService");
        // thread.start() MUST be called before new Handler(...).
        thread.start();

        looper = thread.getLooper();
        // Every message is handled on this looper, off the main thread. The looper is quit in
        // onDestroy.
        handler = new ReconnectHandler(looper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        commandStarted.set(true);
        Message msg = handler.obtainMessage();
        int delaySec;
        if (reconnectAttempt <= 0) {
            handler.sendMessage(msg);
            reconnectAttempt ++;
        } else if (reconnectAttempt == 1) {
            reconnectAttempt ++;
            delaySec = 1;
            AppLogger.debug("EvlariaBoltCommunicator", String.format("wait min:%d", delaySec));
            // The third start waits 10 seconds, because delaySec is multiplied by 10 seconds.
            handler.sendMessageDelayed(msg, delaySec * 10 * 1000);
        } else if (reconnectAttempt <= 14){
            // The delay doubles with each attempt: attempt 2 gives 2 units (20 s), attempt 3 gives
            // 4 units (40 s), and attempt 14 gives 8192 units (81,920 s).
            delaySec = 2 << (reconnectAttempt - 2);
            reconnectAttempt ++;
            AppLogger.debug("EvlariaBoltCommunicator", String.format("wait min:%d", delaySec));
            handler.sendMessageDelayed(msg, delaySec * 10 * 1000);
        } else {
            // Cap for every later start. 16384 units is 163,840,000 ms, which is still within int
            // range.
            delaySec = 16384;
            AppLogger.debug("EvlariaBoltCommunicator", String.format("wait min:%d", delaySec));
            handler.sendMessageDelayed(msg, delaySec * 10 * 1000);
        }

        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        AppLogger.debug("EvlariaBoltCommunicator", "onDestroy");
        // Stops the handler thread. Messages still waiting in its queue, including delayed scans,
        // are not delivered.
        looper.quit();
        super.onDestroy();
    }

    /**
     * Starts a background reconnect session on the handler thread.
     */
    final class ReconnectHandler extends Handler {
        public ReconnectHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            AppLogger.debug("EvlariaBoltCommunicator", "[OKAY] Start reconnect session");
            BoltCommunicator.getInstance().startScan("Background");
        }
    }
}
