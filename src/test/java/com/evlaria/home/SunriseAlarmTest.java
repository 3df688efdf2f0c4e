/*
 * Tests the sunrise alarm from its settings screen to the bulbs and AlarmManager. Each test opens
 * the alarm screen with the ALL BULBS room and leaves it, which saves the setting and syncs it
 * onto the bulbs. The result is then passed through the sunrise use case, as scene detail does.
 * Scheduled alarms are found by their intents and fired by hand, and the service each one starts
 * is run directly. MediaPlayer shadows are collected in creation order, so the tests can check
 * which sound played and whether it was stopped.
 */
package com.evlaria.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.afollestad.materialdialogs.DialogAction;
import com.android.datetimepicker.time.RadialPickerLayout;
import com.evlaria.home.models.Sunrise;
import com.evlaria.home.services.AlarmService;
import com.evlaria.home.services.SunriseService;
import com.evlaria.standin.AppHost;
import com.evlaria.standin.StandInBulb;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import com.squareup.otto.Subscribe;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import unnamed.AppBus;
import unnamed.ConfirmDialog;
import unnamed.DatabaseManager;
import unnamed.SceneManager;
import unnamed.SunriseEvent;
import unnamed.SunriseManager;
import unnamed.SunriseUseCase;

/**
 * Sunrise alarm: set on the alarm screen (reached with the room, as scene detail starts it), synced
 * onto the stand-in bulbs' schedulers, armed in AlarmManager, fired through Robolectric's shadow.
 */
@RunWith(RobolectricTestRunner.class)
public class SunriseAlarmTest {
    /**
     * ALARM, SUNRISE and SCAN are matched against an intent extra of the same name, while
     * RUNNING_CHECK is matched against the receiver class the alarm targets; see armed().
     */
    private static final String SUNRISE = "com.evlaria.home.sunrise";
    private static final String ALARM = "com.evlaria.home.alarm";
    private static final String SCAN = "com.evlaria.home.scan";
    private static final String RUNNING_CHECK = "com.evlaria.home.receivers.SunriseRunningCheckingReceiver";

    /**
     * Filled by the create listener in creation order, so index 0 is the first player created and
     * the last index is the newest.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private StandInBulb one, two;
    private Activity home;
    private android.app.Application app;
    private AlarmManager alarms;
    /**
     * Counts the SunriseEvents seen on the bus and stays shared across calls to handOn.
     */
    private int handedOn;
    /**
     * Kept so that finished() can take the same screen through pause, stop and destroy.
     */
    private ActivityController<SetAlarmActivity> screen;

    @Before
    public void setUp() throws Exception {
        one = AppHost.bulb(1);
        two = AppHost.bulb(2);
        AppHost.start(one, two);
        app = RuntimeEnvironment.getApplication();
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // Every media source reports a 60-second length and no preparation delay, so players can
        // start at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        AppHost.signIn("a@b.c");
        AppHost.introSeen();
        AppHost.launch();
        AppHost.settle(2000);
        home = AppHost.next();
        // The scan session ends and stores the bulbs found, all in the ALL BULBS room.
        assertTrue(AppHost.until(() -> DatabaseManager.getInstance().getBulbs().size() == 2, 20000));
        AppHost.settle(500);
    }

    /** The alarm screen as scene detail starts it, with the room. */
    private SetAlarmActivity openAlarm() {
        screen = Robolectric.buildActivity(SetAlarmActivity.class, new Intent(home, SetAlarmActivity.class)
                .putExtra("com.evlaria.home.room", DatabaseManager.getInstance().getRoomByName("ALL BULBS")));
        // setup() runs the activity through create, start and resume before it is returned.
        return screen.setup().get();
    }

    /** Alarm time through the time picker, minutes from now. */
    private static void pickTime(SetAlarmActivity alarm, int minutesFromNow) {
        Calendar at = Calendar.getInstance();
        // Only the hour and minute reach the picker, so the date is dropped. For example, 23:30
        // plus 120 minutes gives 01:30, and the picker gets 1 and 30.
        at.add(Calendar.MINUTE, minutesFromNow);
        alarm.findViewById(R.id.alarm_time).performClick();
        AppHost.settle(100);
        // The picker dialog is reached through its fragment, which is registered under the tag
        // "timePicker".
        AlertDialog dialog = (AlertDialog) ((DialogFragment) alarm.getFragmentManager().findFragmentByTag("timePicker")).getDialog();
        // The picker layout is nested in the dialog's views, so it is found by searching them.
        RadialPickerLayout picker = find(dialog.getWindow().getDecorView(), RadialPickerLayout.class);
        picker.setHour(at.get(Calendar.HOUR_OF_DAY));
        picker.setMinute(at.get(Calendar.MINUTE));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(100);
    }

    /** Leaves through the toolbar's exit icon (save and sync), once the bolts answered. */
    private Intent exit(SetAlarmActivity alarm) {
        // The first ImageButton found in the toolbar is the one clicked.
        find(alarm.findViewById(R.id.toolbar_actionbar), ImageButton.class).performClick();
        return finished(alarm);
    }

