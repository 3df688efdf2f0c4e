// Host of the app under Robolectric (stubs): the server replacement and stand-in bulbs up, the app's screens started, settled, described and pictured.
package com.evlaria.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlaria.home.models.User;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import server.HomeServer;
import unnamed.AppBus;
import unnamed.AppConfig;
import unnamed.PreferencesManager;
import unnamed.RequestManager;

public final class AppHost {
    /** The app's singletons, dropped between two starts in one process as a new process would. */
    private static final String[] SINGLETONS = {"unnamed.RequestManager", "unnamed.DatabaseHelper",
            "unnamed.DatabaseManager", "unnamed.SceneManager", "unnamed.PrimarySyncTask",
            "unnamed.SecondarySyncTask", "unnamed.BoltCommunicator", "unnamed.SceneHelper",
            "unnamed.SunriseManager", "unnamed.RoomManager", "unnamed.BulbManager",
            "unnamed.LightShowManager", "unnamed.LightManager", "unnamed.SessionManager",
            "unnamed.VersionChecker", "unnamed.PreferencesManager", "unnamed.TaskExecutor",
            "unnamed.WakeLockManager", "unnamed.Logger2"};

    public static HomeServer server;

    private AppHost() {}

    /**
     * The server replacement up on a free loopback port, which the app's API setting is pointed
     * at, with its state fresh; the app's singletons fresh; Bluetooth on with the bulbs in range.
     */
    public static HomeServer start(StandInBulb... bulbs) throws IOException {
        if (server == null) {
            server = new HomeServer(0).start();
        }
        server.reset();
        AppConfig.apiServer = server.baseUrl();
        fresh();
        // A phone's shared storage is there: the app keeps its logs and feedback files on it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        BulbRange.install();
        BulbRange.put(bulbs);
        return server;
    }

    /** Bulb number n, at address C4:BE:84:00:00:0n, whose serial is that address reversed. */
    public static StandInBulb bulb(int n) {
        String address = String.format("C4:BE:84:00:00:%02X", n);
        return new StandInBulb(address, String.format("%02x:00:00:84:be:c4", n));
    }

    private static void fresh() {
        try {
            // Answers still on their way to the last start are dropped, as with its process;
            // its database stays open for the threads it left running.
            if (RequestManager.getInstance() != null) {
                RequestManager.getInstance().getRequestQueue().cancelAll(request -> true);
                RequestManager.getInstance().getRequestQueue().stop();
            }
            for (String name : SINGLETONS) {
                Field field = Class.forName(name).getDeclaredField("instance");
                field.setAccessible(true);
                field.set(null, null);
            }
            for (String name : new String[]{"handlersByType", "producersByType"}) {
                Field field = com.squareup.otto.Bus.class.getDeclaredField(name);
                field.setAccessible(true);
                ((Map<?, ?>) field.get(AppBus.INSTANCE)).clear();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        User.currentUser = null;
        RequestManager.init(RuntimeEnvironment.getApplication());
    }

    /** An account on the server, signed in on the app as the sign-up screen leaves it. */
    public static String signIn(String email) {
        String token = server.createUser(email, "secret1");
        RequestManager.getInstance().setAuthToken(token);
        User.login(email, token);
        return token;
    }

    /** The intro counts as seen, as SplashActivity records it at a first start of this version. */
    public static void introSeen() {
        PreferencesManager.getInstance().putIntIn("shared_ref", "app_version_code",
                RuntimeEnvironment.getApplication().getApplicationInfo().versionCode);
    }

    /** The manifest's launcher activity, created, started and resumed. */
    public static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** The activity an intent names, created, started and resumed with that intent (created only if it finished at once). */
    public static Activity open(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
            // As on a device, an activity that finishes in onCreate is neither started nor resumed.
            return controller.get().isFinishing() ? controller.get() : controller.start().postCreate(null).resume().visible().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The next activity the app starts (opened), waiting up to 10 s of real time while the app
     * runs, as its background threads may take a while; null if none.
     */
    public static Activity next() {
        Intent[] intent = new Intent[1];
        until(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null,
                10000);
        return intent[0] == null || intent[0].getComponent() == null ? null : open(intent[0]);
    }

    /** Lets the app run: its main-thread clock moves on by millis, its other threads run meanwhile. */
    public static void settle(long millis) {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            pause(2);
        }
    }

    /** Lets the app run until the condition holds or realMillis of real time pass; true if it held. */
    public static boolean until(BooleanSupplier condition, long realMillis) {
        long end = System.currentTimeMillis() + realMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            pause(5);
        }
        return true;
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The texts a person sees on the activity's window. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** A PNG picture of the activity's window (needs native graphics mode). */
    public static void picture(Activity activity, File file) throws IOException {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
