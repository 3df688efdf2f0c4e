/*
 * Drives the sleep timer end to end: the dim settings screen is opened from home, five minutes is
 * chosen and saved, and the result is handed back to home by hand. The timer is then started,
 * stopped and run to its end on two bulbs. The main looper's clock is advanced in half-second
 * steps, and brightness and the countdown text are checked along the way.
 */
package com.evlaria.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlaria.standin.AppHost;
import com.evlaria.standin.StandInBulb;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Sleep timer: style and duration chosen in SetDimActivity, started from home's drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class SleepTimerTest {

    /** Moves the app's clock on, half a second a step, until done; the timer ticks on its own thread. */
    private static void seconds(int seconds, BooleanSupplier done) throws InterruptedException {
        // Each pass advances half a second, so seconds(10, ...) makes 20 passes, which is ten
        // seconds of looper time. The loop stops early once done is true.
        for (int i = 0; i < seconds * 2 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // The short real sleep gives the timer's own thread a chance to run between looper
            // steps.
            Thread.sleep(4);
        }
        AppHost.settle(300);
    }

    private static boolean marked(Activity screen, int row) {
        ViewGroup item = screen.findViewById(row);
        // A row counts as marked when its last child, the check mark, is visible.
        return item.getChildAt(item.getChildCount() - 1).getVisibility() == View.VISIBLE;
    }

    @Test
    public void sleepTimerDimsTheRoomOffShowsTimeLeftAndStops() throws Exception {
        StandInBulb one = AppHost.bulb(1), two = AppHost.bulb(2);
        Activity home = SettingsJobsTest.homeAfterFirstScan(one, two);
        TextView time = home.findViewById(R.id.universal_dim_time_tv);
        TextView toggle = home.findViewById(R.id.universal_switcher_tv);
        assertEquals("15 : 00", time.getText().toString());

        home.findViewById(R.id.ll_dim_time_container).performClick();
        // Robolectric only records the activity started for a result. The settings screen is
        // opened from that intent, and its result is delivered back to home further down.
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        Activity settings = AppHost.open(request.intent);
        // The stored settings are shown: 15 minutes, dim gradually.
        assertTrue(AppHost.until(() -> marked(settings, R.id.dim_time_fifteen), 5000));
        assertTrue(marked(settings, R.id.dim_style_gradually));
        settings.findViewById(R.id.dim_time_five).performClick();
        shadowOf(settings).clickMenuItem(R.id.menu_save);
        assertTrue(AppHost.until(settings::isFinishing, 5000));
        // The settings screen's result code is passed to home as if the system had returned it.
        shadowOf(home).receiveResult(request.intent, shadowOf(settings).getResultCode(), null);
        assertTrue(AppHost.until(() -> time.getText().toString().equals("05 : 00"), 5000));

        int full = one.getBrightness();
        toggle.performClick();
        seconds(10, () -> false);
        assertEquals("STOP", toggle.getText().toString());
        // After ten seconds the countdown from 05:00 reads between 04:50 and 04:59.
        assertTrue(time.getText().toString().startsWith("04 : 5"));
        assertTrue(one.getBrightness() < full && two.getBrightness() < full);

        toggle.performClick();
        int dimmed = one.getBrightness();
        seconds(5, () -> false);
        assertEquals("START", toggle.getText().toString());
        assertEquals("05 : 00", time.getText().toString());
        // A stopped timer resets the countdown but leaves the bulbs at the level they had reached.
        assertEquals(dimmed, one.getBrightness());

        toggle.performClick();
        // After 150 of the 300 seconds, the room is still lit.
        seconds(150, () -> false);
        assertNotEquals(0, one.getBrightness());
        // The wait allows up to 400 more seconds and ends as soon as the toggle reads START again.
        seconds(400, () -> toggle.getText().toString().equals("START"));
        assertEquals(0, one.getBrightness());
        assertEquals(0, two.getBrightness());
        assertEquals("START", toggle.getText().toString());
        assertEquals("05 : 00", time.getText().toString());
    }
}
