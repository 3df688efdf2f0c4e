// Stand-in for the Estimote SDK's BeaconManager (not served): the app only creates it.
package com.estimote.sdk;

import android.content.Context;

public class BeaconManager {

    public BeaconManager(Context context) {
    }
}
