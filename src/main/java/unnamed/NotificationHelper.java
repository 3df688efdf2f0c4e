/*
 * Builds and posts two notifications: a one-off alert (id 32534) that opens HomeActivity, and an
 * ongoing widget (id 88565) whose layout buttons send in-app broadcasts or start ScanService. The
 * widget's Notification and the NotificationManager are static and shared. showWidget builds and
 * posts it. showScanningWidget and updateBoltsCount change visibility and text in that same
 * contentView and post it again under the same id, so the shown widget is updated in place.
 * hideWidget cancels it and drops the object, so the next update builds a fresh one. Every widget
 * method except hideWidget returns early unless the config is enabled and a user is signed in.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.evlaria.home.HomeActivity;
import com.evlaria.home.R;
import com.evlaria.home.models.User;
import com.evlaria.home.services.ScanService;

public class NotificationHelper {

    private static NotificationConfig config = new NotificationConfig(null);

    private static NotificationManager notificationManager;
    private static Notification notification;

    /**
     * The channel both notifications are posted on, needed from Android 8. Made on first use,
     * without sound, as the notifications set none.
     */
    private static String channel(Context context) {
        // Channels exist only from API 26. Below that the id is still returned, and
        // NotificationCompat ignores it. Creating a channel whose id already exists leaves the
        // user's settings for it unchanged, so running this on every build does not reset them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("bulbs", context.getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(null, null);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        return "bulbs";
    }

    /**
     * Each call posts under id 32534, the same id cancelAlert uses. A new alert therefore replaces
     * the previous one instead of adding a second entry.
     */
    public static void showAlert(Context context, String title, String message) {
        Intent buttonIntent = new Intent(context, HomeActivity.class);
        buttonIntent.putExtra("com.evlaria.home.sceneId", 0);
        // The widget's main intent uses request code 0 for HomeActivity, and extras are not
        // part of PendingIntent matching. This one uses its own request code so that
        // FLAG_CANCEL_CURRENT does not cancel the other's earlier PendingIntent.
        PendingIntent buttonPendingIntent = PendingIntent.getActivity(context, 1,
                buttonIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel(context))
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_notification_status_bar)
                .setContentIntent(buttonPendingIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setAutoCancel(true);

        // Show all text on Notification bar
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle(builder);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Build the notification and show it on the device
        notificationManager.notify(32534, inboxStyle.build());
    }

    public static void cancelAlert(Context context) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(32534);
    }

    /**
     * Shows the widget notification.
     */
    public static void showWidget(Context context) {
        // No widget is built or posted when the feature is off or nobody is logged in.
        if (!config.isEnabled() || User.currentUser == null) {
            return;
        }
        // The manager is kept in a static field for postWidget and hideWidget.
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notification = buildWidgetNotification(context);
        postWidget(context);
        refreshWidget();
    }

    /**
     * Builds the widget from scratch each time, with new PendingIntents. The caller decides
     * whether to store and post it.
     */
    public static Notification buildWidgetNotification(Context context) {
        Intent mainIntent = new Intent(context, HomeActivity.class);
        // SINGLE_TOP with CLEAR_TOP brings an existing HomeActivity to the front instead of
        // stacking a new copy.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent mainPendingIntent = PendingIntent.getActivity(context, 0,
                mainIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification n = new NotificationCompat.Builder(context, channel(context))
                .setSmallIcon(R.drawable.ic_notification_status_bar)
                .setContentIntent(mainPendingIntent)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .build();

        // Keep the widget ongoing and not clearable by the user
        n.flags |= Notification.FLAG_NO_CLEAR;
        n.flags |= Notification.FLAG_ONGOING_EVENT;
        RemoteViews notificationRemoteView =
                new RemoteViews(context.getPackageName(), R.layout.layout_notification_widget);

        // Each button gets its own request code, 1001 through 1005. Without FLAG_CANCEL_CURRENT, an
        // existing matching PendingIntent is reused rather than replaced. The broadcasts name the
        // app's package, as manifest receivers get no implicit broadcasts from API 26 on.
        notificationRemoteView.setOnClickPendingIntent(R.id.fl_switch_off,
                PendingIntent.getBroadcast(context, 1001,
                        new Intent("com.evlaria.home.switch_off").setPackage(context.getPackageName()),
                        PendingIntent.FLAG_IMMUTABLE));
        notificationRemoteView.setOnClickPendingIntent(R.id.fl_switch_on,
                PendingIntent.getBroadcast(context, 1002,
                        new Intent("com.evlaria.home.switch_on").setPackage(context.getPackageName()),
                        PendingIntent.FLAG_IMMUTABLE));
        notificationRemoteView.setOnClickPendingIntent(R.id.fl_brightness_20,
                PendingIntent.getBroadcast(context, 1003,
                        new Intent("com.evlaria.home.brightness_20").setPackage(context.getPackageName()),
                        PendingIntent.FLAG_IMMUTABLE));
        notificationRemoteView.setOnClickPendingIntent(R.id.fl_scan,
                PendingIntent.getService(context, 1004,
                        new Intent(context, ScanService.class), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        notificationRemoteView.setOnClickPendingIntent(R.id.fl_close,
                PendingIntent.getBroadcast(context, 1005,
                        new Intent("com.evlaria.home.close_notification").setPackage(context.getPackageName()),
                        PendingIntent.FLAG_IMMUTABLE));
        // The custom layout is set through the contentView field directly. The later visibility
        // and text changes go to this same RemoteViews object.
        n.contentView = notificationRemoteView;
        return n;
    }

    /**
     * Does nothing until a widget notification has been built and stored.
     */
    public static void refreshWidget() {
        if (notification == null) {
            return;
        }
        WidgetCountUpdater updater = new WidgetCountUpdater();
        updater.stopWidget();
    }

    /**
     * Shows the scanning progress on the widget instead of the bolt count.
     */
    public static void showScanningWidget(Context context) {
        if (!config.isEnabled() || User.currentUser == null) {
            return;
        }
        // Built lazily so a scan can be shown before showWidget ever ran. The manager is fetched
        // later by postWidget.
        if (notification == null) {
            notification = buildWidgetNotification(context);
        }
        // Set visible progress and hide bolt count
        notification.contentView.setViewVisibility(R.id.tv_bolts_count, View.GONE);
        // Above LOLLIPOP_MR1 means API 23 and later, which use the scan_progress_23 view. Older
        // versions use scan_progress.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            notification.contentView.setViewVisibility(R.id.scan_progress_23, View.VISIBLE);
        } else {
            notification.contentView.setViewVisibility(R.id.scan_progress, View.VISIBLE);
        }
        postWidget(context);
    }

    /**
     * Notify scanning result: update bolt count and change scanning status.
     */
    public static void updateBoltsCount(int count, Context context) {
        if (!config.isEnabled() || User.currentUser == null) {
            return;
        }
        if (notification == null) {
            notification = buildWidgetNotification(context);
        }
        // Set count and connect status
        if (count == 0) {
            notification.contentView.setTextViewText(R.id.tv_bolts_count, "");
            notification.contentView.setInt(R.id.tv_bolts_count, "setBackgroundResource", R.drawable
                    .ic_widget_bolt_disconnected);
        } else {
            notification.contentView.setTextViewText(R.id.tv_bolts_count, String.valueOf(count));
            notification.contentView.setInt(R.id.tv_bolts_count, "setBackgroundResource", R.drawable
                    .ic_widget_bolt_connected);
        }
        // Show count on UI
        notification.contentView.setViewVisibility(R.id.tv_bolts_count, View.VISIBLE);
        // Hide scanning progress
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            notification.contentView.setViewVisibility(R.id.scan_progress_23, View.GONE);
        } else {
            notification.contentView.setViewVisibility(R.id.scan_progress, View.GONE);
        }
        postWidget(context);
    }

    /**
     * Fetches the manager lazily, since the scanning and count paths can post before showWidget
     * stored it. Callers must have set notification first, which all three do.
     */
    private static void postWidget(Context context) {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context
                    .NOTIFICATION_SERVICE);
        }
        notificationManager.notify(88565, notification);
    }

    public static void hideWidget(Context context) {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context
                    .NOTIFICATION_SERVICE);
        }
        // Clearing the reference makes refreshWidget a no-op and forces the next update to rebuild
        // the notification.
        notificationManager.cancel(88565);
        notification = null;
    }

    public static void startBackgroundScan(Context context) {
        // Sent to the app's own package, like the widget buttons, so it reaches a manifest
        // receiver on API 26 and later.
        context.sendBroadcast(new Intent("com.evlaria.home.start_background_scan")
                .setPackage(context.getPackageName()));
    }
}
