// Stand-in for Facebook app events (facebook-android-sdk AppEventsLogger): activation is not reported anywhere.
package com.facebook;

import android.content.Context;

public class AppEventsLogger {

    public static void activateApp(Context context) {
    }

    public static void deactivateApp(Context context) {
    }
}
