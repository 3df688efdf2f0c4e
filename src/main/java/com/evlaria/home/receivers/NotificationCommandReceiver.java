/*
 * Handles button taps from the notification by matching the intent action against fixed action
 * strings. The switch-off, switch-on and brightness commands go to one controller instance made
 * with the receiver. The background-scan command starts ScanService. The close command hides the
 * notification and disables room saving before calling the controller. Actions that match none of
 * these are ignored.
 */
package com.evlaria.home.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evlaria.home.services.ScanService;

import unnamed.AppLogger;
import unnamed.NotificationHelper;
import unnamed.RoomLoadPresenter;
import unnamed.WidgetCountUpdater;

public class NotificationCommandReceiver extends BroadcastReceiver {

    /**
     * Created once per receiver instance and reused by every branch of onReceive.
     */
    private WidgetCountUpdater lightController;

    public NotificationCommandReceiver() {
        this.lightController = new WidgetCountUpdater();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Comparisons run in order, and only the first matching action is handled.
        if (intent.getAction().equals("com.evlaria.home.switch_off")) {
            AppLogger.debug("NotificationCommandReceiver", "notification widget command ACTION_SWITCH_OFF is received");
            this.lightController.startWidget();
        } else if (intent.getAction().equals("com.evlaria.home.switch_on")) {
            AppLogger.debug("NotificationCommandReceiver", "notification widget command ACTION_SWITCH_ON is received");
            this.lightController.restartWidget();
        } else if (intent.getAction().equals("com.evlaria.home.brightness_20")) {
            AppLogger.debug("NotificationCommandReceiver", "notification widget command ACTION_BRIGHTNESS_20 is received");
            this.lightController.resetWidget();
        } else if (intent.getAction().equals("com.evlaria.home.start_background_scan")) {
            AppLogger.debug("NotificationCommandReceiver", "notification widget command ACTION_START_BACKGROUND_SCAN is received");
            context.startService(new Intent(context, ScanService.class));
        } else if (intent.getAction().equals("com.evlaria.home.close_notification")) {
            AppLogger.debug("NotificationCommandReceiver", "notification widget command ACTION_CLOSE_NOTIFICATION is received");
            // The notification is hidden and the widget turned off, then the controller is called.
            NotificationHelper.hideWidget(context);
            new RoomLoadPresenter(null).setRoomSaveEnabled(false);
            this.lightController.toggleWidget();
        }
    }
}
