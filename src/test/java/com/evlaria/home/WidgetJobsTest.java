/*
 * Tests the ongoing notification widget after home's first scan with two bulbs. The widget's count
 * is read by inflating the notification's RemoteViews, and its buttons are pressed by sending the
 * PendingIntent Robolectric keeps on each button view. The tests cover switching the widget on and
 * off, following a room chosen in its settings, lighting, scanning and closing, the reconnect
 * service's back-off, and the sunrise notification shown while no bulb is connected. Services that
 * the app asks to start are run directly through Robolectric controllers.
 */
package com.evlaria.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evlaria.home.models.Bulb;
import com.evlaria.home.models.Room;
import com.evlaria.home.services.BoltReconnectService;
import com.evlaria.home.services.ScanService;
import com.evlaria.standin.AppHost;
import com.evlaria.standin.StandInBulb;

import java.util.ConcurrentModificationException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import unnamed.DatabaseManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own two bulbs.
     */
    private final StandInBulb one = AppHost.bulb(1), two = AppHost.bulb(2);
    private final Application app = RuntimeEnvironment.getApplication();
    private Activity home;

    /** Home from the launcher, its first scan over, the widget showing its count. */
    @Before
    public void home() throws Exception {
        home = SettingsJobsTest.homeAfterFirstScan(one, two);
        // String.valueOf turns a null count into "null", which is not "scanning", so the separate
        // null check is what makes the wait last until the widget shows a count.
        assertTrue(AppHost.until(() -> !"scanning".equals(String.valueOf(count())) && count() != null, 20000));
    }

    private Notification notification(int id) {
        // Returns null when no notification with that id is posted.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** The widget's count as shown, "scanning" while its progress shows, null when it is hidden. */
    private String count() {
        // The notification with this id is the widget.
        Notification widget = notification(88565);
        if (widget == null) {
            return null;
        }
        try {
            // The RemoteViews are inflated into a throwaway parent to read the count as it would
            // be shown.
            TextView count = widget.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.tv_bolts_count);
            return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "scanning";
        } catch (ConcurrentModificationException e) {
            // The app was changing the widget meanwhile, on another thread.
            return count();
        }
    }

    /** A tap on a widget button: its PendingIntent, which must suit the targeted SDK, is sent. */
    private void press(int button) throws Exception {
        View view = notification(88565).contentView.apply(app, new FrameLayout(app)).findViewById(button);
        // Robolectric stores a button's PendingIntent as a view tag under an internal Android id,
        // which is looked up by reflection.
        PendingIntent intent = (PendingIntent) view.getTag(
                Class.forName("com.android.internal.R$id").getField("pending_intent_tag").getInt(null));
        assertTrue(shadowOf(intent).isImmutable());
        Intent sent = shadowOf(intent).getSavedIntent();
        // The intent must be explicit, naming either a component or the app's own package.
        assertTrue(sent.getComponent() != null || app.getPackageName().equals(sent.getPackage()));
        intent.send();
        AppHost.settle(100);
    }

    /** The service the app asked to start, run as the system would. */
    private ServiceController<?> runStartedService(Class<?> type) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Any type other than ScanService builds a BoltReconnectService. The assertion above has
        // already checked the intent's class.
        ServiceController<?> service = type == ScanService.class
                ? Robolectric.buildService(ScanService.class, intent)
                : Robolectric.buildService(BoltReconnectService.class, intent);
        // One start command, with flags 0 and start id 1.
        return service.create().startCommand(0, 1);
    }

    private Activity widgetScreen() {
        home.findViewById(R.id.action_settings).performClick();
        // The widget screen is reached through settings, one activity at a time.
        AppHost.next().findViewById(R.id.widget).performClick();
        Activity widget = AppHost.next();
        AppHost.settle(200);
        return widget;
    }

    @Test
    public void widgetSwitchShowsTheConnectedCountAndHidesIt() {
        // the first scan's bulbs, saved after its session ended, are counted
        assertTrue(AppHost.until(() -> "2".equals(count()), 10000));
        Activity widget = widgetScreen();
        assertTrue(AppHost.until(() -> "2".equals(count()), 3000));
        // The widget is an ongoing notification.
        assertTrue((notification(88565).flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // posted on a channel of the app's, as Android 8 on needs
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(manager.getNotificationChannel(notification(88565).getChannelId()) != null);

        widget.findViewById(R.id.rl_widget_switch_container).performClick();
        AppHost.settle(200);
        // Switching the widget off removes the notification, so count() returns null.
        assertNull(count());

        widget.findViewById(R.id.rl_widget_switch_container).performClick();
        assertTrue(AppHost.until(() -> "2".equals(count()), 3000));
    }

    @Test
    public void widgetFollowsTheRoomChosenInItsSettings() throws Exception {
        DatabaseManager db = DatabaseManager.getInstance();
        Room desk = new Room();
        desk.setName("Desk");
        db.save(desk);
        // Bulb one is moved to a new room, Desk, while bulb two stays where it was.
        Bulb bulb = db.getBulbBySerialNumber(one.getSerialNumber());
        bulb.setRoom(desk);
        db.save(bulb);

        widgetScreen().findViewById(R.id.widget_settings).performClick();
        Activity settings = AppHost.next();
        AppHost.settle(500);
        ListView rooms = settings.findViewById(R.id.room_list);
        int position = -1;
        for (int i = 0; i < rooms.getCount(); i++) {
            if (((Room) rooms.getItemAtPosition(i)).getName().equals("Desk")) {
                // The last match is kept. If no row is named Desk, position stays -1.
                position = i;
            }
        }
        rooms.performItemClick(rooms.getChildAt(position), position, position);
        // Once Desk is chosen, the widget counts only the bulb in that room.
        assertTrue(AppHost.until(() -> "1".equals(count()), 3000));

        int brightness = two.getBrightness();
        press(R.id.fl_switch_off);
        assertTrue(AppHost.until(() -> one.getBrightness() == 0, 3000));
        // The switch-off acts only on the chosen room, so bulb two keeps its brightness.
        assertEquals(brightness, two.getBrightness());
    }

    @Test
    public void widgetButtonsActOnTheRoomsBulbsScanAndClose() throws Exception {
        widgetScreen();
        press(R.id.fl_switch_off);
        assertTrue(AppHost.until(() -> one.getBrightness() == 0 && two.getBrightness() == 0, 3000));
        press(R.id.fl_brightness_20);
        assertTrue(AppHost.until(() -> one.getBrightness() == 20 && two.getBrightness() == 20, 3000));
        press(R.id.fl_switch_on);
        assertTrue(AppHost.until(() -> one.getBrightness() == 100 && two.getBrightness() == 100, 3000));

        press(R.id.fl_scan);
        runStartedService(ScanService.class);
        // While the scan runs, the count is hidden behind progress, then it returns as 2.
        assertTrue(AppHost.until(() -> "scanning".equals(count()), 3000));
        assertTrue(AppHost.until(() -> "2".equals(count()), 20000));

        press(R.id.fl_close);
        assertNull(count());
        // Closing the widget also ends the bulbs' connections.
        assertTrue(AppHost.until(() -> !one.isConnected() && !two.isConnected(), 3000));
        // the widget is off, as its screen shows
        Activity widget = AppHost.open(new Intent(app, WidgetActivity.class));
        assertEquals(false, ((CompoundButton) widget.findViewById(R.id.widget_switch)).isChecked());
    }

    @Test
    public void reconnectServiceScansAgainWithItsBackOff() {
        // Losing a bulb's link makes the app ask for the reconnect service.
        one.dropLink();
        assertTrue(AppHost.until(() -> shadowOf(app).peekNextStartedService() != null, 3000));
        ServiceController<?> service = runStartedService(BoltReconnectService.class);
        assertTrue(AppHost.until(() -> one.isConnected(), 15000));

        ShadowLog.clear();
        // Two more start commands, ids 2 and 3, arrive straight after the first session.
        service.startCommand(0, 2);
        service.startCommand(0, 3);
        AppHost.settle(9000);
        // Within those nine seconds, only one new reconnect session starts, and the log shows a
        // one-minute wait.
        assertEquals(1, ShadowLog.getLogsForTag("EvlariaBoltCommunicator").stream()
                .filter(log -> log.msg.equals("[OKAY] Start reconnect session")).count());
        assertTrue(ShadowLog.getLogsForTag("EvlariaBoltCommunicator").stream()
                .anyMatch(log -> log.msg.equals("wait min:1")));
        AppHost.settle(1500);
        // After 1.5 seconds more, that is 10.5 in all, a second session has started.
        assertEquals(2, ShadowLog.getLogsForTag("EvlariaBoltCommunicator").stream()
                .filter(log -> log.msg.equals("[OKAY] Start reconnect session")).count());
    }

    @Test
    public void sunriseWithoutABulbAlertsUntilAScanConnectsOne() {
        // All connections are dropped first, so the alarm screen opens with no bulb connected.
        unnamed.BoltCommunicator.ensureInstance().stopAllConnections();
        AppHost.until(() -> !one.isConnected() && !two.isConnected(), 3000);
        Intent alarm = new Intent(app, SetAlarmActivity.class)
                .putExtra("com.evlaria.home.room", DatabaseManager.getInstance().getAllBulbsRoom());
        AppHost.open(alarm);
        assertEquals(app.getString(R.string.notification_title_sunrise_without_bolt),
                notification(32534).extras.getString(Notification.EXTRA_TITLE));

        assertTrue(AppHost.until(() -> one.isConnected() && two.isConnected(), 15000));
        // Once the bulbs are connected again, the sunrise-without-bulb notification is withdrawn.
        assertTrue(AppHost.until(() -> notification(32534) == null, 20000));
    }
}
