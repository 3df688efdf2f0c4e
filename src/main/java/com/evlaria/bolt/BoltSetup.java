/*
 * Holds two static values, an application Context and a user ID, behind plain getters and setters,
 * with no checks, so each getter returns null until its setter has run.
 */
package com.evlaria.bolt;

import android.content.Context;

/**
 * Process-wide settings the SDK needs before BoltAdapter is first used.
 */
public final class BoltSetup {
    private static Context applicationContext;
    private static String userID;

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static void setApplicationContext(Context context) {
        applicationContext = context;
    }

    public static String getUserID() {
        return userID;
    }

    public static void setUserID(String id) {
        userID = id;
    }
}