    private Intent finished(SetAlarmActivity alarm) {
        // Saving waits on the bulbs, so up to ten seconds are allowed before the screen counts as
        // finished.
        assertTrue(AppHost.until(alarm::isFinishing, 10000));
        screen.pause().stop().destroy();
        return shadowOf(alarm).getResultIntent();
    }

    /** What scene detail does with the alarm screen's result: the sunrise use case. */
    private void handOn(Intent result) {
        Object done = new Object() {
            @Subscribe
            public void handle(SunriseEvent event) {
                // Counts each SunriseEvent the use case posts.
                handedOn++;
            }
        };
        AppBus.INSTANCE.register(done);
        // Only events after this point count, since handedOn keeps its total across calls.
        int before = handedOn;
        // The lightOut flag comes from the screen's result and defaults to false when it is
        // absent.
        new SunriseUseCase(result.getBooleanExtra("com.evlaria.home.sunrise.lightOut", false), 100,
                SunriseManager.getInstance(), SceneManager.getInstance(DatabaseManager.getInstance()), app,
                AppBus.INSTANCE).execute();
        assertTrue(AppHost.until(() -> handedOn > before, 5000));
        // Unregistering keeps a later handOn from counting events through this subscriber as well.
        AppBus.INSTANCE.unregister(done);
        AppHost.settle(300);
    }

