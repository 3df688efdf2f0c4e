/*
 * Launches the app from its launcher with two bulbs available and follows where it lands. On a
 * first run it goes from the splash screen to the intro. When a user is signed in and the intro
 * has been seen, it goes to home, whose drawer lists the stored rooms and bulbs.
 */
package com.evlaria.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import com.evlaria.home.models.Bulb;
import com.evlaria.home.models.Room;
import com.evlaria.standin.AppHost;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.DatabaseManager;

/** The program's start at its launcher, as its host runs it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void hostUp() throws Exception {
        // Every test starts with the host running and two bulbs available.
        AppHost.start(AppHost.bulb(1), AppHost.bulb(2));
    }

    @Test
    public void firstRunReachesTheIntro() {
        Activity splash = AppHost.launch();
        AppHost.settle(2000);
        Activity intro = AppHost.next();
        assertEquals(IntroActivity.class, intro.getClass());
        // The splash screen finishes itself once it has handed on to the intro.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void signedInUserReachesHomeWithRoomsAndBulbs() {
        AppHost.signIn("ann@example.com");
        AppHost.introSeen();
        Room room = new Room();
        room.setName("Bedroom");
        DatabaseManager.getInstance().save(room);
        Bulb bulb = new Bulb();
        bulb.setSerialNumber("01:00:00:84:be:c4");
        bulb.setName("Lamp");
        bulb.setRoom(room);
        DatabaseManager.getInstance().save(bulb);

        // This bulb has no room, to check that home also lists bulbs that belong to none.
        Bulb lonely = new Bulb();
        lonely.setSerialNumber("02:00:00:84:be:c4");
        lonely.setName("Desk");
        DatabaseManager.getInstance().save(lonely);

        AppHost.launch();
        AppHost.settle(2000);
        Activity home = AppHost.next();
        AppHost.settle(2000);
        assertEquals(HomeActivity.class, home.getClass());
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        AppHost.settle(1000);
        List<String> texts = AppHost.texts(home);
        // The collected texts are the failure message, so a failing run shows what the screen
        // listed.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Bedroom", "Lamp", "Desk")));
    }
}
