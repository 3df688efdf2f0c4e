package com.evlaria.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.evlaria.standin.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** The program's start at its launcher, as its host runs it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void hostUp() throws Exception {
        AppHost.start(AppHost.bulb(1), AppHost.bulb(2));
    }

    @Test
    public void firstRunReachesTheIntro() {
        Activity splash = AppHost.launch();
        AppHost.settle(2000);
        Activity intro = AppHost.next();
        assertEquals(IntroActivity.class, intro.getClass());
        assertTrue(splash.isFinishing());
    }
}
