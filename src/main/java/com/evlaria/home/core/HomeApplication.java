/*
 * Runs once when the app process starts. It stores the instance in a static field so
 * `getAppContext` can hand out the application context from anywhere. It then runs setup in a
 * fixed order: the reporting kit and a build marker, the request layer, the support SDK, analytics
 * sessions, the beacon manager, and finally screen measurements copied into `ScreenMetrics`.
 * `getAppContext` depends on `onCreate` having already assigned the instance.
 */
package com.evlaria.home.core;

import android.app.Application;
import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.estimote.sdk.BeaconManager;

import unnamed.AppConfig;
import unnamed.AwsAnalyticsManager;
import unnamed.FlurryEventManager;
import unnamed.KitInitializer;
import unnamed.RequestManager;
import unnamed.ReportingKit;
import unnamed.ScreenMetrics;
import unnamed.SupportSdk;

public class HomeApplication extends Application {

    private static HomeApplication instance;
    private static Display display;
    private static Point screenSize;
    private BeaconManager beaconManager;

    /**
     * Dereferences the static instance, so calling this before `onCreate` has run throws a
     * `NullPointerException`.
     */
    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("HomeApplication", "begin to initialize the context..");
        // The instance is assigned before the init steps, so any of them that reach
        // `getAppContext` already get a valid context.
        instance = this;
        initConfig();
        RequestManager.init(this);
        initDatabase();
        initManagers();
        initBeaconManager();
        initDisplay();
    }

    private void initBeaconManager() {
        beaconManager = new BeaconManager(this);
    }

    private void initConfig() {
        KitInitializer.init(this, new ReportingKit());
        // init the git sha
        ReportingKit.setString("git_sha", "85130a5");
    }

    /**
     * Installs the support SDK with the key, domain and app id taken from `AppConfig`.
     */
    private void initDatabase() {
        SupportSdk.install(this, AppConfig.helpshiftApiKey, AppConfig.helpshiftDomain, AppConfig.helpshiftAppId);
    }

    private void initManagers() {
        FlurryEventManager.getInstance().startSession(HomeApplication.this);
        AwsAnalyticsManager.getInstance().startSession(HomeApplication.this);
    }

    /**
     * Public, so it can be called again; each call replaces `display`, `screenSize` and the three
     * `ScreenMetrics` values.
     */
    public void initDisplay() {
        display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        screenSize = new Point();
        display.getSize(screenSize);

        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        ScreenMetrics.screenWidth = dm.widthPixels;
        ScreenMetrics.screenHeight = dm.heightPixels;
        // Stores the height-to-width ratio, e.g. 1920 / 1080 ≈ 1.78; the float cast prevents
        // integer division from truncating it to 1.
        ScreenMetrics.screenDensity = (float) ScreenMetrics.screenHeight / ScreenMetrics.screenWidth;
    }
}
