// The start command's runner (stubs): the app started at its launcher under Robolectric, with the server replacement and two stand-in bulbs.
package com.evlaria.standin;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Run by the README's start command. Each screen the app reaches is printed (activity and visible
 * texts) and pictured under target/start/. With -Dstart.user=EMAIL that account is signed in
 * first and the intro counts as seen, as for a returning user.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppHost.start(AppHost.bulb(1), AppHost.bulb(2));
        String user = System.getProperty("start.user");
        if (user != null && !user.isEmpty()) {
            AppHost.signIn(user);
            AppHost.introSeen();
        }
        Activity activity = AppHost.launch();
        for (int screen = 1; activity != null && screen <= 10; screen++) {
            AppHost.settle(3000);
            System.out.println("screen " + screen + ": " + activity.getClass().getSimpleName()
                    + " " + AppHost.texts(activity));
            File file = new File("target/start/" + screen + "-" + activity.getClass().getSimpleName() + ".png");
            AppHost.picture(activity, file);
            System.out.println("  picture: " + file);
            activity = AppHost.next();
        }
    }
}