    private ScheduledAlarm armed(String extra) {
        // Returns the first scheduled alarm whose saved intent matches, or null when none does.
        // Tests use that null to show an alarm was cancelled.
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (extra.equals(intent.getStringExtra(extra)) || extra.equals(intent.getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }

    /** Fires the alarm and runs the service its receiver started, as the system would. */
    private void fire(ScheduledAlarm alarm, Class<? extends Service> expected) {
        shadowOf(alarms).fireAlarm(alarm);
        AppHost.settle(100);
        // Reading the next started service consumes it, so each fire looks only at what this alarm
        // started.
        Intent service = shadowOf(app).getNextStartedService();
        if (expected == null) {
            assertNull(service);
            return;
        }
        assertEquals(expected.getName(), service.getComponent().getClassName());
        // The service is built from the started intent and given one start command, as the system
        // would deliver it.
        Robolectric.buildService(expected, service).create().startCommand(0, 1);
        // The condition is never true, so this always waits the full 300 ms for the service's
        // work.
        AppHost.until(() -> false, 300);
    }

    private String light(StandInBulb bulb) {
        // Colour and brightness are combined into one string, so a single comparison catches any
        // change in either.
        return Arrays.toString(bulb.getColor()) + "@" + bulb.getBrightness();
    }

    @Test
    public void setSyncsOntoBulbsAndArmsTheAlarmsTurningOffRemovesThem() {
        SetAlarmActivity alarm = openAlarm();
        ((SwitchCompat) alarm.findViewById(R.id.alarm_toggle)).setChecked(true);
        ((SwitchCompat) alarm.findViewById(R.id.ringtone_enable_sc)).setChecked(true);
        alarm.findViewById(R.id.wake_up_sound_box).performClick();
        ConfirmDialog sounds = (ConfirmDialog) ShadowDialog.getLatestDialog();
        sounds.setSelectedIndex(2);
        sounds.getActionButton(DialogAction.NEUTRAL).performClick();
        // The preview plays the chosen sound; choosing it stops and releases the preview.
        assertEquals(R.raw.sleepsound_rain, players.get(0).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        sounds.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        pickTime(alarm, 120);
        assertTrue(AppHost.texts(alarm).contains("Rain"));

        Intent result = exit(alarm);
        assertTrue(result.getBooleanExtra("com.evlaria.home.sunrise.enable", false));
        Sunrise sunrise = SunriseManager.getInstance().getOrCreateSunrise(false);
        assertTrue(sunrise.isEnable() && sunrise.isRingtoneEnable());
        assertEquals(2, sunrise.getRingtone());
        // The sunrise starts 1800 seconds, which is 30 minutes, before the alarm.
        assertEquals(sunrise.getStartAlarmSeconds() - 1800, sunrise.getStartSunriseSeconds());
        for (StandInBulb bulb : new StandInBulb[] {one, two}) {
            assertEquals(1, bulb.getSchedulers().size());
            assertTrue(bulb.isSunrisePlaying());
        }
        handOn(result);
        ScheduledAlarm ring = armed(ALARM);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(ring.triggerAtTime);
        // The alarm's trigger time, converted to seconds of the day, must equal the stored alarm
        // time. For example, 07:15 gives 7*3600 + 15*60 = 26100.
        assertEquals(sunrise.getStartAlarmSeconds(), at.get(Calendar.HOUR_OF_DAY) * 3600 + at.get(Calendar.MINUTE) * 60);
        // The sunrise alarm is armed 1,800,000 ms, which is 30 minutes, before the ring.
        assertEquals(ring.triggerAtTime - 1800000, armed(SUNRISE).triggerAtTime);
        assertNotNull(armed(SCAN));

        alarm = openAlarm();
        ((SwitchCompat) alarm.findViewById(R.id.alarm_toggle)).setChecked(false);
        handOn(exit(alarm));
        assertFalse(SunriseManager.getInstance().getOrCreateSunrise(false).isEnable());
        // The sunrise running on the bulbs is stopped; leaving the screen again, still off,
        // removes the stopped schedule from them.
        assertFalse(one.isSunrisePlaying() || two.isSunrisePlaying());
        assertNull(armed(ALARM));
        assertNull(armed(SUNRISE));
        assertNull(armed(SCAN));
        // The screen is left a second time with the alarm still off.
        exit(openAlarm());
        assertTrue(one.getSchedulers().isEmpty() && two.getSchedulers().isEmpty());
    }

    @Test
    public void firedAlarmRunsTheSunriseRingsAndIsWatched() throws Exception {
        SetAlarmActivity alarm = openAlarm();
        ((SwitchCompat) alarm.findViewById(R.id.alarm_toggle)).setChecked(true);
        ((SwitchCompat) alarm.findViewById(R.id.ringtone_enable_sc)).setChecked(true);
        // The alarm is set two minutes ahead, well inside the five minutes that make the sunrise
        // ring at once.
        pickTime(alarm, 2);
        handOn(exit(alarm));

        fire(armed(SUNRISE), SunriseService.class);
        assertSunriseDrivesTheBulbs();
        // Less than five minutes before the alarm, the sunrise rings at once.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());
        // The running check finds the sunrise going and starts nothing.
        fire(armed(RUNNING_CHECK), null);

        fire(armed(ALARM), AlarmService.class);
        // No sound is chosen in this test, and the ring plays the campfire sound.
        assertEquals(R.raw.sleepsound_campfire, players.get(players.size() - 1).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());

        SunriseManager.getInstance().stopSunrise();
        assertTrue(players.stream().noneMatch(player -> player.getState() == ShadowMediaPlayer.State.STARTED));
        // Stopping the sunrise also cancels the running check.
        assertNull(armed(RUNNING_CHECK));
        // The screen saves a one-shot sunrise for today: the next day's alarm starts none.
        fire(armed(SUNRISE), SunriseService.class);
        assertFalse(SunriseManager.getInstance().isSunriseRunning());

        // A sunrise repeating on today's weekday runs again; when the app loses it (its process
        // gone: the task stopped, a new manager holds none), the running check starts it again.
        Sunrise sunrise = SunriseManager.getInstance().getOrCreateSunrise(false);
        sunrise.setRepeat(true);
        SunriseManager.getInstance().saveSunrise(sunrise);
        fire(armed(SUNRISE), SunriseService.class);
        assertTrue(SunriseManager.getInstance().isSunriseRunning());
        // The running task is marked stopped and the manager singleton is cleared by reflection,
        // so the next getInstance builds a manager that holds no sunrise.
        SunriseManager.getInstance().getSunriseTask().setRunning(false);
        Field instance = SunriseManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        fire(armed(RUNNING_CHECK), SunriseService.class);
        assertSunriseDrivesTheBulbs();
    }

    private void assertSunriseDrivesTheBulbs() {
        assertTrue(SunriseManager.getInstance().isSunriseRunning());
        String before = light(one);
        // The condition is never true, so this waits the full 2.5 seconds.
        AppHost.until(() -> false, 2500);
        // The room's bulbs follow the sunrise tables as its seconds pass.
        assertNotEquals(before, light(one));
        // Both bulbs are in the room and must end up in exactly the same state.
        assertEquals(light(one), light(two));
    }

    @Test
    public void lightOutSetsTheAlarmAndDarkensTheRoom() {
        SetAlarmActivity alarm = openAlarm();
        ((SwitchCompat) alarm.findViewById(R.id.alarm_toggle)).setChecked(true);
        pickTime(alarm, 180);
        // The room is lit first, so the zero brightness checked later shows a real change.
        assertTrue(one.getBrightness() > 0);
        // Light out finishes the screen itself, so finished() is used here rather than exit().
        alarm.findViewById(R.id.light_out).performClick();
        Intent result = finished(alarm);
        assertTrue(result.getBooleanExtra("com.evlaria.home.sunrise.lightOut", false));
        assertEquals(1, one.getSchedulers().size());
        assertEquals(1, two.getSchedulers().size());

        handOn(result);
        AppHost.settle(1000);
        assertEquals(0, one.getBrightness());
        assertEquals(0, two.getBrightness());
        assertNotNull(armed(SUNRISE));
    }

    @Test
    public void logOutCancelsTheAlarms() {
        SetAlarmActivity alarm = openAlarm();
        ((SwitchCompat) alarm.findViewById(R.id.alarm_toggle)).setChecked(true);
        handOn(exit(alarm));
        assertNotNull(armed(ALARM));

        home.findViewById(R.id.action_settings).performClick();
        Activity settings = AppHost.next();
        settings.findViewById(R.id.logout_block).performClick();
        ((ConfirmDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        AppHost.settle(500);
        assertNull(armed(ALARM));
        assertNull(armed(SUNRISE));
        assertNull(armed(SCAN));
    }

    /**
     * Depth-first search that returns the view itself if it is of the type, otherwise the first
     * match among its descendants in child order, or null when there is none.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
